package jp.drarelor.treeeditor;

/**
 * エディタパネル上で1つのノードを表示するパネル.
 * 実装は呼び出し側が用意する.
 */
public interface ITreeNodePanel {
	/**
	 * このパネルの行番号を取得する.
	 * @return 行番号(0から).
	 */
	int getLine();

	/**
	 * テキストを編集できるかどうかを取得する.
	 * setPanelEditableで設定した値を返す.
	 * @return 編集できる場合はtrue.
	 */
	boolean isTextEditable();

	/**
	 * パネルで編集できるかどうかを設定する.
	 * @param editable 編集できる場合はtrue.
	 */
	void setPanelEditable(boolean editable);
}
