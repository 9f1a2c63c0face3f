/*
 * Records where a node sits before a move and puts it back on undo. store must run before restore.
 * restore detaches the node from its current parent, if it has one, and reinserts it at the
 * recorded index under the node now found at the recorded parent position.
 */
package jp.drarelor.treeeditor.op;

import jp.drarelor.treeeditor.TreeNode;

/**
 * ノードを移動する操作の、移動前の位置を保持します。
 * <p>
 * store()で移動前のノードと親の位置・インデックスを記録し、restore()でノードをその位置へ戻します。
 * ノードの子ノードは変更しません。
 * </p>
 */
public class MoveNodeOpContext {

	/** 移動するノード */
	private TreeNode node;
	/** 移動前の親の位置 */
	private TreeNodePath parentPath;
	/** 移動前の親の中でのインデックス */
	private int index;

	/**
	 * インスタンスを構築します。
	 */
	public MoveNodeOpContext() {
		this.node = null;
		this.parentPath = null;
		this.index = -1;
	}

	/**
	 * 移動前の位置を記録します。
	 * @param nodePath 移動するノードの位置
	 */
	public void store(final TreeNodePath nodePath) {
		if (nodePath == null) {
			throw new IllegalArgumentException();
		}

		this.node = nodePath.getNode();
		final TreeNode parent = this.node.getParent();
		this.parentPath = OpUtils.getPath(parent);
		// A root node has no parent, so OpUtils.getPath above receives null and throws
		// IllegalArgumentException.
		this.index = parent.indexOf(this.node);
	}

	/**
	 * 記録した位置へノードを戻します。
	 */
	public void restore() {
		if (this.node == null) {
			throw new IllegalStateException();
		}

		final TreeNode current = this.node.getParent();
		if (current != null) {
			current.remove(this.node);
		}
		// The parent is found by position at restore time, not kept as the object seen in store,
		// so the tree around that position must match its shape before the move.
		this.parentPath.getNode().add(this.index, this.node);
	}
}
