/*
 * Helpers shared by operations: getPath turns a node into a TreeNodePath by climbing to its root.
 * setFocusedNode checks its arguments before asking the panel to focus a node.
 */
package jp.drarelor.treeeditor.op;

import java.util.ArrayList;

import jp.drarelor.treeeditor.ITreeEditorPanel;
import jp.drarelor.treeeditor.TreeNode;

/**
 * 操作で共通に使う処理です。
 */
public class OpUtils {

	private OpUtils() {
	}

	/**
	 * ノードの現在の位置を取得します。
	 * 親のないノードは、そのノード自身を指す位置になります。
	 * @param node 対象ノード
	 * @return ノードの位置
	 */
	public static TreeNodePath getPath(final TreeNode node) {
		if (node == null) {
			throw new IllegalArgumentException();
		}

		final ArrayList<Integer> list = new ArrayList<Integer>();
		TreeNode top = node;
		while (top.getParent() != null) {
			final TreeNode parent = top.getParent();
			// Inserting at the front keeps the list root-first; a node that is child 2 of a node
			// that is child 0 of the root gives [0, 2], which TreeNodePath follows downward from
			// the root.
			list.add(0, parent.indexOf(top));
			top = parent;
		}

		final int[] indexes = new int[list.size()];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = list.get(i);
		}
		return new TreeNodePath(top, indexes);
	}

	/**
	 * パネルのフォーカスを指定のノードへ移します。
	 * @param panel 対象パネル
	 * @param node フォーカスを移すノード
	 */
	public static void setFocusedNode(final ITreeEditorPanel panel, final TreeNode node) {
		if ((panel == null) || (node == null)) {
			throw new IllegalArgumentException();
		}
		// Focus is always requested with the flag true.
		panel.setFocusedNode(node, true);
	}
}
