/*
 * An undoable removal of one or more nodes in one panel. executeDo removes the nodes from
 * MultipleNodeOpContext.getCurrent() in order, and before each removal it records the node's
 * parent path, index and whole subtree in a RemovedInfo. executeUndo replays those records in
 * reverse order. On execute, focus goes to the line before the first node; on undo, it goes to the
 * node removed last. isEmpty and isRemovable are standalone static checks.
 */
package jp.drarelor.treeeditor.op;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;

import jp.drarelor.tarp.desktop.op.AbstractOperation;
import jp.drarelor.treeeditor.ITreeEditorPanel;
import jp.drarelor.treeeditor.RichContent;
import jp.drarelor.treeeditor.TreeEditorModel;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.TreeNodeUtil;
import jp.drarelor.treeeditor.userdocument.UserDocument;
import jp.drarelor.treeeditor.userdocument.richeditor.RichEditorKit;

/**
 * 指定のノードをツリーから削除する操作です。
 * <p>
 * RemoveNodeOp.isRemovable()によりノードが削除可能かを判定する事ができます。
 * </p>
 */
public class RemoveNodeOp extends AbstractOperation {

	private ITreeEditorPanel panel;
	private RemovedInfo[] removedInfos;
	private MultipleNodeOpContext context;

	/**
	 * 指定のノードが空かを判定します。
	 * @param node 対象ノード
	 * @return nodeが、内容・子ノードともにない場合はtrueを返します。
	 */
	public static boolean isEmpty(final TreeNode node) {
		// A node is empty when it has no children and either has no content and empty text, or
		// holds a UserDocument whose "content" value renders to empty plain text. Any other
		// content type, or a null value, counts as not empty.
		if (node == null) {
			throw new IllegalArgumentException();
		}

		if (node.getChildrenCount() > 0) {
			return false;
		}

		final RichContent content = node.getContent();
		if (content == null) {
			if (node.getText().length() == 0) {
				return true;
			} else {
				return false;
			}
		} else if (!(content instanceof UserDocument)) {
			return false;
		}

		final UserDocument doc = (UserDocument) content;
		final Object o = doc.getValue("content");
		if (o == null) {
			return false;
		}

		// The stored value is loaded into a throwaway JTextPane with RichEditorKit only so that
		// asPlainText can strip the markup. A BadLocationException counts as not empty.
		final JTextPane textPane = new JTextPane();
		final RichEditorKit editorKit = new RichEditorKit();
		final HTMLDocument htmlDoc = new HTMLDocument();
		textPane.setEditorKit(editorKit);
		textPane.setDocument(htmlDoc);
		textPane.setText(o.toString());

		try {
			final String s = editorKit.asPlainText(htmlDoc, 0, htmlDoc.getLength());
			if (s.length() != 0) {
				return false;
			} else {
				return true;
			}
		} catch (final BadLocationException e) {
			return false;
		}
	}

