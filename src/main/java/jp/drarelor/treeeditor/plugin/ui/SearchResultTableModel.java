/*
 * Shows a SearchResult as a two-column table and listens to it, so that appended entries appear as
 * inserted rows. rowCount is a snapshot of the entry count that changes only in contentUpdated, so
 * the table sees rows only after they have been announced. Column 0 gives an item's number, or -1
 * for a category row; column 1 gives the entry object itself.
 */
package jp.drarelor.treeeditor.plugin.ui;

import javax.swing.table.AbstractTableModel;

/**
 * <p>
 * 検索結果のテーブルモデル。
 * 列0は行番号({@link Integer}、カテゴリ行では負の値で間隔を表す)、
 * 列1は{@link SearchItem}または{@link SearchCategory}そのもの。
 * </p>
 */
public class SearchResultTableModel extends AbstractTableModel 
		implements SearchResultListener {

	/**
	 * UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 間隔を表す番号
	 */
	private static final Integer SPACER = Integer.valueOf(-1);

	/**
	 * 検索結果
	 */
	private SearchResult result = null;

	/**
	 * 通知済みの行数
	 */
	private int rowCount = 0;

	/**
	 * インスタンス生成。
	 * 
	 * @param result 検索結果
	 */
	public SearchResultTableModel(SearchResult result) {
		super();

		if (result == null) {
			throw new IllegalArgumentException();
		}
		this.result = result;
		// Entries already present are counted without an event, since no table is listening yet.
		this.rowCount = result.getEntryCount();

		// テーブルより先に登録し、テーブルが行の高さを決める前に行を更新する
		result.addSearchResultListener(this);
	}

	/*
	 * (非 Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public int getRowCount() {
		return this.rowCount;
	}

	/*
	 * (非 Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		return 2;
	}

	/*
	 * (非 Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object entry = this.result.getEntry(rowIndex);
		if (columnIndex != 0) {
			return entry;
		}
		if (entry instanceof SearchItem) {
			// An item numbered 5 shows 5 here, while a category row shows the -1 spacer.
			return Integer.valueOf(((SearchItem) entry).getNumber());
		}
		return SPACER;
	}

	/*
	 * (非 Javadoc)
	 * @see jp.drarelor.treeeditor.plugin.ui.SearchResultListener#contentUpdated(jp.drarelor.treeeditor.plugin.ui.SearchResult)
	 */
	@Override
	public void contentUpdated(SearchResult source) {
		// 検索結果は追加のみなので、増えた行を挿入として通知する(選択は保たれる)
		int oldCount = this.rowCount;
		this.rowCount = this.result.getEntryCount();
		if (this.rowCount > oldCount) {
			// With 3 known rows and 5 entries now, rows 3 to 4 are reported as inserted; when the
			// count has not grown, nothing is fired.
			this.fireTableRowsInserted(oldCount, this.rowCount - 1);
		}
	}

}
