/*
 * Tests check that a JSTreeNode wrapping a child in a TreeEditorModel reports that node's text and
 * editability, that setTextEditable changes are undone through its DummyToplevelObject, and that
 * panel editability is false when nothing has set it. Each scenario builds its own root, two
 * children, data store and model.
 */
package jp.drarelor.treeeditor.js;

import jp.drarelor.treeeditor.DataStore;
import jp.drarelor.treeeditor.DummyDataStore;
import jp.drarelor.treeeditor.TreeEditorModel;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.js.model.JSTreeNode;

import junit.framework.TestCase;

/**
 * テキスト編集可／不可、パネル編集可／不可のテスト
 */

public class JSTreeNodeTest extends TestCase {

    public void testTextEditable() {
        DummyToplevelObject tlObj = new DummyToplevelObject(); 
        DataStore ds = new DummyDataStore();
        TreeNode rootNode = new TreeNode("ノード");
        TreeNode childNode1 = new TreeNode("子ノード1");
        rootNode.add(childNode1);
        TreeNode childNode2 = new TreeNode("子ノード2");
        // Only the second child is made non-editable, so the two wrappers check both answers
        // against one model.
        childNode2.setTextEditable(false);
        rootNode.add(childNode2);
        
        TreeEditorModel model = new TreeEditorModel(rootNode, ds);
        
        JSTreeNode jsChildNode1 = new JSTreeNode(tlObj, model, childNode1); 
        assertEquals(jsChildNode1.getText(), "子ノード1");
        assertTrue(jsChildNode1.isTextEditable());
        JSTreeNode jsChildNode2 = new JSTreeNode(tlObj, model, childNode2);
        assertEquals(jsChildNode2.getText(), "子ノード2");
        assertFalse(jsChildNode2.isTextEditable());
        
        // テキスト編集可と不可を逆にしてテスト
        DummyToplevelObject tlObj1 = new DummyToplevelObject();
        DataStore ds1 = new DummyDataStore();
        TreeNode rootNode1 = new TreeNode("ノード");
        TreeNode childNode11 = new TreeNode("子ノード1");
        rootNode1.add(childNode11);
        TreeNode childNode21 = new TreeNode("子ノード2");
        childNode21.setTextEditable(false);
        rootNode1.add(childNode21);
        
        TreeEditorModel model1 = new TreeEditorModel(rootNode1, ds1);
        
        JSTreeNode jsChildNode11 = new JSTreeNode(tlObj1, model1, childNode11); 
        assertEquals(jsChildNode11.getText(), "子ノード1");
        assertTrue(jsChildNode11.isTextEditable());
        // Both nodes are flipped through the same tlObj1 before a single undo call.
        jsChildNode11.setTextEditable(false);
        assertFalse(jsChildNode11.isTextEditable());
        JSTreeNode jsChildNode21 = new JSTreeNode(tlObj1, model1, childNode21);
        assertEquals(jsChildNode21.getText(), "子ノード2");
        assertFalse(jsChildNode21.isTextEditable());
        jsChildNode21.setTextEditable(true);
        assertTrue(jsChildNode21.isTextEditable());
        // After this one undo the test expects both nodes back at their starting values: the first
        // editable, the second not.
        tlObj1.undo();
        assertTrue(jsChildNode11.isTextEditable());
        assertFalse(jsChildNode21.isTextEditable());
    }
    
    public void testPanelEditable() {
        DummyToplevelObject tlObj = new DummyToplevelObject(); 
        DataStore ds = new DummyDataStore();
        TreeNode rootNode = new TreeNode("ノード");
        TreeNode childNode1 = new TreeNode("子ノード1");
        rootNode.add(childNode1);
        TreeNode childNode2 = new TreeNode("子ノード2");
        rootNode.add(childNode2);
        
        TreeEditorModel model = new TreeEditorModel(rootNode, ds);
        
        JSTreeNode jsChildNode1 = new JSTreeNode(tlObj, model, childNode1); 
        assertEquals(jsChildNode1.getText(), "子ノード1");
        // No panel editability is ever set in this test, so these assertions check the starting
        // value of a new node.
        assertFalse(jsChildNode1.isPanelEditable());
        JSTreeNode jsChildNode2 = new JSTreeNode(tlObj, model, childNode2);
        assertEquals(jsChildNode2.getText(), "子ノード2");
        assertFalse(jsChildNode2.isPanelEditable());
    }
}
