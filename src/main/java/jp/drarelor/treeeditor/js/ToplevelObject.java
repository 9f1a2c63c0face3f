package jp.drarelor.treeeditor.js;

import jp.drarelor.treeeditor.ITreeNodePanel;
import jp.drarelor.treeeditor.TreeNode;

/**
 * スクリプトから見たツリーエディタの最上位オブジェクト.
 * 実装は呼び出し側が用意する.
 */
public interface ToplevelObject {
	/**
	 * ノードを表示しているパネルを取得する.
	 * @param node ノード.
	 * @return パネル. 表示されていない場合はnull.
	 */
	ITreeNodePanel getPanelByNode(TreeNode node);
}