	/**
	 * 指定のノードが削除可能かを判定します。
	 * 削除選択肢は一つの操作を構成するため、一つのパネル内ノードしか選択する事はできません。
	 * ノード数は1でも削除可能とします。
	 * @param aPanel 対象となるパネル
	 * @param nodes 削除対象ノード
	 * @return nodesの要素が何れも削除可能であればtrueが返ります。
	 */
	public static boolean isRemovable(final ITreeEditorPanel aPanel, final TreeNode[] nodes) {
		// A null panel returns true before the nodes are looked at. A null or empty array returns
		// false, and so does any array that contains the model's root.
		if (aPanel == null) {
			return true;
		}

		if (nodes == null) {
			return false;
		}

		if (nodes.length == 0) {
			return false;
		}

		final TreeEditorModel model = aPanel.getModel();
		for (int i = 0; i < nodes.length; i++) {
			final TreeNode node = nodes[i];

			if (TreeNodeUtil.isRoot(model, node)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 指定されたノードを削除する操作を構築します。
	 * @param aPanel 対象ノードの所属するパネル
	 * @param nodes 削除対象のノード群
	 */
	public RemoveNodeOp(ITreeEditorPanel aPanel, TreeNode[] nodes) {
		super("ノードの削除");
		if (!isRemovable(aPanel, nodes)) {
			throw new IllegalArgumentException();
		}

		this.panel = aPanel;
		// The slots are filled by executeDo at the same indices as the nodes from the context.
		this.removedInfos = new RemovedInfo[nodes.length];
		this.context = new MultipleNodeOpContext(panel,	nodes);
	}

	/* (非 Javadoc)
	 * @see jp.drarelor.tarp.desktop.op.AbstractOperation#executeDo()
	 */
	@Override
	public void executeDo() {
		TreeNode focusNode = null;
		final TreeNode[] nodes = this.context.getCurrent();

		for (int i = 0; i < nodes.length; i++) {
			final TreeNode node = nodes[i];
			final RemovedInfo removedInfo = new RemovedInfo(node);
			// The focus target is worked out only for the first node, and before that node is
			// removed, because movePrevLineNode needs it still in the tree.
			if (focusNode == null) {
				focusNode = TreeNodeUtil.movePrevLineNode(panel.getModel(), node);
			}

			TreeNodeUtil.removeNode(node);
			this.removedInfos[i] = removedInfo;
		}

		this.context.setFocusedNode(focusNode);
	}

	/* (非 Javadoc)
	 * @see jp.drarelor.tarp.desktop.op.AbstractOperation#executeUndo()
	 */
	@Override
	public void executeUndo() {
		TreeNode focusNode = null;

		// The index of node i was recorded after nodes 0 to i-1 were already gone. Restoring from
		// the last node back to the first puts each one back into a tree in the same state as when
		// its index was taken.
		for (int i = this.removedInfos.length - 1; i >= 0; i--) {
			final RemovedInfo removedInfo = this.removedInfos[i];
			final TreeNode oldNode = removedInfo.restore();
			if (focusNode == null) {
				focusNode = oldNode;
			}
		}

		this.context.setFocusedNode(focusNode);
	}

	/**
	 * 削除されたノードの復元に対する情報です。
	 */
	private class RemovedInfo {
		private RemovedTreeNode removedNode = null;
		private int removedIndex = -1;
		private TreeNodePath oldParent;

		public RemovedInfo(final TreeNode node) {
			// The parent is kept as a path rather than a reference, and it is captured while the
			// node is still attached.
			this.oldParent = OpUtils.getPath(node.getParent());
			store(node);
		}

		/**
		 * Finds the parent again through its path, rebuilds the subtree and inserts it at the
		 * recorded index. The fields are cleared afterwards, so each record is used once per undo.
		 */
		public TreeNode restore() {
			final TreeNode parent = this.oldParent.getNode();
			final TreeNode oldNode = this.removedNode.restore();
			parent.add(this.removedIndex, oldNode);

			this.removedNode = null;
			this.removedIndex = -1;

			return oldNode;
		}

		private void store(final TreeNode node) {
			final TreeNode parent = node.getParent();

			final int index = parent.indexOf(node);
			// A negative index means the parent does not list this node among its children, so the
			// state is thrown as an exception instead of recording a bad index.
			if (index < 0) {
				throw new IllegalStateException(); // バグ
			}

			this.removedNode = new RemovedTreeNode(node);
			this.removedIndex = index;
		}
	}

	private class RemovedTreeNode {
		private TreeNode node;
		private RemovedTreeNode[] children;

		/**
		 * Records the node and, recursively, every child it has at removal time, in their original
		 * order.
		 */
		public RemovedTreeNode(final TreeNode node) {
			this.node = node;
			this.children = createList(node);
		}

		/**
		 * Re-adds each recorded child under this node, depth first, in the order recorded. A null
		 * children array, which a leaf gets, adds nothing.
		 */
		public TreeNode restore() {
			if (this.children != null) {
				for (int i = 0; i < this.children.length; i++) {
					final RemovedTreeNode child = this.children[i];
					this.node.add(child.restore());
				}
			}

			return this.node;
		}

		private RemovedTreeNode[] createList(final TreeNode node) {
			// Leaves return null instead of an empty array, and restore() treats that as having
			// nothing to add.
			if (node.getChildrenCount() == 0) {
				return null;
			}

			final RemovedTreeNode[] result = new RemovedTreeNode[node.getChildrenCount()];
			for (int i = 0; i < result.length; i++) {
				result[i] = new RemovedTreeNode(node.getChild(i));
			}

			return result;
		}
	}
}
