/*
 * Unpacks every non-directory entry of a ZIP stream into its own temp file at construction and
 * maps entry names to files, so entries can later be opened in any order and more than once. The
 * store is read-only, and save and remove throw. If reading fails partway, the files made so far
 * are deleted before the exception is rethrown.
 */
package jp.drarelor.treeeditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ZIPの各エントリを読み出すデータストア. 読み込み専用.
 * 構築時にZIP全体を一時ファイルへ展開するので、どの順でも読み出せる.
 */
public class ZipInputDataStore implements DataStore {
	/**
	 * エントリ名から一時ファイル.
	 */
	private HashMap<String, File> entries;

	/**
	 * ZIPを展開して構築する. zipInは閉じない.
	 * @param fileManager 一時ファイルの作成元.
	 * @param zipIn ZIPのストリーム.
	 * @throws IOException 読み込みに失敗した場合.
	 */
	public ZipInputDataStore(final FileManager fileManager, final InputStream zipIn) throws IOException {
		if ((fileManager == null) || (zipIn == null)) throw new IllegalArgumentException();
		entries = new HashMap<String, File>();
		try {
			// The ZipInputStream is not closed, because closing it would also close zipIn, which
			// the caller owns.
			ZipInputStream zin = new ZipInputStream(zipIn);
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				if (entry.isDirectory()) continue;
				File file = fileManager.createTempFile();
				// The file is recorded before copying, so dispose also deletes it when that copy
				// fails.
				entries.put(entry.getName(), file);
				OutputStream out = new FileOutputStream(file);
				try {
					// ZipInputStream reports end of stream at the end of the current entry, so
					// this copies one entry only.
					TreeNodeDataManager.copy(zin, out);
				} finally {
					TreeNodeDataManager.close(out);
				}
			}
		} catch (IOException e) {
			dispose();
			throw e;
		}
	}

	/**
	 * エントリがあるか.
	 * @param filename エントリ名.
	 * @return あればtrue.
	 */
	public boolean exists(final String filename) {
		return entries.containsKey(filename);
	}

	@Override
	public InputStream load(final String filename) throws IOException {
		File file = entries.get(filename);
		// An unknown name, or any name after dispose, fails with FileNotFoundException.
		if (file == null) throw new FileNotFoundException(filename);
		return new FileInputStream(file);
	}

	@Override
	public String save(final String defaultName, final InputStream in) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void remove(final String filename) {
		throw new UnsupportedOperationException();
	}

	/**
	 * 一時ファイルを削除する.
	 */
	@Override
	public void dispose() {
		for (File file : entries.values()) {
			file.delete();
		}
		// Clearing the map makes later loads fail instead of opening deleted files.
		entries.clear();
	}
}
