package jp.drarelor.treeeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.drarelor.treeeditor.attachment.AttachedContent;
import jp.drarelor.treeeditor.config.DocumentStyle;
import jp.drarelor.treeeditor.userdocument.UserDocument;

public class TreeNodeDataManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static List<String> preOrderTexts(TreeNode node, List<String> out) {
		out.add(node.getText());
		for (int i = 0; i < node.getChildrenCount(); i++) preOrderTexts(node.getChild(i), out);
		return out;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TreeNodeDataManager.copy(in, out);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void savedDocumentLoadsIntoAnotherStore() throws Exception {
		File tempDir = tmp.newFolder("temp");
		FileManager fm = new FileManager(tempDir);
		MemoryDataStore store = new MemoryDataStore();
		TreeNode root = new TreeNode("root");
		TreeNode a = new TreeNode("A");
		a.setMetadatas(new Metadata[] {new Metadata(), new Metadata("m2")});
		a.add(new TreeNode("A1"));
		TreeNode b = new TreeNode("B");
		TreeNode c = new TreeNode("C");
		TreeNode d = new TreeNode("D");
		d.setContent(d.getRichContentFactory(UserDocument.class).create(store, "<p>d</p>"));
		root.add(a);
		root.add(b);
		root.add(c);
		root.add(d);
		byte[] bytes = "attached bytes\u0000\u00ff".getBytes("UTF-8");
		File attachment = tmp.newFile(TreeNodeDataManager.STYLE_XML);
		Files.write(attachment.toPath(), bytes);
		b.setContent(TreeNodeDataManager.loadAttachment(b, attachment, store, new CountingTaskStatus()));
		c.setContent(TreeNodeDataManager.loadImage(c, new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB),
				fm, store, new CountingTaskStatus()));
		DocumentStyle style = new DocumentStyle();
		TreeNode styleNode = new TreeNode();
		styleNode.setNodeType("memo");
		style.setDefaultStyle(styleNode);

		File zte = new File(tmp.getRoot(), "doc.zte");
		TreeNodeDataManager.save(new TreeEditorModel(root, style, store), zte.getPath(), new CountingTaskStatus());
		MemoryDataStore other = new MemoryDataStore();
		CountingTaskStatus status = new CountingTaskStatus();
		TreeEditorModel loaded = TreeNodeDataManager.load(fm, zte.getPath(), other, status);

		assertEquals(1, status.ends);
		TreeNode r = loaded.getRootNode();
		assertEquals(Arrays.asList("root", "A", "A1", "B", "C", "D"), preOrderTexts(r, new ArrayList<String>()));
		assertEquals(r.getChild(0), r.getChild(0).getChild(0).getParent());
		Metadata[] m = r.getChild(0).getMetadatas();
		assertEquals(2, m.length);
		assertEquals("", m[0].getText());
		assertEquals("m2", m[1].getText());
		AttachedContent loadedB = (AttachedContent) r.getChild(1).getContent();
		assertEquals(TreeNodeDataManager.STYLE_XML, loadedB.getFilename());
		assertArrayEquals(bytes, readAll(loadedB.getContentInputStream(other)));
		AttachedContent loadedC = (AttachedContent) r.getChild(2).getContent();
		assertTrue(loadedC.getFilename().startsWith("importedimage"));
		BufferedImage image = ImageIO.read(loadedC.getContentInputStream(other));
		assertEquals(7, image.getWidth());
		assertEquals("<p>d</p>", ((UserDocument) r.getChild(3).getContent()).getValue("content"));
		assertEquals("memo", loaded.getStyle().getDefaultStyle().getNodeType());
		assertEquals("memo", TreeNodeDataManager.loadStyleFromZip(fm, zte).getDefaultStyle().getNodeType());
		// The zip's entries were unpacked into temp files, and dispose removed them.
		assertEquals(0, tempDir.list().length);
	}

	@Test
	public void failedSaveKeepsOldFileAndLeavesNoTempFile() throws Exception {
		File dir = tmp.newFolder("out");
		File zte = new File(dir, "doc.zte");
		Files.write(zte.toPath(), "old".getBytes("UTF-8"));
		MemoryDataStore store = new MemoryDataStore();
		TreeNode root = new TreeNode("root");
		TreeNode child = new TreeNode("B");
		root.add(child);
		child.setContent(TreeNodeDataManager.loadAttachment(child, zte, store, new CountingTaskStatus()));
		store.dispose(); // the attachment's data is gone, so saving it fails part way
		try {
			TreeNodeDataManager.save(new TreeEditorModel(root, store), zte.getPath(), new CountingTaskStatus() {
				@Override
				public void end() {
				}
			});
			fail();
		} catch (IOException expected) {
		}
		assertArrayEquals(new String[] {"doc.zte"}, dir.list());
		assertEquals("old", new String(Files.readAllBytes(zte.toPath()), "UTF-8"));

		// A folder in the document's place can't be replaced: the save fails and leaves no temp file.
		File folder = new File(dir, "folder.zte");
		new File(folder, "kept").mkdirs();
		try {
			TreeNodeDataManager.save(new TreeEditorModel(new TreeNode("root"), new MemoryDataStore()), folder.getPath(),
					new CountingTaskStatus());
			fail();
		} catch (IOException expected) {
		}
		assertEquals(2, dir.list().length);
	}

	@Test
	public void nodeXmlNamingAClassOutsideTheDocumentIsRefused() throws Exception {
		String xml = "<java><object class=\"java.util.ArrayList\"/></java>";
		try {
			TreeNodeDataManager.loadNode(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void importTextBuildsOutlineAndExportTextWritesItBack() throws Exception {
		TreeNode parent = new TreeNode("P");
		String nl = System.lineSeparator();
		String text = "A" + nl + "\tA1" + nl + "\t\tA1a" + nl + "\tA2" + nl;
		TreeNodeDataManager.importText(parent, new StringReader(text + "B" + nl));
		assertEquals(Arrays.asList("P", "A", "A1", "A1a", "A2", "B"), preOrderTexts(parent, new ArrayList<String>()));
		assertEquals(2, parent.getChildrenCount());
		assertEquals(1, parent.getChild(0).getChild(0).getChildrenCount());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TreeNodeDataManager.exportText(parent.getChild(0), new PrintStream(out, true, "UTF-8"));
		assertEquals(text, out.toString("UTF-8"));
	}

	@Test
	public void importTextSkipsBlankAndTabOnlyLines() throws Exception {
		TreeNode parent = new TreeNode("P");
		TreeNodeDataManager.importText(parent, new StringReader("A\n\n\tA1\n\t\t\n\tA2\nB\n"));
		assertEquals(Arrays.asList("P", "A", "A1", "A2", "B"), preOrderTexts(parent, new ArrayList<String>()));
		assertEquals(2, parent.getChild(0).getChildrenCount());
	}
}
