/*
 * Checks CombineNodeOp on a root with two children "1" and "2": only the first child is reported
 * combinable, and combining it leaves one child whose text is "12" and whose children are those of
 * "1" followed by those of "2". Each case runs the operation through an OperationList and walks
 * execute, undo, redo, undo and reset, checking the tree and the undo, redo and repeat flags after
 * every step. The three tests differ only in how many children the two nodes carry: none, one
 * under "1", and two under each.
 */
package jp.drarelor.treeeditor.op;

import jp.drarelor.tarp.desktop.op.OperationList;
import jp.drarelor.treeeditor.TreeEditorModel;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.io.NullDataStore;

import junit.framework.TestCase;

/**
 * nodeを結合する際の処理をテストします。
 *
 *
 */
public class CombineNodeOpTest extends TestCase {

	/**
	 * 最も単純な結合をテストします。<br>
	 * 対象ノードに子ノードがない場合
	 *
	 */
	public void testSimple01() {
		// A fresh OperationList per test keeps undo and redo history from leaking between cases.
		OperationList opList = new OperationList();

		TreeNode parent = new TreeNode("結合テスト");
		// The model wraps the same root the assertions inspect and is used only for the
		// isCombinable checks; the tree itself is built by hand with the add calls below.
		TreeEditorModel model = new TreeEditorModel(parent, new NullDataStore());

		TreeNode target1 = new TreeNode("1");
		parent.add(target1);

		TreeNode target2 = new TreeNode("2");
		parent.add(target2);

		// These checks fix the starting shape so the comparisons after each undo have a known
		// baseline.
		assertEquals(parent.getChildrenCount(), 2);
		assertEquals(parent.getText(), "結合テスト");
		assertEquals(target1.getChildrenCount(), 0);
		assertEquals(target1.getText(), "1");
		assertEquals(target2.getChildrenCount(), 0);
		assertEquals(target2.getText(), "2");

		// isCombinable is false for the root and for "2", the last child, and true only for "1",
		// whose combination absorbs "2" below.
		assertFalse(CombineNodeOp.isCombinable(model, parent));
		assertTrue(CombineNodeOp.isCombinable(model, target1));
		assertFalse(CombineNodeOp.isCombinable(model, target2));

		// createPanel comes from CreateNodeOpTest and is built on the root; the trailing 0 is
		// passed unchanged in all three tests.
		CombineNodeOp op1 = new CombineNodeOp(CreateNodeOpTest.createPanel(parent), target1, 0);
		// A combine is not repeatable, and the list's canRepeat stays false at every later step as
		// well.
		assertEquals(op1.canRepeat(), false);

		// Executing through opList rather than on op1 directly is what records the step, so
		// canUndo turns true.
		opList.execute(op1);

		// Results are read through parent.getChild(0) rather than target1, so the checks hold
		// whichever node object ends up in that slot; text "1" followed by "2" gives "12".
		assertEquals(parent.getChildrenCount(), 1);
		assertEquals(parent.getText(), "結合テスト");
		assertEquals(parent.getChild(0).getChildrenCount(), 0);
		assertEquals(parent.getChild(0).getText(), "12");

		assertEquals(opList.canUndo(), true);
		assertEquals(opList.canRedo(), false);
		assertEquals(opList.canRepeat(), false);

		// After undo the original target1 and target2 references are checked again, so undo must
		// restore those same node objects with their texts and child counts, not equal copies.
		opList.undo();

		assertEquals(parent.getChildrenCount(), 2);
		assertEquals(parent.getText(), "結合テスト");
		assertEquals(target1.getChildrenCount(), 0);
		assertEquals(target1.getText(), "1");
		assertEquals(target2.getChildrenCount(), 0);
		assertEquals(target2.getText(), "2");

		// With the only operation undone, nothing is left to undo and one step is redoable.
		assertEquals(opList.canUndo(), false);
		assertEquals(opList.canRedo(), true);
		assertEquals(opList.canRepeat(), false);

		// Redo must reproduce the same merged state as the first execute.
		opList.redo();

		assertEquals(parent.getChildrenCount(), 1);
		assertEquals(parent.getText(), "結合テスト");
		assertEquals(parent.getChild(0).getChildrenCount(), 0);
		assertEquals(parent.getChild(0).getText(), "12");

		assertEquals(opList.canUndo(), true);
		assertEquals(opList.canRedo(), false);
		assertEquals(opList.canRepeat(), false);

		// A second undo confirms that the state left by redo can itself be reversed.
		opList.undo();

		assertEquals(parent.getChildrenCount(), 2);
		assertEquals(parent.getText(), "結合テスト");
		assertEquals(target1.getChildrenCount(), 0);
		assertEquals(target1.getText(), "1");
		assertEquals(target2.getChildrenCount(), 0);
		assertEquals(target2.getText(), "2");

		assertEquals(opList.canUndo(), false);
		assertEquals(opList.canRedo(), true);
		assertEquals(opList.canRepeat(), false);

		// reset(true) discards the history, so afterwards neither undo nor redo is available.
		opList.reset(true);

		assertEquals(opList.canUndo(), false);
		assertEquals(opList.canRedo(), false);
		assertEquals(opList.canRepeat(), false);
	}

