/*
 * Shows a search result as a count label above a scrolling SearchTable, and listens to the result
 * so the count follows later updates. select, previous and next only move the table's single
 * selection; the table's own selection listener then focuses the node and scrolls to the row. None
 * of the three moves anything when the target row is out of range.
 */
package jp.drarelor.treeeditor.plugin.ui;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jp.drarelor.treeeditor.ITreeEditorPanel;

/**
 * <p>
 * 検索結果パネルクラス。
 * </p>
 */
public class SearchResultPanel extends JPanel 
		implements SearchResultListener {
	
	/**
	 * UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * ラベルの冒頭テキスト
	 */
	private static final String LABEL_PREFIX = "検索結果: ";
	
	/**
	 * ラベルの末尾テキスト
	 */
	private static final String LABEL_SUFFIX = " 件";
	
	/**
	 * 検索結果件数ラベル
	 */
	private JLabel countLabel = null;
	
	/**
	 * 検索結果テーブル
	 */
	private SearchTable table = null;

	/**
	 * インスタンス生成。
	 * 
	 * @param panel エディタパネル
	 * @param searchResult 検索結果格納オブジェクト
	 */
	public SearchResultPanel(ITreeEditorPanel panel, SearchResult searchResult) {
		super(new BorderLayout());
		
		if (panel == null || searchResult == null) {
			throw new IllegalArgumentException();
		}
		
		// Both fields are built by init; they are cleared first so construction always starts from
		// nothing.
		this.countLabel = null;
		this.table = null;
		
		// init must finish before the panel registers as a listener, so contentUpdated never finds
		// countLabel null.
		this.init(panel, searchResult);
		
		// 検索結果リスナに追加
		searchResult.addSearchResultListener(this);
	}
	
	/**
	 * 指定番号に選択を飛ばす。
	 * 
	 * @param index 番号
	 */
	public void select(int index) {
		// Out-of-range indexes are ignored; with 5 rows, select(5) or select(-1) leaves the
		// selection as it is.
		if (index < 0) {
			return;
		}
		if (index >= this.table.getRowCount()) {
			return;
		}
		this.table.getSelectionModel().setSelectionInterval(index, index);
	}
	
	/**
	 * 前の行に飛ばす。
	 */
	public void previous() {
		// getSelectedRow gives -1 when nothing is selected, so previous and next do nothing until
		// some row is selected; from row 0 previous also stays put.
		int index = this.table.getSelectedRow();
		if (index < 0) {
			return;
		}
		if (index <= 0) {
			return;
		}
		
		index--;
		this.table.getSelectionModel().setSelectionInterval(index, index);
	}
	
	/**
	 * 次の行に飛ばす。
	 */
	public void next() {
		int index = this.table.getSelectedRow();
		if (index < 0) {
			return;
		}
		// The last row is getRowCount() - 1; with 5 rows, next from row 4 stays on row 4.
		if (index >= (this.table.getRowCount() - 1)) {
			return;
		}
		
		index++;
		this.table.getSelectionModel().setSelectionInterval(index, index);
	}

	/**
	 * 初期化。
	 * 
	 * @param panel エディタパネル
	 * @param searchResult 検索結果格納オブジェクト
	 */
	private void init(ITreeEditorPanel panel, SearchResult searchResult) {
		if (panel == null || searchResult == null) {
			throw new IllegalArgumentException();
		}
		
		// The label reads prefix, count, suffix; for countAll() of 3 it shows 検索結果: 3 件.
		this.countLabel = new JLabel(LABEL_PREFIX + 
				String.valueOf(searchResult.countAll()) + LABEL_SUFFIX);
		this.add(this.countLabel, BorderLayout.NORTH);
		
		this.table = new SearchTable(panel, searchResult);
		// The table goes in a scroll pane so long results scroll and the column header shows.
		JScrollPane tablePane = new JScrollPane(table);
		this.add(tablePane, BorderLayout.CENTER);
	}
	
	
	/*
	 * (非 Javadoc)
	 * @see jp.drarelor.treeeditor.plugin.ui.SearchResultListener#contentUpdated(jp.drarelor.treeeditor.plugin.ui.SearchResult)
	 */
	@Override
	public void contentUpdated(SearchResult source) {
		if (source == null) {
			throw new IllegalArgumentException();
		}
		
		// Only the label changes here; the table registers with the same result separately and
		// updates its own row heights.
		this.countLabel.setText(LABEL_PREFIX + 
				String.valueOf(source.countAll()) + LABEL_SUFFIX);
	}

}
