/*
 * Column model with two columns bound to model indices 0 and 1: a line-number column 50 pixels
 * wide that can grow to at most 100, and a wider content column.
 */
package jp.drarelor.treeeditor.plugin.ui;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * <p>
 * 検索結果テーブルの列モデル。
 * 行番号の狭い列と、テキストまたは画像の列からなる。
 * </p>
 */
public class SearchResultColumnModel extends DefaultTableColumnModel {

	/**
	 * UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 行番号列の幅
	 */
	private static final int NUMBER_WIDTH = 50;

	/**
	 * 内容列の幅
	 */
	private static final int CONTENT_WIDTH = 400;

	/**
	 * インスタンス生成。
	 */
	public SearchResultColumnModel() {
		super();

		TableColumn number = new TableColumn(0, NUMBER_WIDTH);
		number.setHeaderValue("行");
		number.setMaxWidth(NUMBER_WIDTH * 2);
		this.addColumn(number);

		// Model index 1 is the column in which SearchResultTableModel returns the item or category
		// object itself.
		TableColumn content = new TableColumn(1, CONTENT_WIDTH);
		content.setHeaderValue("内容");
		this.addColumn(content);
	}

}
