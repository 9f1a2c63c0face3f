package jp.drarelor.treeeditor.io;

import java.io.IOException;

import jp.drarelor.treeeditor.TreeEditorContext;
import jp.drarelor.treeeditor.TreeEditorModel;
import jp.drarelor.treeeditor.TreeNode;

/**
 * 文書のパスに依存する内容.
 */
public interface DependsModelPath {
	/**
	 * 文書のパスが変わる.
	 * @param context コンテキスト.
	 * @param model モデル.
	 * @param path 新しいパス.
	 * @param node この内容を持つノード.
	 * @throws IOException 入出力に失敗した場合.
	 */
	void changePath(TreeEditorContext context, TreeEditorModel model, ModelPath path, TreeNode node) throws IOException;
}
