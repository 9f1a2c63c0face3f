package jp.drarelor.treeeditor.plugin.ui;

import java.util.EventListener;

/**
 * <p>
 * 検索結果の変更を受け取るリスナ。
 * </p>
 */
public interface SearchResultListener extends EventListener {

	/**
	 * 検索結果の内容が変更された。
	 * 
	 * @param source 変更された検索結果(nullにはならない)
	 */
	void contentUpdated(SearchResult source);

}
