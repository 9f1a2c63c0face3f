package jp.drarelor.treeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TreeNodeUtilMoveTest {
	/** Writes the tree as "text[children]" so a whole shape is compared at once. */
	private static String shape(TreeNode node) {
		StringBuilder sb = new StringBuilder(node.getText());
		if (node.getChildrenCount() > 0) {
			sb.append('[');
			for (int i = 0; i < node.getChildrenCount(); i++) {
				if (i > 0) sb.append(',');
				sb.append(shape(node.getChild(i)));
				assertSame(node, node.getChild(i).getParent());
			}
			sb.append(']');
		}
		return sb.toString();
	}

	private static TreeNode node(String text, TreeNode... children) {
		TreeNode n = new TreeNode(text);
		for (TreeNode c : children) n.add(c);
		return n;
	}

	@Test
	public void prevAndNextLineNodesCrossSubtreeEndsWithoutChangingTheTree() {
		TreeNode a2a = node("A2a"), b = node("B", node("B1")), c = node("C");
		TreeNode a = node("A", node("A1"), node("A2", a2a));
		TreeNode root = node("root", a, b, c);
		TreeEditorModel model = new TreeEditorModel(root, new MemoryDataStore());
		assertSame(b, TreeNodeUtil.moveNextLineNode(model, a2a));
		assertSame(a2a, TreeNodeUtil.movePrevLineNode(model, b));
		assertSame(root, TreeNodeUtil.movePrevLineNode(model, a));
		assertNull(TreeNodeUtil.movePrevLineNode(model, root));
		assertNull(TreeNodeUtil.moveNextLineNode(model, c));
		assertEquals("root[A[A1,A2[A2a]],B[B1],C]", shape(root));
	}

	@Test
	public void leafMovesDownOneLine() {
		// The next line is a sibling with children: the leaf goes after it and takes its children.
		TreeNode x = node("X");
		TreeNode root = node("root", x, node("B", node("B1")));
		TreeEditorModel model = new TreeEditorModel(root, new MemoryDataStore());
		TreeNodeUtil.moveDown(model, x);
		assertEquals("root[B,X[B1]]", shape(root));
		assertEquals(2, model.getLineNumber(x));

		// The next line is the sibling of an ancestor: the leaf becomes its first child.
		TreeNode a1 = node("A1");
		root = node("root", node("A", a1), node("B", node("B1")));
		model = new TreeEditorModel(root, new MemoryDataStore());
		TreeNodeUtil.moveDown(model, a1);
		assertEquals("root[A,B[A1,B1]]", shape(root));
		assertEquals(3, model.getLineNumber(a1));
	}

	@Test
	public void nodeWithChildrenGoesUnderItsFirstChild() {
		TreeNode n = node("N", node("C0", node("c")), node("C1"), node("C2"));
		TreeNode root = node("root", node("before"), n, node("after"));
		TreeNodeUtil.moveDown(new TreeEditorModel(root, new MemoryDataStore()), n);
		assertEquals("root[before,C0[N,c,C1,C2],after]", shape(root));
	}

	@Test
	public void removeNodeDetachesSubtreeAndAddMovesAnAttachedNode() {
		TreeNode a = node("A", node("A1"));
		TreeNode b = node("B");
		TreeNode root = node("root", a, b);
		TreeNodeUtil.removeNode(a);
		assertNull(a.getParent());
		assertEquals("root[B]", shape(root));
		assertEquals("A[A1]", shape(a));
		assertEquals(-1, root.indexOf(a));
		// Re-adding a node that is a child elsewhere moves it instead of linking it twice.
		root.add(0, a);
		a.add(b);
		assertEquals("root[A[A1,B]]", shape(root));
	}
}
