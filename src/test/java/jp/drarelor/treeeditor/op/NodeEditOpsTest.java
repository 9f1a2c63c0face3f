/*
 * Runs MoveDownNodeOp, RemoveNodeOp and CompositeOp through an OperationList on a small Panel
 * double and compares the tree with dump after each do, undo and redo. The assertSame checks show
 * that undo puts back the same node objects rather than copies. The static checks isMovable,
 * isRemovable and isEmpty and the focus handling of MultipleNodeOpContext are tested directly.
 */
package jp.drarelor.treeeditor.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import jp.drarelor.tarp.desktop.op.AbstractOperation;
import jp.drarelor.tarp.desktop.op.OperationList;
import jp.drarelor.treeeditor.DataStore;
import jp.drarelor.treeeditor.MemoryDataStore;
import jp.drarelor.treeeditor.ITreeEditorPanel;
import jp.drarelor.treeeditor.ITreeNodePanel;
import jp.drarelor.treeeditor.TreeEditorModel;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.image.ImageContent;
import jp.drarelor.treeeditor.userdocument.UserDocument;

/**
 * The editing operations, run through OperationList on a caller's panel.
 */
public class NodeEditOpsTest {

	/** The caller's panel: shows one model and remembers where focus was put. */
	static class Panel implements ITreeEditorPanel {
		final TreeEditorModel model;
		TreeNode focused;
		int focusCalls;

		Panel(TreeNode root) {
			// The tests here run with a null data store.
			model = new TreeEditorModel(root, null);
		}

		public TreeEditorModel getModel() { return model; }
		public ITreeNodePanel getPanel(TreeNode node) { return null; }
		public void setFocusedNode(TreeNode node, boolean scroll) {
			// Every focus request the ops make must ask for scrolling; one without it fails the
			// test.
			assertTrue(scroll);
			focused = node;
			focusCalls++;
		}
		public String getLineNumberForDisplay(int line) { return String.valueOf(line + 1); }
	}

	static TreeNode n(String text, TreeNode... children) {
		TreeNode node = new TreeNode(text);
		for (TreeNode c : children) node.add(c);
		return node;
	}

	/**
	 * Writes "text(children)" with commas so a whole tree shape is compared as one string.
	 */
	static String dump(TreeNode node) {
		StringBuilder sb = new StringBuilder(node.getText());
		if (node.getChildrenCount() > 0) {
			sb.append('(');
			for (int i = 0; i < node.getChildrenCount(); i++) {
				if (i > 0) sb.append(',');
				sb.append(dump(node.getChild(i)));
			}
			sb.append(')');
		}
		return sb.toString();
	}

	@Test
	public void moveDownLeafAndParentWithUndoRedo() {
		TreeNode a = n("A"), b1 = n("B1"), b = n("B", b1);
		TreeNode root = n("R", a, b, n("C"));
		Panel panel = new Panel(root);
		OperationList list = new OperationList();

		list.execute(new MoveDownNodeOp(panel, a));
		// A is a leaf: moving down puts it after B and it takes over B's child B1.
		assertEquals("R(B,A(B1),C)", dump(root));
		list.undo();
		assertEquals("R(A,B(B1),C)", dump(root));
		assertSame(a, root.getChild(0));
		assertSame(b1, b.getChild(0));
		list.redo();
		assertEquals("R(B,A(B1),C)", dump(root));

		TreeNode x = n("X"), c0 = n("C0", x), node = n("N", c0, n("C1"));
		root = n("R", node, n("D"));
		panel = new Panel(root);
		list.execute(new MoveDownNodeOp(panel, node));
		// N has children: it becomes the first child of its first child C0, followed by C0's old
		// child X and N's remaining child C1.
		assertEquals("R(C0(N,X,C1),D)", dump(root));
		assertSame(node, panel.focused);
		list.undo();
		assertEquals("R(N(C0(X),C1),D)", dump(root));
		assertSame(node, root.getChild(0));
		assertSame(c0, node.getChild(0));
		list.redo();
		assertEquals("R(C0(N,X,C1),D)", dump(root));

		TreeNode last = n("B1");
		TreeEditorModel model = new TreeEditorModel(root = n("R", a = n("A"), n("B", last)), null);
		// The root has no line to move to and B1 is the last line, so neither can move down; A
		// can.
		assertFalse(MoveDownNodeOp.isMovable(model, root));
		assertFalse(MoveDownNodeOp.isMovable(model, last));
		assertTrue(MoveDownNodeOp.isMovable(model, a));
	}

