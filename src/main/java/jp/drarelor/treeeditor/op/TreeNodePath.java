package jp.drarelor.treeeditor.op;

import jp.drarelor.treeeditor.TreeNode;

/**
 * ツリー上のノードの位置.
 * <p>
 * 最上位の祖先ノードと、そこから辿る子ノードのインデックスの列で位置を記録します。
 * getNode()は記録したノードそのものではなく、呼び出した時点でその位置にあるノードを返します。
 * 作成はOpUtils.getPath()で行います。
 * </p>
 */
public class TreeNodePath {

	/** 最上位の祖先ノード */
	private TreeNode top;
	/** topから辿る子ノードのインデックス */
	private int[] indexes;

	/**
	 * インスタンスを構築します。
	 * @param top 最上位の祖先ノード
	 * @param indexes topから辿る子ノードのインデックス
	 */
	TreeNodePath(final TreeNode top, final int[] indexes) {
		this.top = top;
		this.indexes = indexes;
	}

	/**
	 * 記録した位置にある現在のノードを取得します。
	 * @return ノード
	 */
	public TreeNode getNode() {
		TreeNode node = this.top;
		for (int i = 0; i < this.indexes.length; i++) {
			node = node.getChild(this.indexes[i]);
		}
		return node;
	}
}
