/*
 * Checks how MultipleFontSelector splits a glyph view into consecutive pieces that each use a font
 * able to display their text, and how CSS2Color parses colour strings. A small font service stands
 * in for real font lookup, so which family the selector picks for each character is fully
 * predictable. The first test walks the pieces in order and asserts that they tile the view with
 * no gaps, then checks the ranged, dummy-free form and the valid caret positions. The second test
 * gives the selector its own text and range in place of the document's.
 */
package jp.drarelor.treeeditor.userdocument.richeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.List;

import javax.swing.text.GlyphView;
import javax.swing.text.html.HTMLDocument;

import org.junit.Test;

public class MultipleFontSelectorRulesTest {

	/** The base family shows ASCII only; "Monospaced" shows everything; no other family shows anything. */
	private static class AsciiService implements FontSelectionService {
		private final String base;

		AsciiService(String base) {
			this.base = base;
		}

		@Override
		public boolean canDisplay(String fontFamily, String text) {
			// The text form answers true only if every character passes the single-character
			// check, so an empty string gives true.
			for (char ch: text.toCharArray()) {
				if (!canDisplay(fontFamily, ch)) {
					return false;
				}
			}
			return true;
		}

		@Override
		public boolean canDisplay(String fontFamily, char ch) {
			// Any other family, and any non-ASCII character in the base family, gives false, which
			// forces such characters into "Monospaced".
			return fontFamily.equals("Monospaced") || (fontFamily.equals(this.base) && ch < 0x80);
		}
	}

	@Test
	public void tilesTheViewWithOneDisplayingFontPerPiece() throws Exception {
		HTMLDocument doc = new HTMLDocument();
		// The document text is six characters: offsets 0 and 1 are ASCII, 2 is the character the
		// test treats as a dummy, 3 and 4 are Japanese, and 5 is ASCII.
		doc.insertString(0, "ab\ufeff日本c", null);
		GlyphView view = new GlyphView(doc.getCharacterElement(0));
		String base = view.getFont().getName();
		AsciiService service = new AsciiService(base);
		MultipleFontSelector selector = new MultipleFontSelector(service, view);

		List<GlyphView> all = selector.getGlyphViews(new NullGlyphPainter(), MultipleFontSelector.ViewType.DEFAULT);
		int next = view.getStartOffset();
		StringBuilder fonts = new StringBuilder();
		for (GlyphView part: all) {
			// Each piece must begin exactly where the previous one ended, so the loop proves that
			// the pieces cover the view without gaps or overlaps.
			assertEquals(next, part.getStartOffset());
			next = part.getEndOffset();
			String text = doc.getText(part.getStartOffset(), next - part.getStartOffset());
			// The dummy character is exempt from the display check because no font needs to show
			// it.
			assertTrue(text.equals("\ufeff") || service.canDisplay(part.getFont().getName(), text));
			assertEquals(view.getFont().getSize(), part.getFont().getSize());
			fonts.append(text.equals("\ufeff") ? "dummy" : part.getFont().getName()).append(' ');
		}
		assertEquals(view.getEndOffset(), next);
		// The expected sequence is the base font for "ab", the dummy, Monospaced for the two
		// Japanese characters, and the base font for "c".
		assertEquals(base + " dummy Monospaced " + base + " ", fonts.toString());

		// NO_DUMMY drops the dummy character; the ranged form clips to [start, end)
		List<GlyphView> clipped = selector.getGlyphViews(new NullGlyphPainter(), MultipleFontSelector.ViewType.NO_DUMMY, 1, 4);
		// The range 1 to 4 keeps "b" at [1,2), drops the dummy at 2, and keeps the first Japanese
		// character at [3,4), which leaves two pieces.
		assertEquals(2, clipped.size());
		assertEquals(1, clipped.get(0).getStartOffset());
		assertEquals(2, clipped.get(0).getEndOffset());
		assertEquals(3, clipped.get(1).getStartOffset());
		assertEquals(4, clipped.get(1).getEndOffset());

		assertFalse(selector.isValidPosition(2));
		// Offset 2 sits on the dummy, so it is not a valid position and the nearest valid one is
		// the next offset, 3.
		assertEquals(3, selector.getValidPosition(2));
		assertTrue(selector.isValidPosition(3));
		assertEquals(3, selector.getValidPosition(3));
	}

	@Test
	public void givenTextChoosesFontsForThatText() throws Exception {
		HTMLDocument doc = new HTMLDocument();
		doc.insertString(0, "abc", null);
		GlyphView view = new GlyphView(doc.getCharacterElement(0));
		// Only the character at [1,2) of "x語" is considered, and only Monospaced can show it, so a
		// single Monospaced view results.
		MultipleFontSelector selector = new MultipleFontSelector(new AsciiService(view.getFont().getName()), view, "x語", 1, 2);
		List<GlyphView> views = selector.getGlyphViews(new NullGlyphPainter(), MultipleFontSelector.ViewType.NO_DUMMY);
		assertEquals(1, views.size());
		assertEquals("Monospaced", views.get(0).getFont().getName());
	}

	@Test
	public void parsesCss2Colors() {
		CSS2Color c = CSS2Color.getInstance();
		assertEquals(new Color(0x008080), c.parse("Teal"));
		// The three-digit form doubles each digit, so "#abc" becomes aabbcc.
		assertEquals(new Color(0xaabbcc), c.parse("#abc"));
		assertEquals(new Color(0x12a4Ef), c.parse("#12A4EF"));
		// Percentages scale to 255 (50% gives 128) and the negative component is clamped to 0.
		assertEquals(new Color(255, 128, 0), c.parse("rgb(100%, 50%, -5)"));
		assertNull(c.parse("auto"));
		// Five hex digits match neither the three-digit nor the six-digit form, so parsing fails.
		assertNull(c.parse("#12345"));
		assertNull(c.parse("rgb(1,2)"));
		assertNull(c.parse("rgb(a,b,c)"));
	}
}
