/*
 * Keeps an attachment's bytes in a temp file together with its file name, the file's modification
 * time and the node's update time. create copies a stream into a fresh temp file, while the
 * constructor wraps a file that already exists. After dispose deletes the file, getFilename and
 * getContentInputStream throw IllegalStateException, while getNodeLastModified still returns its
 * value.
 */
package jp.drarelor.treeeditor.attachment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.drarelor.treeeditor.FileManager;
import jp.drarelor.treeeditor.TreeNodeDataManager;

/**
 * 添付ファイルの一時ファイル
 *
 * @see jp.drarelor.treeeditor.js.model.TempImage
 */
public class TempContent {
	private String filename;
	private File tempFile;
	/** ファイルの更新日時 */
	private long lastModified;
	/** ノードの更新日時 */
	private long nodeLastModified;

	/**
	 * inを最後まで一時ファイルへ写します。inは閉じません。
	 * @param manager 一時ファイルの作成元
	 * @param filename ファイル名
	 * @param lastModified ファイルの更新日時
	 * @param nodeLastModified ノードの更新日時
	 * @param in 内容
	 * @return 一時ファイル
	 * @throws IOException 書き込みに失敗した場合
	 */
	public static TempContent create(FileManager manager, String filename,
			long lastModified, long nodeLastModified, InputStream in) throws IOException {
		if ((manager == null) || (filename == null) || (in == null)) {
			throw new IllegalArgumentException();
		}

		// The file comes from the manager, so it lives in the manager's directory or the system
		// default.
		File tempFile = manager.createTempFile();
		OutputStream out = null;
		try {
			out = new FileOutputStream(tempFile);
			TreeNodeDataManager.copy(in, out);
			// The finally block closes the output stream before the caller receives the object, so
			// the file is complete when it is read.
			return new TempContent(filename, tempFile, lastModified, nodeLastModified);
		} finally {
			TreeNodeDataManager.close(out);
			out = null;
		}
	}

	public TempContent(String filename, File tempFile, long lastModified, long nodeLastModified) {
		if ((filename == null) || (tempFile == null)) {
			throw new IllegalArgumentException();
		}
		this.filename = filename;
		this.tempFile = tempFile;
		this.lastModified = lastModified;
		this.nodeLastModified = nodeLastModified;
	}

	/**
	 * 一時ファイルを削除します。以後getFilenameとgetContentInputStreamはIllegalStateExceptionを投げます。
	 */
	public void dispose() {
		// The null check lets dispose be called again without error.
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

	/**
	 * 呼ぶたびに新しいストリームを開きます。閉じるのは呼び出し側です。
	 */
	public InputStream getContentInputStream() throws IOException {
		if (tempFile == null) {
			throw new IllegalStateException();
		}
		// Each call opens a new stream from the start of the file.
		return new FileInputStream(tempFile);
	}

	public long getNodeLastModified() {
		return nodeLastModified;
	}
}
