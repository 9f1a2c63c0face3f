package jp.drarelor.treeeditor.plugin.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 検索結果格納クラス。
 * カテゴリとアイテムを追加した順に保持する。
 * カテゴリの後に追加したアイテムはそのカテゴリに属する。
 * </p>
 */
public class SearchResult {

	/**
	 * カテゴリとアイテム(追加順)
	 */
	private List<Object> entries = null;

	/**
	 * アイテムの件数
	 */
	private int itemCount = 0;

	/**
	 * リスナ(登録順)
	 */
	private List<SearchResultListener> listeners = null;

	/**
	 * インスタンス生成。
	 */
	public SearchResult() {
		super();

		this.entries = new ArrayList<Object>();
		this.itemCount = 0;
		this.listeners = new ArrayList<SearchResultListener>();
	}

	/**
	 * リスナを追加する。
	 * 
	 * @param l リスナ
	 */
	public void addSearchResultListener(SearchResultListener l) {
		if (l == null) {
			throw new IllegalArgumentException();
		}
		this.listeners.add(l);
	}

	/**
	 * カテゴリを追加する。
	 * 
	 * @param category カテゴリ
	 */
	public void addCategory(SearchCategory category) {
		if (category == null) {
			throw new IllegalArgumentException();
		}
		this.entries.add(category);
		this.fireContentUpdated();
	}

	/**
	 * アイテムを追加する。
	 * 
	 * @param item アイテム
	 */
	public void addItem(SearchItem item) {
		if (item == null) {
			throw new IllegalArgumentException();
		}
		this.entries.add(item);
		this.itemCount++;
		this.fireContentUpdated();
	}

	/**
	 * アイテムの件数を取得する(カテゴリは数えない)。
	 * 
	 * @return 件数
	 */
	public int countAll() {
		return this.itemCount;
	}

	/**
	 * カテゴリとアイテムを合わせた数を取得する。
	 * 
	 * @return 数
	 */
	public int getEntryCount() {
		return this.entries.size();
	}

	/**
	 * 指定位置のカテゴリまたはアイテムを取得する。
	 * 
	 * @param index 位置(追加順)
	 * @return {@link SearchCategory}または{@link SearchItem}
	 */
	public Object getEntry(int index) {
		return this.entries.get(index);
	}

	/**
	 * リスナに変更を通知する。
	 */
	private void fireContentUpdated() {
		for (SearchResultListener l : this.listeners) {
			l.contentUpdated(this);
		}
	}

}
