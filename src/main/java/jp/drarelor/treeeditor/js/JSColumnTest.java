/*
 * Tests check that a JSColumn over column 0 of a TreeNode reports the text and editable flag of
 * the Metadata stored there, and that setText and setTextEditable are undone through the
 * DummyToplevelObject passed in. Each JSColumn gets its own JSTreeNode, TreeEditorModel and
 * DummyDataStore, so the scenarios share no state and each undo only sees its own edits.
 */
package jp.drarelor.treeeditor.js;

import jp.drarelor.treeeditor.DummyDataStore;
import jp.drarelor.treeeditor.Metadata;
import jp.drarelor.treeeditor.TreeEditorModel;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.js.model.JSColumn;
import jp.drarelor.treeeditor.js.model.JSTreeNode;

import junit.framework.TestCase;

/**
 * テキスト編集可／不可、属性値操作のテスト
 */

public class JSColumnTest extends TestCase {
    public void testCreate(){
        DummyToplevelObject tlObj = new DummyToplevelObject(); 
        // Metadata("abc") supplies the column text directly through its constructor.
        Metadata mt = new Metadata("abc");
        TreeNode node = new TreeNode();
        node.setMetadata(0, mt);
        JSColumn jsCol = new JSColumn(
                tlObj, new JSTreeNode(tlObj, new TreeEditorModel(node, new DummyDataStore()), node),
                node, 0, new PropertySet());
        assertEquals(jsCol.getText(), "abc");
    }
    
    public void testModify(){
        DummyToplevelObject tlObj = new DummyToplevelObject(); 
        Metadata mt = new Metadata();
        TreeNode node = new TreeNode();
        node.setMetadata(0, mt);
        JSColumn jsCol = new JSColumn(
                tlObj, new JSTreeNode(tlObj, new TreeEditorModel(node, new DummyDataStore()), node),
                node, 0, new PropertySet()); 
        // A Metadata built with no argument is expected to read back as an empty string, not null.
        assertEquals(jsCol.getText(), "");
        // The metadata is changed and stored in slot 0 again after the column was built; the next
        // assertion expects the column to report the new text, so getText follows what the node
        // holds.
        mt.setText("Test");
        node.setMetadata(0, mt);
        assertEquals(jsCol.getText(), "Test");
        
        DummyToplevelObject tlObj1 = new DummyToplevelObject(); 
        Metadata mt1 = new Metadata();
        TreeNode node1 = new TreeNode();
        node1.setMetadata(0, mt1);
        JSColumn jsCol1 = new JSColumn(
                tlObj1, new JSTreeNode(tlObj1, new TreeEditorModel(node1, new DummyDataStore()), node1),
                node1, 0, new PropertySet()); 
        assertEquals(jsCol1.getText(), "");
        assertTrue(jsCol1.isTextEditable());
        
        jsCol1.setText("Test");
        assertEquals(jsCol1.getText(), "Test");
        assertTrue(jsCol1.isTextEditable());
        tlObj1.undo();    
        assertEquals(jsCol1.getText(), "");
        assertTrue(jsCol1.isTextEditable());
        
        // テキスト編集可／不可を逆にしたテスト
        DummyToplevelObject tlObj2 = new DummyToplevelObject(); 
        Metadata mt2 = new Metadata();
        // The test expects setText below to succeed even though this metadata is not editable, and
        // the flag to stay false through both the edit and its undo.
        mt2.setTextEditable(false);
        TreeNode node2 = new TreeNode();
        node2.setMetadata(0, mt2);
        JSColumn jsCol2 = new JSColumn(
                tlObj2, new JSTreeNode(tlObj2, new TreeEditorModel(node2, new DummyDataStore()), node2),
                node2, 0, new PropertySet()); 
        assertEquals(jsCol2.getText(), "");
        assertFalse(jsCol2.isTextEditable());
        
        jsCol2.setText("Test");
        assertEquals(jsCol2.getText(), "Test");
        assertFalse(jsCol2.isTextEditable());
        tlObj2.undo();    
        assertEquals(jsCol2.getText(), "");
        assertFalse(jsCol2.isTextEditable());
        
        // setTextEditableを使うテスト
        DummyToplevelObject tlObj3 = new DummyToplevelObject(); 
        Metadata mt3 = new Metadata("Test");
        TreeNode node3 = new TreeNode();
        node3.setMetadata(0, mt3);
        JSColumn jsCol3 = new JSColumn(
                tlObj3, new JSTreeNode(tlObj3, new TreeEditorModel(node3, new DummyDataStore()), node3),
                node3, 0, new PropertySet()); 
        assertEquals(jsCol3.getText(), "Test");
        assertTrue(jsCol3.isTextEditable());
        
        // This reverses the direction of the editable check: the flag starts true by default, is
        // set false, and one undo must bring true back with the text unchanged.
        jsCol3.setTextEditable(false);
        assertEquals(jsCol3.getText(), "Test");
        assertFalse(jsCol3.isTextEditable());
        tlObj3.undo();
        assertEquals(jsCol3.getText(), "Test");
        assertTrue(jsCol3.isTextEditable());
    }
}
