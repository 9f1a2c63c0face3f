package jp.drarelor.treeeditor.js.model;

import jp.drarelor.tarp.desktop.op.AbstractOperation;
import jp.drarelor.treeeditor.TreeNode;

/**
 * ノードの値を設定する操作の基底クラス.
 * <p>
 * 実行するたびに現在の値をgetValue()で取り直してからsetValue()で新しい値を設定し、
 * 取り消しでは取り直した値を設定し直します。
 * 取り消しで設定し直した値と、破棄時に保持している値はdispose(T)で破棄します。
 * </p>
 *
 * @param <T> 値の型
 */
public abstract class SetValueOp<T> extends AbstractOperation {

	/** 対象ノード */
	private TreeNode treeNode;
	/** 新しい値(nullも可) */
	private T newValue;
	/** 実行前の値 */
	private T oldValue;

	/**
	 * インスタンスを構築します。
	 * @param treeNode 対象ノード
	 * @param newValue 新しい値(nullも可)
	 */
	protected SetValueOp(final TreeNode treeNode, final T newValue) {
		super("値の設定");
		if (treeNode == null) {
			throw new IllegalArgumentException();
		}
		this.treeNode = treeNode;
		this.newValue = newValue;
		this.oldValue = null;
	}

	/**
	 * ノードの現在の値を取得します。
	 * @param treeNode 対象ノード
	 * @return 現在の値
	 */
	protected abstract T getValue(TreeNode treeNode);

	/**
	 * ノードに値を設定します。
	 * @param treeNode 対象ノード
	 * @param value 設定する値
	 */
	protected abstract void setValue(TreeNode treeNode, T value);

	/**
	 * 使い終えた値を破棄します。何もしません。
	 * @param value 破棄する値(nullの場合もあります)
	 */
	protected void dispose(final T value) {
	}

	@Override
	protected void executeDo() {
		this.oldValue = getValue(this.treeNode);
		setValue(this.treeNode, this.newValue);
	}

	@Override
	protected void executeUndo() {
		setValue(this.treeNode, this.oldValue);
		// The node now holds its own copy of the old value; redo captures it again.
		dispose(this.oldValue);
		this.oldValue = null;
	}

	@Override
	public void dispose() {
		super.dispose();
		dispose(this.newValue);
		this.newValue = null;
		dispose(this.oldValue);
		this.oldValue = null;
	}
}
