package jp.drarelor.treeeditor;

public class TreeNodeIndex {

	/**
	 * ノードがセクション（TOPIC）か？
	 * @param node ノード
	 * @return TRUE:セクション FALSE:それ以外
	 */
	public static boolean isSection(TreeNode node) {
		if(node == null) {
			throw new IllegalArgumentException();
		}

		if(node.getNodeType().equals("topic")) {
			return true;
		}

		return false;
	}

	/**
	 * インデックス
	 */
	private int index;

	/**
	 * コンストラクタ
	 */
	public TreeNodeIndex() {
		index = 0;
	}

	/**
	 * コンストラクタ
	 * @param index 開始インデックス
	 */
	public TreeNodeIndex(int index) {
		this.index = index;
		if(this.index < 0) {
			this.index = 0;
		}
	}

	/**
	 * インデックスをインクリメント
	 * @param node TOPICのみを処理してそれ以外はそのまま
	 * @return -1:node何もしない それ以外:加算前インデックス0-
	 */
	public int increment(TreeNode node) {
		if(node == null) {
			throw new IllegalArgumentException();
		}

		if(!isSection(node)) {
			return -1;
		}

		return index++;
	}

}