	@Test
	public void removeSeveralNodesWithUndoRedo() {
		TreeNode a1 = n("A1"), a = n("A", a1, n("A2")), b1 = n("B1"), b = n("B", b1);
		TreeNode root = n("R", a, b, n("C"));
		Panel panel = new Panel(root);
		OperationList list = new OperationList();

		// Any set that includes the root is refused.
		assertFalse(RemoveNodeOp.isRemovable(panel, new TreeNode[] {a, root}));
		list.execute(new RemoveNodeOp(panel, new TreeNode[] {a1, b}));
		assertEquals("R(A(A2),C)", dump(root));
		// After A1 and B are removed, focus is put on A; undo puts it on B, and redo puts it back
		// on A.
		assertSame(a, panel.focused);
		list.undo();
		assertEquals("R(A(A1,A2),B(B1),C)", dump(root));
		assertSame(a1, a.getChild(0));
		assertSame(b, root.getChild(1));
		assertSame(b1, b.getChild(0));
		assertSame(b, panel.focused);
		list.redo();
		assertEquals("R(A(A2),C)", dump(root));
		assertSame(a, panel.focused);
	}

	/** A removed node whose ancestor went first in the same op is put back under that ancestor. */
	@Test
	public void removeNodeTogetherWithItsDescendant() {
		TreeNode a1 = n("A1"), a = n("A", n("A0"), a1, n("A2"));
		TreeNode root = n("R", n("P"), a, n("C"));
		OperationList list = new OperationList();

		list.execute(new RemoveNodeOp(new Panel(root), new TreeNode[] {a, a1}));
		assertEquals("R(P,C)", dump(root));
		list.undo();
		assertEquals("R(P,A(A0,A1,A2),C)", dump(root));
		// A1 returns at index 1, between A0 and A2, not at the end of A's children.
		assertSame(a1, a.getChild(1));
		list.redo();
		assertEquals("R(P,C)", dump(root));
	}

	@Test
	public void isEmptyLooksAtTextHtmlAndOtherContent() throws Exception {
		// Empty text with no children is empty; one child makes the node not empty, even though
		// that child's text is empty too.
		assertTrue(RemoveNodeOp.isEmpty(n("")));
		assertFalse(RemoveNodeOp.isEmpty(n("x")));
		assertFalse(RemoveNodeOp.isEmpty(n("", n(""))));
		// HTML with only an empty paragraph counts as empty; an image holding a single byte does
		// not.
		assertTrue(RemoveNodeOp.isEmpty(withDocument("<p></p>")));
		assertFalse(RemoveNodeOp.isEmpty(withDocument("<p>abc</p>")));

		TreeNode image = n("");
		DataStore store = new MemoryDataStore();
		image.setContent(image.getRichContentFactory(ImageContent.class)
				.create(store, "a.png", new ByteArrayInputStream(new byte[] {1})));
		assertFalse(RemoveNodeOp.isEmpty(image));
	}

	static TreeNode withDocument(String html) throws Exception {
		TreeNode node = n("");
		node.setContent(node.getRichContentFactory(UserDocument.class).create(new MemoryDataStore(), html));
		return node;
	}

	@Test
	public void compositeRunsInOrderAndUndoesInReverse() {
		final List<String> log = new ArrayList<String>();
		CompositeOp composite = new CompositeOp("both");
		for (final String name : new String[] {"1", "2"}) {
			composite.addOperation(new AbstractOperation(name) {
				protected void executeDo() { log.add("do" + name); }
				protected void executeUndo() { log.add("undo" + name); }
			});
		}
		OperationList list = new OperationList();
		list.execute(composite);
		list.undo();
		list.redo();
		// Do runs the parts in added order, undo runs them last to first, and redo runs them in
		// order again.
		assertEquals("[do1, do2, undo2, undo1, do1, do2]", log.toString());
	}

	/** Focus goes to the caller's panel, scrolled; a missing node moves no focus. */
	@Test
	public void multipleNodeContextFocus() {
		TreeNode a = n("A"), root = n("R", a);
		Panel panel = new Panel(root);
		MultipleNodeOpContext context = new MultipleNodeOpContext(panel, new TreeNode[] {a});

		context.setFocusedNode(null);
		// A null node makes no call on the panel.
		assertEquals(0, panel.focusCalls);
		assertNull(panel.focused);
		context.setFocusedNode(a);
		assertSame(a, panel.focused);
		// getCurrent gives back the nodes the context was built with.
		assertSame(a, context.getCurrent()[0]);
	}
}
