/*
 * Renders each search table cell, reusing this one label for text cells and choosing by the
 * value's type. An item or category with no image shows its text; one with an image gets a fresh
 * image component that fetches scaled pictures through it. An Integer shows the editor's display
 * form of a line number, or a blank spacer when negative. Unselected cells use black text on white
 * or gray, selected or focused ones white text on blue, and checked image errors are rethrown
 * unchecked since this method can declare none.
 */
package jp.drarelor.treeeditor.plugin.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import jp.drarelor.treeeditor.ITreeEditorPanel;

/**
 * <p>
 * 検索システムで用いられるレンダラ。
 * </p>
 */
public class SearchResultRenderer extends JLabel implements TableCellRenderer {

	/**
	 * UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * 背景色: アイテム
	 */
	private static final Color BACKGROUND_ITEM = Color.white;
	
	/**
	 * 背景色: カテゴリー
	 */
	private static final Color BACKGROUND_CATEGORY = Color.lightGray;
	
	/**
	 * エディタパネル
	 */
	private ITreeEditorPanel editorPanel = null;

	/**
	 * インスタンス生成。
	 * 
	 * @param editorPanel エディタパネル
	 */
	public SearchResultRenderer(ITreeEditorPanel editorPanel) {
		super();
		
		if (editorPanel == null) {
			throw new IllegalArgumentException();
		}
		this.editorPanel = editorPanel;
		
		// A JLabel is not opaque by default, so without this the background colors set below would
		// not be painted.
		this.setOpaque(true);
	}

	/*
	 * (非 Javadoc)
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		
		// Selection and focus count the same: either one switches to white text, matching the blue
		// backgrounds set in each branch below.
		if (!isSelected && !hasFocus) {
			this.setForeground(Color.black);
		} else {
			this.setForeground(Color.white);
		}
		
		try {
			// comp is assigned only in branches that fall through to setSelected. Every other branch
			// returns or throws first, so comp is never null there.
			ImageRendererComponent comp = null;
	 		if (value instanceof SearchItem) {
	 			SearchItem item = (SearchItem) value;
	 			
	 			// 画像イメージ
				Image image = item.getImage(table, null);
				if (image == null) {
					if (!isSelected && !hasFocus) {
						this.setBackground(BACKGROUND_ITEM);
					} else {
						this.setBackground(Color.blue);
					}
					this.setText(item.getText());
					return this;
				}
				
				// A new component is built on every call, holding the item so it can later ask for
				// a picture scaled to its own size.
				comp = new SearchItemImageComponent(item);
				
			} else if (value instanceof SearchCategory) {
				SearchCategory cate = (SearchCategory) value;
				// 画像イメージ
				Image image = cate.getImage(table, null);
				if (image == null) {
					if (!isSelected && !hasFocus) {
						this.setBackground(BACKGROUND_CATEGORY);
					} else {
						this.setBackground(Color.blue);
					}
					this.setText(cate.getText());
					return this;
				}
				
				comp = new SearchCategoryImageComponent(cate);
			} else if (value instanceof Integer) {
				// A negative number marks a spacer row, shown as an empty cell in the category
				// color; for example -1 gives a blank gray cell, while 0 or more goes to
				// getLineNumberForDisplay.
				int num = (Integer) value;
				if (num < 0) {
					// 間隔
					if (!isSelected && !hasFocus) {
						this.setBackground(BACKGROUND_CATEGORY);
					} else {
						this.setBackground(Color.blue);
					}
					this.setText("");
					return this;
				}
				
				// 番号
				if (!isSelected && !hasFocus) {
					this.setBackground(BACKGROUND_ITEM);
				} else {
					this.setBackground(Color.blue);
				}
				this.setText(this.editorPanel.getLineNumberForDisplay(num));
				return this;
			} else {
				// Any other value, null included since instanceof is false for null, is rejected.
				throw new IllegalArgumentException();
			}
			
			// Only image components reach here; the selection and focus state is passed to them
			// because they are drawn separately from this label.
			comp.setSelected(isSelected);
			comp.setHasFocus(hasFocus);
			
			return comp;
		} catch (InterruptedException e) {
			// Both checked exceptions are wrapped because the TableCellRenderer signature declares
			// none.
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	////////////////////////////////////////////////////////////
	/*                     インナークラス。                       */
	////////////////////////////////////////////////////////////

	/**
	 * <p>
	 * 画像イメージを描画する。
	 * </p>
	 */
	private class SearchItemImageComponent extends ImageRendererComponent {
		
		/**
		 * UID
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * アイテム
		 */
		private SearchItem object = null;
		
		/**
		 * インスタンス生成。
		 * 
		 * @param object アイテム
		 * 
		 * @throws IOException I/O例外が発生した場合。
		 * @throws InterruptedException スレッド例外が発生した場合。
		 */
		public SearchItemImageComponent(SearchItem object) 
				throws IOException, InterruptedException {
			super(false);
			
			if (object == null) {
				throw new IllegalArgumentException();
			}
			this.object = object;
			
			// The unscaled image is fetched with this component as the source and handed to init.
			Image image = object.getImage(this, null);
			this.init(image);
			
			// Same background as text-only item cells, so image rows and text rows match.
			this.setBackground(BACKGROUND_ITEM);
		}

		/*
		 * (非 Javadoc)
		 * @see jp.drarelor.treeeditor.plugin.ui.ImageRendererComponent#getImage(java.awt.Dimension)
		 */
		@Override
		protected Image getImage(Dimension size) throws IOException,
				InterruptedException {
			
			// Passes this component as the source, which DefaultSearchItem uses for its
			// MediaTracker while scaling.
			return this.object.getImage(this, size);
		}
		
	}
	
	/**
	 * <p>
	 * 画像イメージを描画する。
	 * </p>
	 */
	private class SearchCategoryImageComponent extends ImageRendererComponent {
		
		/**
		 * UID
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * カテゴリー
		 */
		private SearchCategory object = null;
		
		/**
		 * インスタンス生成。
		 * 
		 * @param object カテゴリー
		 * 
		 * @throws IOException I/O例外が発生した場合。
		 * @throws InterruptedException スレッド例外が発生した場合。
		 */
		public SearchCategoryImageComponent(SearchCategory object) 
				throws IOException, InterruptedException {
			super(false);
			
			if (object == null) {
				throw new IllegalArgumentException();
			}
			this.object = object;
			
			// As for items, the unscaled image is fetched once with this component as source and
			// passed to init.
			Image image = object.getImage(this, null);
			this.init(image);
			
			// Category background, matching the gray used for text-only category cells.
			this.setBackground(BACKGROUND_CATEGORY);
		}

		/*
		 * (非 Javadoc)
		 * @see jp.drarelor.treeeditor.plugin.ui.ImageRendererComponent#getImage(java.awt.Dimension)
		 */
		@Override
		protected Image getImage(Dimension size) throws IOException,
				InterruptedException {
			
			return this.object.getImage(this, size);
		}
		
	}
}
