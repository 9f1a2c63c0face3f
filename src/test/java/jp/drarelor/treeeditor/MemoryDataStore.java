/*
 * Keeps a document's named blobs in a sorted in-memory map. save never overwrites an existing
 * blob: it picks a free name and returns the one it used, which callers must keep in order to load
 * or remove the blob later. dispose empties the store.
 */
package jp.drarelor.treeeditor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

/**
 * The document's own store, as a caller would hand it in: named blobs in memory.
 */
public class MemoryDataStore implements DataStore {
	/**
	 * Public so that tests can inspect or seed the stored blobs directly.
	 */
	public final TreeMap<String, byte[]> data = new TreeMap<String, byte[]>();

	@Override
	public InputStream load(String filename) throws IOException {
		byte[] bytes = data.get(filename);
		// A missing name is reported as FileNotFoundException, as a missing file would be.
		if (bytes == null) throw new FileNotFoundException(filename);
		return new ByteArrayInputStream(bytes);
	}

	@Override
	public String save(String defaultName, InputStream in) throws IOException {
		String name = defaultName;
		// Each candidate is built from defaultName, not from the previous try. With "img" and
		// "1img" taken, "1img" is tried and then "2img", which is used.
		for (int i = 1; data.containsKey(name); i++) name = i + defaultName;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TreeNodeDataManager.copy(in, out);
		data.put(name, out.toByteArray());
		return name;
	}

	@Override
	public void remove(String filename) {
		// Removing an absent name does nothing.
		data.remove(filename);
	}

	@Override
	public void dispose() {
		data.clear();
	}
}
