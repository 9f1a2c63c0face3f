/*
 * Runs CopyNodeOp through an OperationList. A three-level source tree is copied next to a
 * childless target under a parent. The test checks the copied structure after execute, its removal
 * after undo and its return after redo, and it checks how the undo, redo and repeat flags change
 * at each step. The panel comes from CreateNodeOpTest.createPanel(parent), and both data stores
 * are TestDataStore instances with no backing storage.
 */
package jp.drarelor.treeeditor.op;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;

import jp.drarelor.tarp.desktop.op.OperationList;
import jp.drarelor.tarp.desktop.ui.NullTaskStatus;
import jp.drarelor.treeeditor.ControlLabel;
import jp.drarelor.treeeditor.DataStore;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.attachment.win32.SHExtractImage;

import junit.framework.TestCase;

public class CopyNodeOpTest extends TestCase {

	public CopyNodeOpTest() {
		super();
	}

	public void testSimple() {
		// The list starts empty, so after the one execute below the op is the only entry that undo
		// and redo move between.
		final OperationList opList = new OperationList();
		final TreeNode parent = new TreeNode();
		final TreeNode target = new TreeNode();
		parent.add(target);
		TestCase.assertEquals(parent.getChildrenCount(), 1);
		TestCase.assertEquals(target.getChildrenCount(), 0);

		// The source tree is "sample" with children "child1" and "child2", and "child1" holds
		// "child1-1" and "child1-2". The asserts after execute and redo walk this exact shape in
		// the copy.
		final TreeNode original = new TreeNode("sample");
		original.add(new TreeNode("child1"));
		original.getChild(0).add(new TreeNode("child1-1"));
		original.getChild(0).add(new TreeNode("child1-2"));
		original.add(new TreeNode("child2"));

		// With ControlLabel.DOWN the copy lands after target. The asserts expect it at parent
		// index 1, while target stays at index 0 with no children of its own.
		final CopyNodeOp op1 = new CopyNodeOp(
				CreateNodeOpTest.createPanel(parent), target,
				new TestDataStore(), original,
				new TestDataStore(), ControlLabel.DOWN,
				new NullTaskStatus());
		// The op reports that it cannot repeat, so opList.canRepeat() is expected to stay false
		// through every step below.
		TestCase.assertEquals(op1.canRepeat(), false);
		opList.execute(op1);
		TestCase.assertEquals(parent.getChildrenCount(), 2);
		TestCase.assertEquals(target.getChildrenCount(), 0);
		TestCase.assertEquals(parent.getChild(1).getText(),
				"sample");
		TestCase.assertEquals(parent.getChild(1).getChildrenCount(), 2);
		TestCase.assertEquals(parent.getChild(1).getChild(0).getText(),
				"child1");
		TestCase.assertEquals(parent.getChild(1).getChild(0)
				.getChildrenCount(), 2);
		TestCase.assertEquals(parent.getChild(1).getChild(0)
				.getChild(0).getText(), "child1-1");
		TestCase.assertEquals(parent.getChild(1).getChild(0)
				.getChild(0).getChildrenCount(), 0);
		TestCase.assertEquals(parent.getChild(1).getChild(0)
				.getChild(1).getText(), "child1-2");
		TestCase.assertEquals(parent.getChild(1).getChild(0)
				.getChild(1).getChildrenCount(), 0);
		TestCase.assertEquals(parent.getChild(1).getChild(1)
				.getText(), "child2");
		TestCase.assertEquals(parent.getChild(1).getChild(1)
				.getChildrenCount(), 0);
		TestCase.assertEquals(opList.canUndo(), true);
		TestCase.assertEquals(opList.canRedo(), false);
		TestCase.assertEquals(opList.canRepeat(), false);

		// Undo takes away only the copy: parent is back to its single child, and the op moves from
		// the undo side to the redo side.
		opList.undo();
		TestCase.assertEquals(parent.getChildrenCount(), 1);
		TestCase.assertEquals(target.getChildrenCount(), 0);
		TestCase.assertEquals(opList.canUndo(), false);
		TestCase.assertEquals(opList.canRedo(), true);
		TestCase.assertEquals(opList.canRepeat(), false);

		// Redo has to rebuild the whole copied subtree, so the same deep checks made after execute
		// are repeated here.
		opList.redo();
		TestCase.assertEquals(parent.getChildrenCount(), 2);
		TestCase.assertEquals(target.getChildrenCount(), 0);
		TestCase.assertEquals(parent.getChild(1).getText(),
				"sample");
		TestCase.assertEquals(parent.getChild(1).getChildrenCount(), 2);
		TestCase.assertEquals(parent.getChild(1).getChild(0).getText(),
				"child1");
		TestCase.assertEquals(parent.getChild(1).getChild(0)
				.getChildrenCount(), 2);
		TestCase.assertEquals(parent.getChild(1).getChild(0)
				.getChild(0).getText(), "child1-1");
		TestCase.assertEquals(parent.getChild(1).getChild(0)
				.getChild(0).getChildrenCount(), 0);
		TestCase.assertEquals(parent.getChild(1).getChild(0)
				.getChild(1).getText(), "child1-2");
		TestCase.assertEquals(parent.getChild(1).getChild(0)
				.getChild(1).getChildrenCount(), 0);
		TestCase.assertEquals(parent.getChild(1).getChild(1)
				.getText(), "child2");
		TestCase.assertEquals(parent.getChild(1).getChild(1)
				.getChildrenCount(), 0);
		TestCase.assertEquals(opList.canUndo(), true);
		TestCase.assertEquals(opList.canRedo(), false);
		TestCase.assertEquals(opList.canRepeat(), false);

		opList.undo();
		TestCase.assertEquals(parent.getChildrenCount(), 1);
		TestCase.assertEquals(target.getChildrenCount(), 0);
		TestCase.assertEquals(opList.canUndo(), false);
		TestCase.assertEquals(opList.canRedo(), true);
		TestCase.assertEquals(opList.canRepeat(), false);

		// After the second undo the op sits on the redo side; reset(true) is expected to clear it
		// so that neither undo nor redo is possible.
		opList.reset(true);
		TestCase.assertEquals(opList.canUndo(), false);
		TestCase.assertEquals(opList.canRedo(), false);
		TestCase.assertEquals(opList.canRepeat(), false);
	}

	/**
	 * A DataStore with no storage: load and save return null, and dispose and remove do nothing.
	 * Only createThumbnail does work, by delegating to SHExtractImage.
	 */
	private class TestDataStore implements DataStore {

		public InputStream createThumbnail(String filename, InputStream in, Dimension size) throws IOException {
			return SHExtractImage.createThumbnail(filename, in, size);
		}

		public void dispose() {
		}

		public InputStream load(String filename) throws IOException {
			return null;
		}

		public void remove(String filename) {
		}

		public String save(String defaultName, InputStream in) throws IOException {
			return null;
		}
	}
}
