/*
 * Exercises RichEditor end to end inside a visible frame. The first test covers plain-text
 * extraction, per-character font choice, the mapping between offsets and row/column caret
 * positions, and how scaling changes the preferred width. The second test checks that a CSS colour
 * attribute given in rgb() form is written back out as a lowercase hex colour.
 */
package jp.drarelor.treeeditor.userdocument.richeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

import org.junit.Test;

public class RichEditorShowTest {

	@Test
	public void showsLatinAndJapaneseScalesAndMapsCarets() throws Exception {
		// Swing components are created and shown on the event dispatch thread, and any checked
		// exception is rethrown unchecked so that a failure inside the lambda still fails the
		// test.
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			try {
				RichEditor editor = new RichEditor();
				editor.setText("<html><body><p style=\"font-family: DejaVu Sans\">Hello 日本語</p><p>テキスト</p></body></html>");
				frame.add(editor);
				frame.pack();
				frame.setVisible(true);
				RichEditorKit kit = (RichEditorKit) editor.getEditorKit();
				Document doc = editor.getDocument();
				assertEquals("Hello 日本語\nテキスト", kit.asPlainText(doc, 0, doc.getLength()));

				// each character gets a font that can display it (when any installed font can)
				String text = doc.getText(0, doc.getLength());
				for (int i = 0; i < text.length(); i++) {
					char ch = text.charAt(i);
					Element elem = ((StyledDocument) doc).getCharacterElement(i);
					Set<Font> fonts = RichEditorKit.getRelatedFonts(editor, Collections.singletonList(elem),
							String.valueOf(ch), elem.getAttributes());
					// Each query covers a single character and its element, so exactly one font is
					// expected.
					assertEquals(1, fonts.size());
					Font font = fonts.iterator().next();
					// Characters that no installed font can show are excused, so the test does not
					// depend on which fonts the machine has.
					assertTrue(ch + " in " + font, font.canDisplay(ch) || !anyFontCanDisplay(ch));
				}

				// line starts map to column 0 and back
				int second = text.indexOf('テ');
				// "Hello 日本語" takes offsets 0 to 8 and the newline is at 9, so the second line
				// starts at offset 10.
				RichEditorCaretPosition pos = kit.convertCaretPosition(doc, second);
				assertEquals(1, pos.getRows());
				assertEquals(0, pos.getCols());
				assertEquals(Integer.valueOf(second), kit.convertCaretPosition(doc, pos));
				pos = kit.convertCaretPosition(doc, second - 1);
				assertEquals(0, pos.getRows());
				// Offset 9 is the end of the first line, just after its nine characters.
				assertEquals(9, pos.getCols());
				// This maps back to offset 12, which is row 1 and column 2, so the constructor
				// takes the column first and the row second.
				assertEquals(Integer.valueOf(second + 2), kit.convertCaretPosition(doc, new RichEditorCaretPosition(2, 1)));
				// Row 3 lies beyond the document's two lines, so no offset exists and the result
				// is null.
				assertNull(kit.convertCaretPosition(doc, new RichEditorCaretPosition(0, 3)));

				int width = editor.getPreferredSize().width;
				assertTrue(kit.setScale(2.0));
				editor.updateUI();
				// The check uses 1.7 rather than 2 because parts of the width, such as insets, may
				// not scale.
				assertTrue(editor.getPreferredSize().width > width * 1.7);
				kit.setScale(1.0);
				editor.updateUI();
				assertEquals(width, editor.getPreferredSize().width);
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				frame.dispose();
			}
		});
	}

	/**
	 * Scans every installed font and stops at the first one that can display the character.
	 */
	private static boolean anyFontCanDisplay(char ch) {
		for (Font font: GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()) {
			if (font.canDisplay(ch)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void foregroundColorAttributeIsWrittenAsHex() throws Exception {
		RichEditor editor = new RichEditor();
		editor.setText("abc");
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		// The red component of 100% becomes 255 and the blue component of 300 is clamped to 255,
		// which yields #ff00ff.
		attrs.addAttribute(CSSForegroundColor.NAME, "Rgb(100%, 0, 300)");
		editor.getStyledDocument().setCharacterAttributes(1, 3, attrs, false);
		StringWriter out = new StringWriter();
		editor.getEditorKit().write(out, editor.getDocument(), 0, editor.getDocument().getLength());
		assertTrue(out.toString(), out.toString().contains("color: #ff00ff;"));
		// The rgb() spelling, with its unusual capitalisation, must not appear in the written
		// output.
		assertFalse(out.toString().contains("Rgb"));
	}
}
