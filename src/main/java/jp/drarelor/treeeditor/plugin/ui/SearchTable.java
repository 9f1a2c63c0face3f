/*
 * Lists a search result in a single-selection table built from the result's table model, column
 * model and this package's renderer. On creation and on each result update it sets every row's
 * height: 128 when the column-1 value is an item or category with an image, 16 otherwise.
 * Selecting a row scrolls it into view; when the row holds an item, that node's ancestors and the
 * node itself are expanded and, if the editor has a panel for it, it gets the editor's focus.
 */
package jp.drarelor.treeeditor.plugin.ui;

import java.awt.Rectangle;
import java.io.IOException;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import jp.drarelor.tarp.desktop.ui.ExceptionDialog;
import jp.drarelor.treeeditor.ITreeEditorPanel;
import jp.drarelor.treeeditor.ITreeNodePanel;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.TreeNodeUtil;

/**
 * <p>
 * 検索結果を見せるテーブル。
 * </p>
 */
public class SearchTable extends JTable implements SearchResultListener {
	
	/**
	 * UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * デフォルト行高さ
	 */
	private static final int DEFAULT_ROW_HEIGHT = 16;

	/**
	 * 画像行高さ
	 */
	private static final int IMAGE_ROW_HEIGHT = 128;

	/**
	 * エディタパネル
	 */
	private ITreeEditorPanel editorPanel = null;
	

	/**
	 * インスタンス生成。
	 * 
	 * @param editorPanel エディタパネル
	 * @param result 検索結果
	 */
	public SearchTable(ITreeEditorPanel editorPanel, SearchResult result) {
		super();
		
		if (editorPanel == null || result == null) {
			throw new IllegalArgumentException();
		}
		
		this.editorPanel = editorPanel;
		
		// The model must be set before contentUpdated runs below, since row heights are read from
		// it.
		this.setModel(new SearchResultTableModel(result));
		this.setColumnModel(new SearchResultColumnModel());
		this.setDefaultRenderer(Object.class, new SearchResultRenderer(editorPanel));
		
		// Heights are applied once for the current content before registering, so later updates
		// come only through the listener.
		this.contentUpdated(result);
		
		// 検索結果リスナに追加
		result.addSearchResultListener(this);
		
		this.getSelectionModel().addListSelectionListener(new SelectionListenerImpl());
		this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
	
	/*
	 * (非 Javadoc)
	 * @see jp.drarelor.treeeditor.plugin.ui.SearchResultListener#contentUpdated(jp.drarelor.treeeditor.plugin.ui.SearchResult)
	 */
	@Override
	public void contentUpdated(SearchResult source) {
		TableModel model = this.getModel();
		
		try {
			// Each row's getImage may read and decode an image; an exception ends the loop and
			// shows a dialog, leaving the remaining rows at their previous heights.
			for (int i = 0; i < model.getRowCount(); i++) {
				// Column 1 holds the item or category; any other value, like the Integer cells the
				// renderer handles, keeps the default height.
				Object value = model.getValueAt(i, 1);
				
				int height = DEFAULT_ROW_HEIGHT;
				
				if (value instanceof SearchItem) {
					SearchItem item = (SearchItem) value;
					if (item.getImage(this, null) != null) {
						height = IMAGE_ROW_HEIGHT;
					}
				} else if (value instanceof SearchCategory) {
					SearchCategory category = (SearchCategory) value;
					if (category.getImage(this, null) != null) {
						height = IMAGE_ROW_HEIGHT;
					}
				}
				
				// Heights are set per row so image rows and text rows can differ in one table.
				this.setRowHeight(i, height);
			}
		} catch (IOException e) {
			(new ExceptionDialog(e)).show();
		} catch (InterruptedException e) {
			(new ExceptionDialog(e)).show();
		}
	}

	/**
	 * 指定行のノードを展開してフォーカスする。
	 * 
	 * @param rowIndex 行番号
	 */
	private void selectItem(int rowIndex) {
		if (rowIndex < 0) {
			return;
		}
		
		TableModel model = this.getModel();
		Object nodeObj = model.getValueAt(rowIndex, 1);
		// Only items lead to a node; category rows are left alone apart from the scrolling done by
		// the listener.
		if (!(nodeObj instanceof SearchItem)) {
			// カテゴリの場合は選択しない。
			return;
		}
		SearchItem item = (SearchItem) nodeObj;
		
		TreeNode node = item.getTreeNode();
		
		// 表示する
		this.expandNode(node);
		// The node is expanded before asking for its panel; a node that still has no panel is not
		// focused.
		ITreeNodePanel nodePanel = this.editorPanel.getPanel(node);
		if (nodePanel == null) {
			// パネルの無いノードは選択しない
			return;
		}
		
		this.editorPanel.setFocusedNode(node, true);
	}

	/**
	 * ルートまでの祖先を含めてノードを展開する。
	 * 
	 * @param node ノード
	 */
	private void expandNode(TreeNode node) {
		// Reaching null means the parent chain ended without isRoot becoming true, which is
		// reported as an error.
		if (node == null) {
			throw new IllegalArgumentException();
		}
		
		// The root itself is never expanded; for root > A > B, expandNode(B) calls expandNode(A),
		// which calls expandNode(root) and returns, then A and finally B are expanded, top down.
		if (TreeNodeUtil.isRoot(this.editorPanel.getModel(), node)) {
			return;
		}
		
		this.expandNode(node.getParent());
		node.setExpand(true);
	}

	/**
	 * <p>
	 * 選択時のリスナ。
	 * </p>
	 */
	private class SelectionListenerImpl implements ListSelectionListener {

		/**
		 * インスタンス生成。
		 */
		public SelectionListenerImpl() {
			super();
		}

		/*
		 * (非 Javadoc)
		 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
		 */
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// getSelectedRow gives -1 when the selection is cleared, and nothing is done then.
			int rowIndex = SearchTable.this.getSelectedRow();
			if (rowIndex < 0) {
				return;
			}
			
			SearchTable.this.selectItem(rowIndex);
			
			// The row is scrolled into view whether or not selectItem focused a node, so category
			// rows scroll too.
			Rectangle rc = SearchTable.this.getCellRect(rowIndex, 0, true);
			SearchTable.this.scrollRectToVisible(rc);
		}
		
	}

}
