/*
 * Drives each value-setting op through one OperationList and checks the node's state with a string
 * built by content, which also lists the names the shared MemoryDataStore holds. A name left over
 * from a replaced value would therefore show up in the expected strings. The last test counts
 * files in the temp folder to follow when each op's held bytes are released.
 */
package jp.drarelor.treeeditor.js.model;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.drarelor.tarp.desktop.op.Operation;
import jp.drarelor.tarp.desktop.op.OperationList;
import jp.drarelor.treeeditor.MemoryDataStore;
import jp.drarelor.treeeditor.FileManager;
import jp.drarelor.treeeditor.ITreeNodePanel;
import jp.drarelor.treeeditor.Metadata;
import jp.drarelor.treeeditor.RichContent;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.TreeNodeDataManager;
import jp.drarelor.treeeditor.attachment.AttachedContent;
import jp.drarelor.treeeditor.image.ImageContent;
import jp.drarelor.treeeditor.js.ToplevelObject;
import jp.drarelor.treeeditor.userdocument.UserDocument;

/**
 * Each value op sets, undoes and redoes through OperationList; and SetValueOp's disposal.
 */
public class SetValueOpsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Shared by all ops in a test; content reads its data map keys to show which names are held at
	 * each step.
	 */
	final MemoryDataStore store = new MemoryDataStore();
	/**
	 * Ops executed before doUndoRedo stay on this list, so a test can keep undoing past them.
	 */
	final OperationList list = new OperationList();

	static InputStream bytes(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			TreeNodeDataManager.copy(in, out);
		} finally {
			in.close();
		}
		return out.toString();
	}

	/** Runs op and checks the state before, after, after undo and after redo. */
	void doUndoRedo(Operation op, Callable<String> state, String before, String after) throws Exception {
		assertEquals(before, state.call());
		list.execute(op);
		assertEquals(after, state.call());
		list.undo();
		assertEquals(before, state.call());
		list.redo();
		assertEquals(after, state.call());
	}

	/** The node's content as "kind:name=bytes", with the store's names. */
	String content(TreeNode node) throws IOException {
		RichContent c = node.getContent();
		if (c instanceof ImageContent) {
			ImageContent image = (ImageContent) c;
			// After a replace the key set holds only the current name, e.g. "[b.png]" rather than
			// "[a.png, b.png]".
			return "image:" + image.getFilename() + "=" + read(image.getInputStream(store)) + " " + store.data.keySet();
		}
		if (c instanceof AttachedContent) {
			AttachedContent file = (AttachedContent) c;
			return "file:" + file.getFilename() + "=" + read(file.getContentInputStream(store)) + " " + store.data.keySet();
		}
		if (c instanceof UserDocument) return "html:" + ((UserDocument) c).getValue("content");
		// A node without content still prints the key set, so "none []" shows the store was
		// emptied too.
		return "none " + store.data.keySet();
	}

	@Test
	public void setTextThroughHtml() throws Exception {
		final TreeNode node = new TreeNode("t");
		// The node starts with no content, so the first SetTextOp creates an HTML document.
		list.execute(new SetTextOp(node, store, "<p>a</p>"));
		doUndoRedo(new SetTextOp(node, store, "<p>b</p>"), () -> content(node), "html:<p>a</p>", "html:<p>b</p>");
		list.undo();
		list.undo();
		// Two more undos remove the document altogether, back to no content and an empty store.
		assertEquals("none []", content(node));
	}

	@Test
	public void setMetadatas() throws Exception {
		final TreeNode node = new TreeNode();
		node.setMetadatas(new Metadata[] {new Metadata("old")});
		doUndoRedo(new SetMetadatasOp(node, new Metadata[] {new Metadata("new"), new Metadata("2")}),
				() -> {
					StringBuilder sb = new StringBuilder();
					for (Metadata m : node.getMetadatas()) sb.append(m.getText()).append(';');
					return sb.toString();
				}, "old;", "new;2;");
	}

	@Test
	public void setImageKeepsBytesAndNamesAndDisposesReplaced() throws Exception {
		FileManager files = new FileManager(temp.getRoot());
		final TreeNode node = new TreeNode();
		list.execute(new SetImageOp(node, files, store, "a.png", bytes("AAA")));
		doUndoRedo(new SetImageOp(node, files, store, "b.png", bytes("BB")), () -> content(node),
				"image:a.png=AAA [a.png]", "image:b.png=BB [b.png]");
		// The constructor without name and bytes clears the image; undo brings back b.png with its
		// bytes.
		doUndoRedo(new SetImageOp(node, files, store), () -> content(node), "image:b.png=BB [b.png]", "none []");
	}

	@Test
	public void setFileKeepsBytesAndNamesAndDisposesReplaced() throws Exception {
		FileManager files = new FileManager(temp.getRoot());
		final TreeNode node = new TreeNode();
		list.execute(new SetFileOp(node, files, store, "a.txt", 1000L, bytes("AAA")));
		doUndoRedo(new SetFileOp(node, files, store, "b.txt", 2000L, bytes("BB")), () -> content(node),
				"file:a.txt=AAA [a.txt]", "file:b.txt=BB [b.txt]");
		doUndoRedo(new SetFileOp(node, files, store), () -> content(node), "file:b.txt=BB [b.txt]", "none []");
	}

	@Test
	public void setPanelEditable() throws Exception {
		final boolean[] flag = {false};
		final ITreeNodePanel panel = new ITreeNodePanel() {
			public int getLine() { return 0; }
			public boolean isTextEditable() { return flag[0]; }
			public void setPanelEditable(boolean editable) { flag[0] = editable; }
		};
		// ToplevelObject maps a node to its panel, so the op reaches the panel only through this
		// owner; here every node maps to the same panel.
		ToplevelObject owner = node -> panel;
		doUndoRedo(new SetPanelEditableOp(owner, new TreeNode(), Boolean.TRUE), () -> String.valueOf(flag[0]),
				"false", "true");
	}

	/** The old value captured on do is released once undo has put it back; dispose releases the rest. */
	@Test
	public void replacedValuesAreDisposed() throws Exception {
		FileManager files = new FileManager(temp.getRoot());
		TreeNode node = new TreeNode();
		list.execute(new SetImageOp(node, files, store, "a.png", bytes("AAA")));
		Operation op = new SetImageOp(node, files, store, "b.png", bytes("BB"));
		// Two files: one from the op already on the list and one for the bytes of op, written when
		// op is built.
		assertEquals(2, temp.getRoot().list().length);
		list.execute(op);
		// Executing adds a third file for the old image it captured.
		assertEquals(3, temp.getRoot().list().length);
		list.undo();
		assertEquals(2, temp.getRoot().list().length);
		list.redo();
		assertEquals(3, temp.getRoot().list().length);
		op.dispose();
		// Disposing op drops the two files it held, leaving one.
		assertEquals(1, temp.getRoot().list().length);
	}
}
