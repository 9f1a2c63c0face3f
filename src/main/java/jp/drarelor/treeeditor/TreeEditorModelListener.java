package jp.drarelor.treeeditor;

/**
 * TreeEditorModelの変更を受け取る.
 */
public interface TreeEditorModelListener {
	/**
	 * 選択モデルが別のものに変わった.
	 * @param source モデル.
	 * @param model 新しい選択モデル. nullもある.
	 */
	void selectionModelChanged(TreeEditorModel source, SelectionModel model);
}
