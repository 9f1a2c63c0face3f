/*
 * Holds the target nodes of a multi-node operation as positions taken at construction. getCurrent
 * resolves them to whichever nodes occupy those positions at the time of the call. Focus changes
 * are forwarded to the panel, and null nodes are skipped.
 */
package jp.drarelor.treeeditor.op;

import jp.drarelor.treeeditor.ITreeEditorPanel;
import jp.drarelor.treeeditor.TreeNode;

/**
 * 複数のノードを対象とする操作の対象ノードとフォーカスを扱います。
 * <p>
 * 対象ノードは構築時の位置で記録し、getCurrent()を呼んだ時点の位置から取得します。
 * </p>
 */
public class MultipleNodeOpContext {

	/** 対象パネル */
	private ITreeEditorPanel panel;
	/** 対象ノードの位置 */
	private TreeNodePath[] paths;

	/**
	 * インスタンスを構築します。
	 * @param panel 対象パネル
	 * @param nodes 対象ノード群
	 */
	public MultipleNodeOpContext(final ITreeEditorPanel panel, final TreeNode[] nodes) {
		if (nodes == null) {
			throw new IllegalArgumentException();
		}

		this.panel = panel;
		this.paths = new TreeNodePath[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			// Each element must be non-null, since getPath rejects null; a null panel is accepted
			// here, but a later setFocusedNode with a non-null node then throws inside OpUtils.
			this.paths[i] = OpUtils.getPath(nodes[i]);
		}
	}

	/**
	 * 対象ノード群を、記録した位置にある現在のノードで取得します。
	 * @return 構築時と同じ順序・個数のノード
	 */
	public TreeNode[] getCurrent() {
		final TreeNode[] nodes = new TreeNode[this.paths.length];
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = this.paths[i].getNode();
		}
		return nodes;
	}

	/**
	 * パネルのフォーカスを指定のノードへ移します。
	 * nodeがnullの場合は何もしません。
	 * @param node フォーカスを移すノード
	 */
	public void setFocusedNode(final TreeNode node) {
		if (node == null) {
			return;
		}
		OpUtils.setFocusedNode(this.panel, node);
	}
}
