/*
 * Writes a three-entry zip into memory and reads it back through ZipInputDataStore, which unpacks
 * entries into temp files in the FileManager's folder. The lookups go out of the zip's order, a
 * stream is held open across other lookups, and dispose must clear the folder.
 */
package jp.drarelor.treeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipInputDataStoreLookupTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TreeNodeDataManager.copy(in, out);
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void entriesAreFoundInAnyOrderAndDisposeRemovesTheirTempFiles() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream zout = new ZipOutputStream(zip);
		for (String name : new String[] {"root.xml", "style.xml", "pic.png"}) {
			zout.putNextEntry(new ZipEntry(name));
			zout.write(("data of " + name).getBytes("UTF-8"));
			zout.closeEntry();
		}
		zout.close();
		File dir = tmp.newFolder();
		ZipInputDataStore store = new ZipInputDataStore(new FileManager(dir),
				new ByteArrayInputStream(zip.toByteArray()));

		// pic.png is the last entry; it is opened first but read only after later lookups, so an
		// open stream has to stay readable while other entries are found.
		InputStream first = store.load("pic.png");
		assertEquals("data of root.xml", read(store.load("root.xml")));
		assertTrue(store.exists("style.xml"));
		// A name not in the zip reports false.
		assertFalse(store.exists("missing.xml"));
		assertEquals("data of pic.png", read(store.load("pic.png")));
		assertEquals("data of pic.png", read(first));
		assertEquals("data of style.xml", read(store.load("style.xml")));
		store.dispose();
		// Every temp file made for the three entries must be gone after dispose.
		assertEquals(0, dir.list().length);
	}
}
