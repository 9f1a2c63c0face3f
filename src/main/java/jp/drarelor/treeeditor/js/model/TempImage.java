/*
 * Holds an image in a temporary file together with its name and a timestamp. create copies a
 * stream into a file obtained from the FileManager and wraps it. getInputStream opens a new stream
 * on that file for each call, and dispose deletes the file, after which getFilename and
 * getInputStream throw IllegalStateException.
 */
package jp.drarelor.treeeditor.js.model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.drarelor.treeeditor.FileManager;
import jp.drarelor.treeeditor.TreeNodeDataManager;

/**
 * 画像の一時ファイル
 *
 */
public class TempImage {
	private String filename;
	private File tempFile;
	private long lastModified;

	public static TempImage create(FileManager manager,
			String filename, long lastModified, InputStream in) throws IOException {
		if ((manager == null) || (filename == null) || (in == null)) {
			throw new IllegalArgumentException();
		}

		File tempFile = manager.createTempFile();
		OutputStream out = null;
		try {
			out = new FileOutputStream(tempFile);
			BufferedInputStream bufIn = new BufferedInputStream(in);
			BufferedOutputStream bufOut = new BufferedOutputStream(out);
			// Copies one byte at a time; the buffers on both sides spare the underlying streams a
			// call per byte.
			int ch = -1;
			while ((ch = bufIn.read()) >= 0) {
				bufOut.write(ch);
			}
			// The flush is needed because only the raw FileOutputStream is closed below, so bytes
			// left in bufOut would otherwise be lost.
			bufOut.flush();

			return new TempImage(filename, tempFile, lastModified);
		} finally {
			in = null;
			// Closes the file output whether or not the copy finished; the input stream is not
			// closed here.
			TreeNodeDataManager.close(out);
			out = null;
		}
	}

	public TempImage(String filename, File tempFile, long lastModified) {
		if ((filename == null) || (tempFile == null)) {
			throw new IllegalArgumentException();
		}
		this.filename = filename;
		this.tempFile = tempFile;
		this.lastModified = lastModified;
	}

	/**
	 * A second call leaves the file alone, since tempFile is already null.
	 */
	public void dispose() {
		if (tempFile != null) {
			tempFile.delete();
			tempFile = null;
		}
		filename = null;
	}

	public String getFilename() {
		if (filename == null) {
			throw new IllegalStateException();
		}
		return filename;
	}

	public InputStream getInputStream() throws IOException {
		if (tempFile == null) {
			throw new IllegalStateException();
		}
		return new FileInputStream(tempFile);
	}

	/**
	 * Still answers after dispose, unlike the other getters.
	 */
	public long getLastModified() {
		return lastModified;
	}
}
