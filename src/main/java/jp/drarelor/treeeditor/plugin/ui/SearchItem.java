package jp.drarelor.treeeditor.plugin.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;

import jp.drarelor.treeeditor.TreeNode;

/**
 * <p>
 * 検索結果の1件。
 * </p>
 */
public interface SearchItem {

	/**
	 * ノードの行番号を取得する。
	 * 
	 * @return 行番号(0から)
	 */
	int getNumber();

	/**
	 * 見つかったノードを取得する。
	 * 
	 * @return ノード
	 */
	TreeNode getTreeNode();

	/**
	 * 画像を取得する。
	 * 
	 * @param source 画像の生成を待つコンポーネント
	 * @param size 収める大きさ。nullの場合は元の大きさ。
	 * @return 画像。画像が無い場合はnull。
	 * 
	 * @throws IOException I/O例外が発生した場合。
	 * @throws InterruptedException スレッド例外が発生した場合。
	 */
	Image getImage(Component source, Dimension size) 
			throws IOException, InterruptedException;

	/**
	 * テキストを取得する。
	 * 
	 * @return テキスト
	 */
	String getText();

}
