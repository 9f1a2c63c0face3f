package jp.drarelor.treeeditor;

/**
 * {@link TreeEditorPanel}からの通知を受け取るリスナ.
 * 
 */
public interface TreeEditorPanelListener {
	/**
	 * フォーカスが変更された.
	 * @param panel パネル.
	 * @param current ノード.
	 * @param type 変更のタイプ.
	 */
	public void focusChanged(final TreeEditorPanel panel, final TreeNode current, final int type);
	
	/**
	 * 選択が変更された.
	 * @param panel パネル.
	 */
	public void selectionChanged(final TreeEditorPanel panel);
	
	/**
	 * モデルが変更された.
	 * @param panel パネル.
	 */
	public void modelChanged(final TreeEditorPanel panel);
	
	/**
	 * 構造が変更された.
	 * @param panel パネル.
	 */
	public void structureChanged(final TreeEditorPanel panel);
	
	/**
	 * 選択レンダラーが変更された.
	 * @param panel パネル.
	 */
	public void selectionRendererChanged(final TreeEditorPanel panel);
	
	/**
	 * ホイストが開いた.
	 * @param editorPanel {@link ITreeEditorPanel}.
	 * @param nodePanel {@link ITreeNodePanel}.
	 */
	public void hoistOpened(final ITreeEditorPanel editorPanel, final ITreeNodePanel nodePanel);
	
	/**
	 * ホイストが閉じた.
	 * @param editorPanel {@link ITreeEditorPanel}.
	 */
	public void hoistClosed(final ITreeEditorPanel editorPanel);
	
	/**
	 * ホイストがリクエストされた.
	 * @param editorPanel {@link ITreeEditorPanel}.
	 * @param node ノード.
	 */
	public void openingHoistRequested(final ITreeEditorPanel editorPanel, final TreeNode node);
	
	/**
	 * ホイストの終了がリクエストされた.
	 * @param editorPanel {@link ITreeEditorPanel}.
	 */
	public void closingHoistRequested(final ITreeEditorPanel editorPanel);
}
