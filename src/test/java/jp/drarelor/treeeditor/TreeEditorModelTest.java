/*
 * Checks TreeEditorModel's line numbering, node creation from a DocumentStyle, path changes and
 * selection-model notifications on a small fixed tree. tree() returns its nodes in pre-order, so
 * an array index is also the expected line number.
 */
package jp.drarelor.treeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import jp.drarelor.treeeditor.config.DocumentStyle;
import jp.drarelor.treeeditor.io.DependsModelPath;
import jp.drarelor.treeeditor.io.ModelPath;

public class TreeEditorModelTest {
	/** A content that depends on the document's path and records which nodes it was told about. */
	static class PathContent implements RichContent, DependsModelPath {
		/**
		 * One list shared by several contents records the order in which the model reaches them.
		 */
		final List<TreeNode> told;

		PathContent(List<TreeNode> told) {
			this.told = told;
		}

		@Override
		public void changePath(TreeEditorContext context, TreeEditorModel model, ModelPath path, TreeNode node) {
			told.add(node);
		}

		@Override
		public void dispose(DataStore ds) {
		}

		@Override
		public RichContent copy(DataStore src, DataStore dst) {
			// Returns itself; these tests never copy contents.
			return this;
		}
	}

	/** root [A [A1, A2], B] */
	private static TreeNode[] tree() {
		// Line numbers: root 0, A 1, A1 2, A2 3, B 4.
		TreeNode root = new TreeNode("root"), a = new TreeNode("A"), a1 = new TreeNode("A1");
		TreeNode a2 = new TreeNode("A2"), b = new TreeNode("B");
		root.add(a);
		a.add(a1);
		a.add(a2);
		root.add(b);
		return new TreeNode[] {root, a, a1, a2, b};
	}

	@Test
	public void lineNumberAndFindNodeAgreeInPreOrder() {
		TreeNode[] nodes = tree();
		TreeEditorModel model = new TreeEditorModel(nodes[0], new MemoryDataStore());
		for (int line = 0; line < nodes.length; line++) {
			assertSame(nodes[line], model.findNode(line));
			assertEquals(line, model.getLineNumber(nodes[line]));
		}
		// A node outside the tree has line -1, and lookups past either end of the range return
		// null.
		assertEquals(-1, model.getLineNumber(new TreeNode("elsewhere")));
		assertNull(model.findNode(nodes.length));
		assertNull(model.findNode(-1));
	}

	@Test
	public void createNewNodeCopiesDefaultStyleUnselected() {
		DocumentStyle style = DocumentStyle.getDefault();
		TreeNode styleNode = new TreeNode("style");
		styleNode.setNodeType("memo");
		styleNode.setSelected(true);
		// The style node is typed and selected, so the new node shows that the type is copied
		// while the selection is not.
		style.setDefaultStyle(styleNode);
		TreeEditorModel model = new TreeEditorModel(new TreeNode("root"), style, new MemoryDataStore());
		TreeNode node = model.createNewNode();
		assertNotSame(styleNode, node);
		assertEquals("memo", node.getNodeType());
		assertFalse(node.isSelected());
		assertEquals("", node.getText());
		assertNull(node.getParent());
	}

	@Test
	public void changePathReachesDependsModelPathContentsInPreOrder() throws Exception {
		TreeNode[] nodes = tree();
		List<TreeNode> told = new ArrayList<TreeNode>();
		nodes[0].setContent(new PathContent(told));
		nodes[2].setContent(new PathContent(told));
		nodes[4].setContent(new PathContent(told));
		TreeEditorModel model = new TreeEditorModel(nodes[0], new MemoryDataStore());
		ModelPath path = new ModelPath();
		model.changePath(new TreeEditorContext(), path);
		assertEquals(Arrays.asList(nodes[0], nodes[2], nodes[4]), told);
		// The model must keep the same path object it was given.
		assertSame(path, model.getCurrentFilePath());
	}

	@Test
	public void setSelectionModelTellsListenersOnlyOfAChange() {
		TreeEditorModel model = new TreeEditorModel(new TreeNode(), new MemoryDataStore());
		final List<SelectionModel> heard = new ArrayList<SelectionModel>();
		model.addTreeEditorModelListener(new TreeEditorModelListener() {
			@Override
			public void selectionModelChanged(TreeEditorModel source, SelectionModel m) {
				heard.add(m);
			}
		});
		SelectionModel selection = new SelectionModel();
		// Setting the same instance twice and null twice must yield exactly two events, one for
		// the selection and one for null.
		model.setSelectionModel(selection);
		model.setSelectionModel(selection);
		model.setSelectionModel(null);
		model.setSelectionModel(null);
		assertEquals(Arrays.asList(selection, null), heard);
		assertNull(model.getSelectionModel());
	}
}
