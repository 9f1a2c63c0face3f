/*
 * Tests RemoveMetadataDefOp on the style of a model that holds one column definition named "テスト"
 * with width 30. Each test runs execute, undo, redo, undo and reset on an OperationList. It checks
 * that the definition count goes 1, 0, 1, 0, 1, that the restored definition keeps its name, width
 * and visibility, and that the undo, redo and repeat flags follow each step. testSimple1 passes
 * the root node to the op and testSimple2 passes null; the steps are otherwise the same. The
 * setMetadata calls after each step write to column 0 of the root and are never asserted on.
 */
package jp.drarelor.treeeditor.op;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;

import jp.drarelor.tarp.desktop.op.OperationList;
import jp.drarelor.treeeditor.DataStore;
import jp.drarelor.treeeditor.Metadata;
import jp.drarelor.treeeditor.MetadataDef;
import jp.drarelor.treeeditor.TreeEditorModel;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.attachment.win32.SHExtractImage;

import junit.framework.TestCase;

public class RemoveMetadataDefTest extends TestCase {

	public RemoveMetadataDefTest() {
		super();
	}

	public void testSimple1() {
		final OperationList opList = new OperationList();
		final TreeNode parent = new TreeNode();
		final TreeNode target = new TreeNode();
		parent.add(target);
		TestCase.assertEquals(parent.getChildrenCount(), 1);
		TestCase.assertEquals(target.getChildrenCount(), 0);

		// The model is built with parent as its root. The asserts below expect its style to start
		// with no metadata definitions and getRootNode() to return this same parent.
		final TreeEditorModel model = new TreeEditorModel(
				parent,
				new TestDataStore());

		TestCase.assertNotNull(model.getStyle());
		TestCase.assertEquals(model.getStyle().getMetadataDefs().length, 0);
		TestCase.assertSame(model.getRootNode(), parent);

		// Visibility is never set on the new definition, yet the asserts expect isVisible() to be
		// true, so a fresh MetadataDef is visible by default.
		final MetadataDef newMetadataDef = new MetadataDef();
		newMetadataDef.setName("テスト");
		newMetadataDef.setWidth(30);
		model.getStyle().addMetadataDef(
				newMetadataDef);
		TestCase.assertEquals(model.getStyle().getMetadataDefs().length, 1);
		MetadataDef curMetadataDef = model.getStyle().getMetadataDefs()[0];
		TestCase.assertEquals(curMetadataDef.getName(), "テスト");
		TestCase.assertEquals(curMetadataDef.getWidth(), 30);
		TestCase.assertTrue(curMetadataDef.isVisible());
		// Gives the root a value in column 0 before the column's definition is removed.
		parent.setMetadata(0, new Metadata("Hogehoge"));

		// Index 0 is the only definition in the style. The third argument is the root node whose
		// metadata belongs to that column.
		final RemoveMetadataDefOp op = new RemoveMetadataDefOp(
				model.getStyle(),
				0,
				parent);
		TestCase.assertEquals(op.canRepeat(), false);
		// This is the name the op reports, so it is checked here along with the fact that the op
		// cannot repeat.
		TestCase.assertEquals(op.getName(), "カラムの削除");
		opList.execute(op);
		// Execute must leave the style with no definitions at all.
		TestCase.assertEquals(model.getStyle().getMetadataDefs().length, 0);
		parent.setMetadata(0, new Metadata(""));

		TestCase.assertEquals(opList.canUndo(), true);
		TestCase.assertEquals(opList.canRedo(), false);
		TestCase.assertEquals(opList.canRepeat(), false);

		// Undo must put back a definition equal in name, width and visibility to the one removed,
		// not just restore the count.
		opList.undo();
		TestCase.assertEquals(model.getStyle().getMetadataDefs().length, 1);
		curMetadataDef = model.getStyle().getMetadataDefs()[0];
		TestCase.assertEquals(curMetadataDef.getName(), "テスト");
		TestCase.assertEquals(curMetadataDef.getWidth(), 30);
		TestCase.assertTrue(curMetadataDef.isVisible());
		parent.setMetadata(0, new Metadata("Hogehoge"));

		TestCase.assertEquals(opList.canUndo(), false);
		TestCase.assertEquals(opList.canRedo(), true);
		TestCase.assertEquals(opList.canRepeat(), false);

		// Redo removes the definition again, and the flags move back to the undo side.
		opList.redo();
		TestCase.assertEquals(model.getStyle().getMetadataDefs().length, 0);
		parent.setMetadata(0, new Metadata(""));

		TestCase.assertEquals(opList.canUndo(), true);
		TestCase.assertEquals(opList.canRedo(), false);
		TestCase.assertEquals(opList.canRepeat(), false);

		// A second undo checks that restoring still works after a redo has run.
		opList.undo();
		TestCase.assertEquals(model.getStyle().getMetadataDefs().length, 1);
		curMetadataDef = model.getStyle().getMetadataDefs()[0];
		TestCase.assertEquals(curMetadataDef.getName(), "テスト");
		TestCase.assertEquals(curMetadataDef.getWidth(), 30);
		TestCase.assertTrue(curMetadataDef.isVisible());
		parent.setMetadata(0, new Metadata("Hogehoge"));

		TestCase.assertEquals(opList.canUndo(), false);
		TestCase.assertEquals(opList.canRedo(), true);
		TestCase.assertEquals(opList.canRepeat(), false);

		// reset(true) is expected to clear the redo entry left by the last undo, so neither undo
		// nor redo is possible.
		opList.reset(true);
		TestCase.assertEquals(opList.canUndo(), false);
		TestCase.assertEquals(opList.canRedo(), false);
		TestCase.assertEquals(opList.canRepeat(), false);
	}

