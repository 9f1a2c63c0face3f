/*
 * Builds a small tree whose picture node holds a PNG, lists search hits in a SearchResultPanel
 * inside a real JFrame on the Swing thread, and reads the table's rows, cells and painted pixels.
 * It then steps through the hits with select, next and previous and checks which node the editor
 * panel was told to focus. Two further tests cover how ImageRendererComponent shrinks a size and
 * how DefaultSearchItem caches scaled images and reports line numbers.
 */
package jp.drarelor.treeeditor.plugin.ui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import jp.drarelor.treeeditor.MemoryDataStore;
import jp.drarelor.treeeditor.ITreeEditorPanel;
import jp.drarelor.treeeditor.ITreeNodePanel;
import jp.drarelor.treeeditor.TreeEditorModel;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.image.ImageContent;

public class SearchResultPanelTest {

	/** The caller's editor panel: nodes in "hidden" have no node panel. */
	static class Panel implements ITreeEditorPanel {
		final TreeEditorModel model;
		final List<TreeNode> hidden = new ArrayList<TreeNode>();
		TreeNode focused;
		Panel(TreeEditorModel model) { this.model = model; }
		public TreeEditorModel getModel() { return model; }
		/**
		 * A node in hidden gets null, which is how the last test makes getNumber return 0; other
		 * nodes get a panel whose line is the model's line number.
		 */
		public ITreeNodePanel getPanel(final TreeNode node) {
			if (hidden.contains(node)) return null;
			return new ITreeNodePanel() {
				public int getLine() { return model.getLineNumber(node); }
				public boolean isTextEditable() { return true; }
				public void setPanelEditable(boolean editable) { }
			};
		}
		public void setFocusedNode(TreeNode node, boolean scroll) { focused = node; }
		public String getLineNumberForDisplay(int line) { return "L" + (line + 1); }
	}

	static class Category implements SearchCategory {
		public Image getImage(Component source, Dimension size) { return null; }
		/**
		 * The category becomes its own header row above the items, with an empty number column.
		 */
		public String getText() { return "画像のノード"; }
	}

	final MemoryDataStore store = new MemoryDataStore();
	final TreeNode root = new TreeNode("root");
	final TreeNode a = new TreeNode("alpha");
	final TreeNode pic = new TreeNode("picture");
	final TreeNode c = new TreeNode("gamma");
	final Panel panel;

	/** root, alpha, picture (under alpha, a red 300x200 image), gamma. */
	public SearchResultPanelTest() throws IOException {
		root.add(a);
		a.add(pic);
		root.add(c);
		BufferedImage red = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = red.getGraphics();
		g.setColor(java.awt.Color.red);
		g.fillRect(0, 0, 300, 200);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		pic.setContent(ImageContent.FACTORY.create(store, "red.png", new ByteArrayInputStream(png.toByteArray())));
		panel = new Panel(new TreeEditorModel(root, store));
	}

