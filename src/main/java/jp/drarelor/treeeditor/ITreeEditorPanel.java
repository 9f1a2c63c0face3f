package jp.drarelor.treeeditor;

/**
 * ツリーエディタのパネル.
 * 実装は呼び出し側が用意する.
 */
public interface ITreeEditorPanel {
	/**
	 * 表示しているモデルを取得する.
	 * @return モデル.
	 */
	TreeEditorModel getModel();

	/**
	 * ノードを表示しているパネルを取得する.
	 * @param node ノード.
	 * @return パネル. 表示されていない場合はnull.
	 */
	ITreeNodePanel getPanel(TreeNode node);

	/**
	 * フォーカスを移動する.
	 * @param node フォーカスを移すノード.
	 * @param scroll 表示位置までスクロールする場合はtrue.
	 */
	void setFocusedNode(TreeNode node, boolean scroll);

	/**
	 * 表示用の行番号を取得する.
	 * @param line 行番号(0から).
	 * @return 表示する文字列.
	 */
	String getLineNumberForDisplay(int line);
}