	public void testSimple2() {
		final OperationList opList = new OperationList();
		final TreeNode parent = new TreeNode();
		final TreeNode target = new TreeNode();
		parent.add(target);
		TestCase.assertEquals(parent.getChildrenCount(), 1);
		TestCase.assertEquals(target.getChildrenCount(), 0);

		final TreeEditorModel model = new TreeEditorModel(
				parent,
				new TestDataStore());

		TestCase.assertNotNull(model.getStyle());
		TestCase.assertEquals(model.getStyle().getMetadataDefs().length, 0);
		TestCase.assertSame(model.getRootNode(), parent);

		final MetadataDef newMetadataDef = new MetadataDef();
		newMetadataDef.setName("テスト");
		newMetadataDef.setWidth(30);
		model.getStyle().addMetadataDef(
				newMetadataDef);
		TestCase.assertEquals(model.getStyle().getMetadataDefs().length, 1);
		MetadataDef curMetadataDef = model.getStyle().getMetadataDefs()[0];
		TestCase.assertEquals(curMetadataDef.getName(), "テスト");
		TestCase.assertEquals(curMetadataDef.getWidth(), 30);
		TestCase.assertTrue(curMetadataDef.isVisible());
		parent.setMetadata(0, new Metadata("Hogehoge"));

		// Passing null instead of a node is accepted: construction, execute, undo and redo all run
		// without throwing.
		final RemoveMetadataDefOp op = new RemoveMetadataDefOp(
				model.getStyle(),
				0,
				null);
		TestCase.assertEquals(op.canRepeat(), false);
		TestCase.assertEquals(op.getName(), "カラムの削除");
		opList.execute(op);
		TestCase.assertEquals(model.getStyle().getMetadataDefs().length, 0);
		// Unlike testSimple1, the value written after each step here is always "Hogehoge".
		parent.setMetadata(0, new Metadata("Hogehoge"));

		TestCase.assertEquals(opList.canUndo(), true);
		TestCase.assertEquals(opList.canRedo(), false);
		TestCase.assertEquals(opList.canRepeat(), false);

		opList.undo();
		TestCase.assertEquals(model.getStyle().getMetadataDefs().length, 1);
		curMetadataDef = model.getStyle().getMetadataDefs()[0];
		TestCase.assertEquals(curMetadataDef.getName(), "テスト");
		TestCase.assertEquals(curMetadataDef.getWidth(), 30);
		TestCase.assertTrue(curMetadataDef.isVisible());
		parent.setMetadata(0, new Metadata("Hogehoge"));

		TestCase.assertEquals(opList.canUndo(), false);
		TestCase.assertEquals(opList.canRedo(), true);
		TestCase.assertEquals(opList.canRepeat(), false);

		opList.redo();
		TestCase.assertEquals(model.getStyle().getMetadataDefs().length, 0);
		parent.setMetadata(0, new Metadata("Hogehoge"));

		TestCase.assertEquals(opList.canUndo(), true);
		TestCase.assertEquals(opList.canRedo(), false);
		TestCase.assertEquals(opList.canRepeat(), false);

		opList.undo();
		TestCase.assertEquals(model.getStyle().getMetadataDefs().length, 1);
		curMetadataDef = model.getStyle().getMetadataDefs()[0];
		TestCase.assertEquals(curMetadataDef.getName(), "テスト");
		TestCase.assertEquals(curMetadataDef.getWidth(), 30);
		TestCase.assertTrue(curMetadataDef.isVisible());
		parent.setMetadata(0, new Metadata("Hogehoge"));

		TestCase.assertEquals(opList.canUndo(), false);
		TestCase.assertEquals(opList.canRedo(), true);
		TestCase.assertEquals(opList.canRepeat(), false);

		opList.reset(true);
		TestCase.assertEquals(opList.canUndo(), false);
		TestCase.assertEquals(opList.canRedo(), false);
		TestCase.assertEquals(opList.canRepeat(), false);
	}

	/**
	 * The same DataStore with no storage as in the other tests: only createThumbnail does work,
	 * and load and save return null.
	 */
	private class TestDataStore implements DataStore {

		public InputStream createThumbnail(String filename, InputStream in,
				Dimension size) throws IOException {
			return SHExtractImage.createThumbnail(filename, in, size);
		}

		public void dispose() {
		}

		public InputStream load(String filename) throws IOException {
			return null;
		}

		public void remove(String filename) {
		}

		public String save(String defaultName, InputStream in)
				throws IOException {
			return null;
		}

	}
}