	/**
	 * 単純な結合をテストします。<br>
	 * 子ノードが一つしかない場合
	 *
	 */
	public void testSimple02() {
		OperationList opList = new OperationList();

		TreeNode parent = new TreeNode("結合テスト");
		TreeEditorModel model = new TreeEditorModel(parent, new NullDataStore());

		TreeNode target1 = new TreeNode("1");
		parent.add(target1);
		TreeNode target1_1 = new TreeNode("1-1");
		// "1-1" is the only grandchild; it must end up under the merged node unchanged.
		target1.add(target1_1);

		TreeNode target2 = new TreeNode("2");
		parent.add(target2);

		assertEquals(parent.getChildrenCount(), 2);
		assertEquals(parent.getText(), "結合テスト");
		assertEquals(target1.getChildrenCount(), 1);
		assertEquals(target1.getText(), "1");
		assertEquals(target1.getChild(0).getChildrenCount(), 0);
		assertEquals(target1.getChild(0).getText(), "1-1");
		assertEquals(target2.getChildrenCount(), 0);
		assertEquals(target2.getText(), "2");

		assertFalse(CombineNodeOp.isCombinable(model, parent));
		assertTrue(CombineNodeOp.isCombinable(model, target1));
		assertFalse(CombineNodeOp.isCombinable(model, target2));

		CombineNodeOp op1 = new CombineNodeOp(CreateNodeOpTest.createPanel(parent), target1, 0);
		assertEquals(op1.canRepeat(), false);

		opList.execute(op1);

		assertEquals(parent.getChildrenCount(), 1);
		assertEquals(parent.getText(), "結合テスト");
		// The merged node keeps exactly one child, "1-1", since "2" contributed none.
		assertEquals(parent.getChild(0).getChildrenCount(), 1);
		assertEquals(parent.getChild(0).getText(), "12");
		assertEquals(parent.getChild(0).getChild(0).getChildrenCount(), 0);
		assertEquals(parent.getChild(0).getChild(0).getText(), "1-1");

		assertEquals(opList.canUndo(), true);
		assertEquals(opList.canRedo(), false);
		assertEquals(opList.canRepeat(), false);

		opList.undo();

		// Undo must move "1-1" back under target1 itself, restoring its original parent.
		assertEquals(parent.getChildrenCount(), 2);
		assertEquals(parent.getText(), "結合テスト");
		assertEquals(target1.getChildrenCount(), 1);
		assertEquals(target1.getText(), "1");
		assertEquals(target1.getChild(0).getChildrenCount(), 0);
		assertEquals(target1.getChild(0).getText(), "1-1");
		assertEquals(target2.getChildrenCount(), 0);
		assertEquals(target2.getText(), "2");

		assertEquals(opList.canUndo(), false);
		assertEquals(opList.canRedo(), true);
		assertEquals(opList.canRepeat(), false);

		opList.redo();

		assertEquals(parent.getChildrenCount(), 1);
		assertEquals(parent.getText(), "結合テスト");
		assertEquals(parent.getChild(0).getChildrenCount(), 1);
		assertEquals(parent.getChild(0).getText(), "12");
		assertEquals(parent.getChild(0).getChild(0).getChildrenCount(), 0);
		assertEquals(parent.getChild(0).getChild(0).getText(), "1-1");

		assertEquals(opList.canUndo(), true);
		assertEquals(opList.canRedo(), false);
		assertEquals(opList.canRepeat(), false);

		opList.undo();

		assertEquals(parent.getChildrenCount(), 2);
		assertEquals(parent.getText(), "結合テスト");
		assertEquals(target1.getChildrenCount(), 1);
		assertEquals(target1.getText(), "1");
		assertEquals(target1.getChild(0).getChildrenCount(), 0);
		assertEquals(target1.getChild(0).getText(), "1-1");
		assertEquals(target2.getChildrenCount(), 0);
		assertEquals(target2.getText(), "2");

		assertEquals(opList.canUndo(), false);
		assertEquals(opList.canRedo(), true);
		assertEquals(opList.canRepeat(), false);

		// Same reset check as the first test; the history empties regardless of the nested
		// children.
		opList.reset(true);

		assertEquals(opList.canUndo(), false);
		assertEquals(opList.canRedo(), false);
		assertEquals(opList.canRepeat(), false);
	}

