/*
 * Tests check that a JSColumnHeader built over a DocumentStyle reads its text and editable flag
 * from the metadata definition at the given index, and that edits made through it are reverted by
 * an undo on the toplevel object it was given. Each scenario builds its own DummyToplevelObject,
 * so an undo only sees the edits of that scenario.
 */
package jp.drarelor.treeeditor.js;

import jp.drarelor.treeeditor.MetadataDef;
import jp.drarelor.treeeditor.config.DocumentStyle;
import jp.drarelor.treeeditor.js.model.JSColumnHeader;

import junit.framework.TestCase;

public class JSColumnHeaderTest extends TestCase {
    public void testCreate(){
        DummyToplevelObject tlObj = new DummyToplevelObject(); 
        MetadataDef mt1 = new MetadataDef();
        mt1.setName("abc");
        MetadataDef mt2 = new MetadataDef();
        mt2.setName("Col2");
        DocumentStyle style = new DocumentStyle();
        style.setMetadataDefs(new MetadataDef[] {mt1, mt2});
        // Index 0 selects mt1, so the expected text is "abc" rather than "Col2"; the second
        // definition is there to show the index picks the right entry.
        JSColumnHeader jsCol = new JSColumnHeader(tlObj, style, 0);
        assertEquals(jsCol.getText(), "abc");
        // mt1 never calls setTextEditable, so this asserts that a new MetadataDef starts out
        // editable.
        assertTrue(jsCol.isTextEditable());
    }
    
    public void testModify(){
        DummyToplevelObject tlObj = new DummyToplevelObject(); 
        MetadataDef mt1 = new MetadataDef();
        mt1.setName("abc");
        MetadataDef mt2 = new MetadataDef();
        mt2.setName("Col2");
        DocumentStyle style = new DocumentStyle();
        style.setMetadataDefs(new MetadataDef[] {mt1, mt2});
        JSColumnHeader jsCol = new JSColumnHeader(tlObj, style, 0); 
        assertEquals(jsCol.getText(), "abc");
        assertTrue(jsCol.isTextEditable());
        
        jsCol.setText("Test");
        assertEquals(jsCol.getText(), "Test");
        assertTrue(jsCol.isTextEditable());
        // One undo is expected to roll back the single setText above and restore "abc".
        tlObj.undo();    
        assertEquals(jsCol.getText(), "abc");
        assertTrue(jsCol.isTextEditable());
        
        // テキスト編集可と不可を逆にしてテスト
        DummyToplevelObject tlObj1 = new DummyToplevelObject();
        MetadataDef mt11 = new MetadataDef();
        mt11.setName("abc");
        // Editability starts false here so that the later setTextEditable(true) is a real change
        // that undo must revert.
        mt11.setTextEditable(false);
        MetadataDef mt21 = new MetadataDef();
        mt21.setName("Col2");
        DocumentStyle style1 = new DocumentStyle();
        style1.setMetadataDefs(new MetadataDef[] {mt11, mt21});
        JSColumnHeader jsCol1 = new JSColumnHeader(tlObj1, style1, 0);
        assertEquals(jsCol1.getText(), "abc");
        assertFalse(jsCol1.isTextEditable());
        
        jsCol1.setTextEditable(true);
        assertEquals(jsCol1.getText(), "abc");
        assertTrue(jsCol1.isTextEditable());
        // Undo must bring the flag back to false while the text stays "abc", so the flag change is
        // expected to be undone on its own.
        tlObj1.undo();    
        assertEquals(jsCol1.getText(), "abc");
        assertFalse(jsCol1.isTextEditable());
    }
}