	/**
	 * Depth-first search of the component tree that returns the first component of the given type,
	 * or null if there is none.
	 */
	static <T> T find(Container parent, Class<T> type) {
		for (Component child : parent.getComponents()) {
			if (type.isInstance(child)) return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	static Component cell(SearchTable table, int row, int col) {
		// Builds the renderer for one cell and sizes it to the cell's rectangle without spacing,
		// so its size and painting match what the table shows.
		Component comp = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
		Rectangle rc = table.getCellRect(row, col, false);
		comp.setBounds(0, 0, rc.width, rc.height);
		return comp;
	}

	@Test
	public void panelShowsSelectsAndFollowsTheResult() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				SearchResult result = new SearchResult();
				result.addCategory(new Category());
				result.addItem(new DefaultSearchItem(panel, pic));
				result.addItem(new DefaultSearchItem(panel, a));
				SearchResultPanel view = new SearchResultPanel(panel, result);
				JFrame frame = new JFrame();
				frame.add(view);
				frame.setSize(600, 400);
				frame.setVisible(true);
				try {
					JLabel label = find(view, JLabel.class);
					SearchTable table = find(view, SearchTable.class);
					assertEquals("検索結果: 2 件", label.getText());
					// One category row plus two item rows; text rows are 16 pixels high and the
					// image row is 128.
					assertEquals(3, table.getRowCount());
					assertEquals(16, table.getRowHeight(0));
					assertEquals(128, table.getRowHeight(1));
					assertEquals(16, table.getRowHeight(2));
					assertEquals("", ((JLabel) cell(table, 0, 0)).getText());
					assertEquals("画像のノード", ((JLabel) cell(table, 0, 1)).getText());
					assertEquals("L3", ((JLabel) cell(table, 1, 0)).getText());
					assertEquals("L2", ((JLabel) cell(table, 2, 0)).getText());
					assertEquals("alpha", ((JLabel) cell(table, 2, 1)).getText());

					// The 300x200 picture is drawn 184x123 inside the 2px margin of the 127 pixel cell.
					Component image = cell(table, 1, 1);
					// The 128 pixel row yields a 127 pixel cell once the table's default 1 pixel
					// row margin is left out.
					assertEquals(127, image.getHeight());
					BufferedImage shot = new BufferedImage(image.getWidth(), 127, BufferedImage.TYPE_INT_RGB);
					image.paint(shot.getGraphics());
					assertEquals(0xff0000, shot.getRGB(100, 64) & 0xffffff);
					// Fitting 300x200 into 127-4 = 123 pixels of height gives 300*123/200 = 184.5,
					// so 184x123 drawn from (2,2); (185,124) is its last pixel, while x = 187 and
					// y = 125 lie outside it.
					assertEquals(0xff0000, shot.getRGB(185, 124) & 0xffffff);
					assertEquals(0xffffff, shot.getRGB(187, 64) & 0xffffff);
					assertEquals(0xffffff, shot.getRGB(100, 125) & 0xffffff);

					view.select(1);
					// Selecting the picture's row expands its ancestor alpha so it can be shown,
					// then focuses it.
					assertTrue(a.isExpand());
					assertSame(pic, panel.focused);
					view.next();
					assertSame(a, panel.focused);
					view.next();
					// Row 2 is the last row, so next leaves the selection there.
					assertEquals(2, table.getSelectedRow());
					panel.focused = null;
					view.select(0);
					assertEquals(0, table.getSelectedRow());
					// Row 0 is the category row: it can be selected but focuses no node.
					assertNull(panel.focused);
					view.previous();
					view.select(3);
					// previous from row 0 and select past the last row both leave the selection at
					// 0.
					assertEquals(0, table.getSelectedRow());

					result.addItem(new DefaultSearchItem(panel, c));
					assertEquals("検索結果: 3 件", label.getText());
					assertEquals(4, table.getRowCount());
					assertEquals("gamma", ((JLabel) cell(table, 3, 1)).getText());
					assertEquals("L4", ((JLabel) cell(table, 3, 0)).getText());
					assertEquals(128, table.getRowHeight(1));
				} finally {
					frame.dispose();
				}
			}
		});
	}

	@Test
	public void smallerDimensionKeepsTheRatioNeverEnlargesAndNeverGivesZero() {
		// The size shrinks by one factor to fit inside the bounds, e.g. 100x200 into 60x80 uses
		// min(0.6, 0.4) = 0.4 and gives 40x80.
		assertEquals(new Dimension(150, 100), ImageRendererComponent.getSmallerDimension(new Dimension(300, 200), 150, 150));
		assertEquals(new Dimension(40, 80), ImageRendererComponent.getSmallerDimension(new Dimension(100, 200), 60, 80));
		// A size that already fits is not enlarged.
		assertEquals(new Dimension(10, 20), ImageRendererComponent.getSmallerDimension(new Dimension(10, 20), 100, 100));
		// 1000x1 scaled by 0.1 would be 100x0.1, but a side never drops below 1; zero bounds give
		// 1x1.
		assertEquals(new Dimension(100, 1), ImageRendererComponent.getSmallerDimension(new Dimension(1000, 1), 100, 100));
		assertEquals(new Dimension(1, 1), ImageRendererComponent.getSmallerDimension(new Dimension(300, 200), 0, 0));
	}

	@Test
	public void itemCachesOneScaledImageASizeAndNumbersZeroWithoutPanel() throws Exception {
		DefaultSearchItem item = new DefaultSearchItem(panel, pic);
		JLabel source = new JLabel();
		Image full = item.getImage(source, null);
		assertEquals(300, full.getWidth(null));
		// A null size gives the full 300x200 image, and asking again returns the same object.
		assertSame(full, item.getImage(source, null));
		Image half = item.getImage(source, new Dimension(150, 150));
		assertEquals(150, half.getWidth(null));
		assertEquals(100, half.getHeight(null));
		// 150x120 also works out to 150x100, so the cached image for that size is returned rather
		// than a new one.
		assertSame(half, item.getImage(source, new Dimension(150, 120)));
		Image small = item.getImage(source, new Dimension(60, 60));
		assertNotSame(half, small);
		// 60x60 works out to 60x40, a different size, so a new image replaces the cached one.
		assertEquals(40, small.getHeight(null));
		// A node without an image gives null.
		assertNull(new DefaultSearchItem(panel, c).getImage(source, new Dimension(60, 60)));

		assertEquals(2, item.getNumber());
		panel.hidden.add(pic);
		// The number is the node's line while it has a panel, 2 for the picture, and 0 once the
		// editor panel gives none for it.
		assertEquals(0, item.getNumber());
	}
}