	/**
	 * 単純な結合をテストします。<br>
	 * 子ノードが複数ノードがある場合
	 *
	 */
	public void testSimple03() {
		OperationList opList = new OperationList();

		TreeNode parent = new TreeNode("結合テスト");
		TreeEditorModel model = new TreeEditorModel(parent, new NullDataStore());

		TreeNode target1 = new TreeNode("1");
		parent.add(target1);
		TreeNode target1_1 = new TreeNode("1-1");
		target1.add(target1_1);
		TreeNode target1_2 = new TreeNode("1-2");
		target1.add(target1_2);

		TreeNode target2 = new TreeNode("2");
		parent.add(target2);
		// Both nodes now have two children each, so the order in which children are merged becomes
		// observable.
		TreeNode target2_1 = new TreeNode("2-1");
		target2.add(target2_1);
		TreeNode target2_2 = new TreeNode("2-2");
		target2.add(target2_2);

		assertEquals(parent.getChildrenCount(), 2);
		assertEquals(parent.getText(), "結合テスト");
		assertEquals(target1.getChildrenCount(), 2);
		assertEquals(target1.getText(), "1");
		assertEquals(target1.getChild(0).getChildrenCount(), 0);
		assertEquals(target1.getChild(0).getText(), "1-1");
		assertEquals(target1.getChild(1).getChildrenCount(), 0);
		assertEquals(target1.getChild(1).getText(), "1-2");
		assertEquals(target2.getChildrenCount(), 2);
		assertEquals(target2.getText(), "2");
		assertEquals(target2.getChild(0).getChildrenCount(), 0);
		assertEquals(target2.getChild(0).getText(), "2-1");
		assertEquals(target2.getChild(1).getChildrenCount(), 0);
		assertEquals(target2.getChild(1).getText(), "2-2");

		assertFalse(CombineNodeOp.isCombinable(model, parent));
		assertTrue(CombineNodeOp.isCombinable(model, target1));
		assertFalse(CombineNodeOp.isCombinable(model, target2));

		CombineNodeOp op1 = new CombineNodeOp(CreateNodeOpTest.createPanel(parent), target1, 0);
		assertEquals(op1.canRepeat(), false);

		opList.execute(op1);

		assertEquals(parent.getChildrenCount(), 1);
		assertEquals(parent.getText(), "結合テスト");
		// Four children: indexes 0 and 1 hold "1-1" and "1-2" from the first node, 2 and 3 hold
		// "2-1" and "2-2" from the second, so the first node's children come before the absorbed
		// ones.
		assertEquals(parent.getChild(0).getChildrenCount(), 4);
		assertEquals(parent.getChild(0).getText(), "12");
		assertEquals(parent.getChild(0).getChild(0).getChildrenCount(), 0);
		assertEquals(parent.getChild(0).getChild(0).getText(), "1-1");
		assertEquals(parent.getChild(0).getChild(1).getChildrenCount(), 0);
		assertEquals(parent.getChild(0).getChild(1).getText(), "1-2");
		assertEquals(parent.getChild(0).getChild(2).getChildrenCount(), 0);
		assertEquals(parent.getChild(0).getChild(2).getText(), "2-1");
		assertEquals(parent.getChild(0).getChild(3).getChildrenCount(), 0);
		assertEquals(parent.getChild(0).getChild(3).getText(), "2-2");

		assertEquals(opList.canUndo(), true);
		assertEquals(opList.canRedo(), false);
		assertEquals(opList.canRepeat(), false);

		opList.undo();

		// Undo must split the four children back, two under each original node and in their
		// original order.
		assertEquals(parent.getChildrenCount(), 2);
		assertEquals(parent.getText(), "結合テスト");
		assertEquals(target1.getChildrenCount(), 2);
		assertEquals(target1.getText(), "1");
		assertEquals(target1.getChild(0).getChildrenCount(), 0);
		assertEquals(target1.getChild(0).getText(), "1-1");
		assertEquals(target1.getChild(1).getChildrenCount(), 0);
		assertEquals(target1.getChild(1).getText(), "1-2");
		assertEquals(target2.getChildrenCount(), 2);
		assertEquals(target2.getText(), "2");
		assertEquals(target2.getChild(0).getChildrenCount(), 0);
		assertEquals(target2.getChild(0).getText(), "2-1");
		assertEquals(target2.getChild(1).getChildrenCount(), 0);
		assertEquals(target2.getChild(1).getText(), "2-2");

		assertEquals(opList.canUndo(), false);
		assertEquals(opList.canRedo(), true);
		assertEquals(opList.canRepeat(), false);

		// Redo rebuilds the same four-child order, not a reversed or interleaved one.
		opList.redo();

		assertEquals(parent.getChildrenCount(), 1);
		assertEquals(parent.getText(), "結合テスト");
		assertEquals(parent.getChild(0).getChildrenCount(), 4);
		assertEquals(parent.getChild(0).getText(), "12");
		assertEquals(parent.getChild(0).getChild(0).getChildrenCount(), 0);
		assertEquals(parent.getChild(0).getChild(0).getText(), "1-1");
		assertEquals(parent.getChild(0).getChild(1).getChildrenCount(), 0);
		assertEquals(parent.getChild(0).getChild(1).getText(), "1-2");
		assertEquals(parent.getChild(0).getChild(2).getChildrenCount(), 0);
		assertEquals(parent.getChild(0).getChild(2).getText(), "2-1");
		assertEquals(parent.getChild(0).getChild(3).getChildrenCount(), 0);
		assertEquals(parent.getChild(0).getChild(3).getText(), "2-2");

		assertEquals(opList.canUndo(), true);
		assertEquals(opList.canRedo(), false);
		assertEquals(opList.canRepeat(), false);

		// Undoing again after redo must give the same two-and-two split as the first undo.
		opList.undo();

		assertEquals(parent.getChildrenCount(), 2);
		assertEquals(parent.getText(), "結合テスト");
		assertEquals(target1.getChildrenCount(), 2);
		assertEquals(target1.getText(), "1");
		assertEquals(target1.getChild(0).getChildrenCount(), 0);
		assertEquals(target1.getChild(0).getText(), "1-1");
		assertEquals(target1.getChild(1).getChildrenCount(), 0);
		assertEquals(target1.getChild(1).getText(), "1-2");
		assertEquals(target2.getChildrenCount(), 2);
		assertEquals(target2.getText(), "2");
		assertEquals(target2.getChild(0).getChildrenCount(), 0);
		assertEquals(target2.getChild(0).getText(), "2-1");
		assertEquals(target2.getChild(1).getChildrenCount(), 0);
		assertEquals(target2.getChild(1).getText(), "2-2");

		assertEquals(opList.canUndo(), false);
		assertEquals(opList.canRedo(), true);
		assertEquals(opList.canRepeat(), false);

		// After reset nothing can be undone or redone, whatever steps preceded it.
		opList.reset(true);

		assertEquals(opList.canUndo(), false);
		assertEquals(opList.canRedo(), false);
		assertEquals(opList.canRepeat(), false);
	}
}
