/*
 * An undoable operation that moves one node down a level with TreeNodeUtil.moveDown and then
 * focuses it. The node is held as a TreeNodePath, so undo can find it again after the tree has
 * changed. executeDo calls store() before the move, and executeUndo calls restore(), which
 * reverses the move using what store() recorded. Which branch both take is fixed by whether the
 * node had children when the op was built.
 */
package jp.drarelor.treeeditor.op;

import jp.drarelor.tarp.desktop.op.AbstractOperation;
import jp.drarelor.treeeditor.ITreeEditorPanel;
import jp.drarelor.treeeditor.TreeEditorModel;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.TreeNodeUtil;

public class MoveDownNodeOp extends AbstractOperation {

	private ITreeEditorPanel panel;
	private TreeNodePath nodePath;
	private MoveNodeOpContext context;
	/**
	 * This is set once in the constructor. store() and restore() branch on it even if the node's
	 * children change later.
	 */
	private boolean hasChild;
	private TreeNode oldNode; // 下位移動ノードのダミー。
	private TreeNodePath nextNodePath; // 後続ノード
	private int oldNodeCount; // 下位移動ノードの子ノード数

	/**
	 * 指定のノードが移動可能かを判定します。
	 * @param model ツリーエディタのモデル
	 * @param node 判定するノード
	 * @return nodeを移動可能な場合はtrue
	 */
	public static boolean isMovable(final TreeEditorModel model, final TreeNode node) {
		// A root is never movable, and a node with children always is. A childless node is movable
		// unless isTail says it is the last child at every level up to the root.
		if (model == null) {
			throw new IllegalArgumentException();
		}

		if (node == null) {
			return false;
		}

		if (TreeNodeUtil.isRoot(model, node)) {
			return false;
		}

		if (node.getChildrenCount() > 0) {
			return true;
		}

		if (isTail(model, node)) {
			return false;
		}

		return true;
	}

	/**
	 * Walks upward. It returns true when the node is the root, or when it is the last child of a
	 * parent that is itself a tail. Example: the last child of the last child of the root gives
	 * true. A node at index 0 of a parent with two children gives false.
	 */
	private static boolean isTail(final TreeEditorModel model, final TreeNode node) {
		if (model == null) {
			throw new IllegalArgumentException();
		}

		final TreeNode parent = node.getParent();
		if (TreeNodeUtil.isRoot(model, node)) {
			return true;
		}

		final int index = parent.indexOf(node);
		if (index == parent.getChildrenCount() - 1) {
			return isTail(model, parent);
		}
		return false;
	}

	public MoveDownNodeOp(final ITreeEditorPanel aPanel, final TreeNode node) {
		super("ノードの移動");
		if (node == null) {
			throw new IllegalArgumentException();
		}

		this.nodePath = OpUtils.getPath(node);
		this.panel = aPanel;
		this.context = new MoveNodeOpContext();
		this.hasChild = false;
		if (node.getChildrenCount() > 0) {
			this.hasChild = true;
		}
		this.oldNode = null;
		this.oldNodeCount = 0;
	}

	/* (非 Javadoc)
	 * @see jp.drarelor.tarp.desktop.op.AbstractOperation#executeDo()
	 */
	@Override
	public void executeDo() {
		// This must run before moveDown, because store() reads the tree as it was before the move.
		store();

		final TreeNode node = nodePath.getNode();
		TreeNodeUtil.moveDown(panel.getModel(), node);

		OpUtils.setFocusedNode(panel, node);
	}

	/* (非 Javadoc)
	 * @see jp.drarelor.tarp.desktop.op.AbstractOperation#executeUndo()
	 */
	@Override
	public void executeUndo() {
		restore();

		final TreeNode node = nodePath.getNode();
		OpUtils.setFocusedNode(panel, node);
	}

	/**
	 * For a childless node, the state goes into context, and the path of the node on the next line
	 * is kept (null when there is none). For a node with children, its first child is kept along
	 * with how many children that first child had before the move.
	 */
	private void store() {
		if (!hasChild) {
			this.context.store(nodePath);
			final TreeNode nextNode = TreeNodeUtil.moveNextLineNode(panel.getModel(), nodePath.getNode());
			if (nextNode != null) {
				this.nextNodePath = OpUtils.getPath(nextNode);
			} else {
				this.nextNodePath = null;
			}
		} else {
			// 子ノードがある場合
			final TreeNode currentNode = nodePath.getNode(); // 下位移動ノード
			this.oldNode = currentNode.getChild(0);
			this.oldNodeCount = this.oldNode.getChildrenCount();
		}
	}

	/**
	 * restore() expects the moved node N to sit at index 0 of its former first child A, with N's
	 * other children appended to A. Example: N has children A, B and C, and A has a1. After the
	 * move A holds N, a1, B and C. Here N is taken out, C and then B go back to N, A is put at
	 * index 0 of N, and N goes back into A's slot.
	 */
	private void restore() {
		if (hasChild) {
			// 子ノードがある場合
			final TreeNode targetNode = oldNode.getChild(0); // 新しい下位移動ノード
			oldNode.remove(targetNode);

			// The loop runs from the end and inserts at 0, which keeps the children in their
			// original order. The stop value oldNodeCount leaves A's own children in place.
			for (int i = oldNode.getChildrenCount() - 1; i >= this.oldNodeCount; i--) {
				final TreeNode childNode = oldNode.getChild(i);
				oldNode.remove(childNode);
				targetNode.add(0, childNode);
			}

			final TreeNode parent = oldNode.getParent();
			// The index is read before oldNode is removed, so targetNode goes back into exactly
			// the slot oldNode held.
			final int index = parent.indexOf(oldNode);
			parent.remove(oldNode);
			targetNode.add(0, oldNode);
			parent.add(index, targetNode);

			this.oldNode = null;
			this.oldNodeCount = 0;
		} else {
			// 子ノードがない場合
			this.context.restore();

			final TreeNode currentNode = nodePath.getNode(); // 下位移動ノード
			// After context.restore(), any children now under the node are moved to the front of
			// the next-line node, in their original order. With no next-line node, they are left
			// where they are.
			if (this.nextNodePath != null) {
				final TreeNode siblingNode = this.nextNodePath.getNode();
				for (int i = currentNode.getChildrenCount() - 1; i >= 0; i--) {
					final TreeNode childNode = currentNode.getChild(i);
					currentNode.remove(childNode);
					siblingNode.add(0, childNode);
				}
			}
		}
	}
}
