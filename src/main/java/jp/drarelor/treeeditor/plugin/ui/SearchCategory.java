package jp.drarelor.treeeditor.plugin.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;

/**
 * <p>
 * 検索結果のカテゴリ(見出し行)。
 * 実装は呼び出し側が用意する。
 * </p>
 */
public interface SearchCategory {

	/**
	 * 見出しの画像を取得する。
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
	 * 見出しのテキストを取得する。
	 * 
	 * @return テキスト
	 */
	String getText();

}
