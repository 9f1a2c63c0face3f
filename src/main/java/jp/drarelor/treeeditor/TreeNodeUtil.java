package jp.drarelor.treeeditor;

/**
 * TreeNodeの操作.
 * 行はTreeEditorModel.getLineNumberと同じく、ルートを0とする前順の位置.
 */
public class TreeNodeUtil {
	private TreeNodeUtil() {
	}

	/**
	 * スタイル（種類、展開、選択）を写す.
	 * @param styleSrc 写し元.
	 * @param dst 写し先.
	 */
	public static void copyTreeNodeStyle(final TreeNode styleSrc, final TreeNode dst) {
		if ((styleSrc == null) || (dst == null)) throw new IllegalArgumentException();
		dst.setNodeType(styleSrc.getNodeType());
		dst.setExpand(styleSrc.isExpand());
		dst.setSelected(styleSrc.isSelected());
	}

	/**
	 * ノード数を数える.
	 * @param root 数えるツリーの根.
	 * @return rootを含むノード数.
	 */
	public static int countNodes(final TreeNode root) {
		if (root == null) throw new IllegalArgumentException();
		int count = 1;
		for (int i = 0; i < root.getChildrenCount(); i++) {
			count += countNodes(root.getChild(i));
		}
		return count;
	}

	/**
	 * モデルのルートノードか.
	 * @param model モデル.
	 * @param node ノード.
	 * @return ルートノードならtrue.
	 */
	public static boolean isRoot(final TreeEditorModel model, final TreeNode node) {
		if (model == null) throw new IllegalArgumentException();
		return model.getRootNode() == node;
	}

	/**
	 * 前の行のノードを返す. ツリーは変えない.
	 * @param model モデル.
	 * @param node ノード.
	 * @return 前の行のノード. ルートやモデルにないノードならnull.
	 */
	public static TreeNode movePrevLineNode(final TreeEditorModel model, final TreeNode node) {
		if (model == null) throw new IllegalArgumentException();
		int line = model.getLineNumber(node);
		if (line <= 0) return null;
		return model.findNode(line - 1);
	}

	/**
	 * 次の行のノードを返す. ツリーは変えない.
	 * @param model モデル.
	 * @param node ノード.
	 * @return 次の行のノード. 最後の行やモデルにないノードならnull.
	 */
	public static TreeNode moveNextLineNode(final TreeEditorModel model, final TreeNode node) {
		if (model == null) throw new IllegalArgumentException();
		int line = model.getLineNumber(node);
		if (line < 0) return null;
		return model.findNode(line + 1);
	}

	/**
	 * ノードを子ノードごと親から外す.
	 * @param node ノード.
	 */
	public static void removeNode(final TreeNode node) {
		if (node == null) throw new IllegalArgumentException();
		TreeNode parent = node.getParent();
		if (parent != null) parent.remove(node);
	}

	/**
	 * ノードを一つ下へ移動する.
	 * <p>子ノード[C0..Ck]を持つ場合: C0がnodeの位置に入り、nodeは子を持たずにC0の最初の子になり、
	 * C0の元の子ノード、C1..Ckの順に続く.</p>
	 * <p>子ノードがない場合: 次の行のノードSと行を入れ替える. Sが弟ならnodeはSの後ろに移りSの子ノードを引き継ぎ、
	 * 深さは変わらない. Sが祖先の弟ならnodeはSの最初の子になる.</p>
	 * @param model モデル.
	 * @param node ノード. ルートではないこと.
	 */
	public static void moveDown(final TreeEditorModel model, final TreeNode node) {
		if ((model == null) || (node == null) || isRoot(model, node)) throw new IllegalArgumentException();
		TreeNode parent = node.getParent();
		if (node.getChildrenCount() > 0) {
			TreeNode first = node.getChild(0);
			parent.add(parent.indexOf(node), first);
			parent.remove(node);
			first.add(0, node);
			while (node.getChildrenCount() > 0) {
				first.add(node.getChild(0));
			}
			return;
		}

		TreeNode next = moveNextLineNode(model, node);
		if (next == null) throw new IllegalArgumentException();
		if (next.getParent() == parent) {
			parent.remove(node);
			parent.add(parent.indexOf(next) + 1, node);
			while (next.getChildrenCount() > 0) {
				node.add(next.getChild(0));
			}
		} else {
			next.add(0, node);
		}
	}
}
