/*
 * Attachment content for a node, keeping a display file name, the name under which its bytes are
 * stored in a data store, and an update time in getter and setter pairs. The factory saves the
 * bytes into the given store when it creates the content. copy reads them from one store and saves
 * them into another, keeping the name that store assigns, and dispose removes them from a store.
 */
package jp.drarelor.treeeditor.attachment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.drarelor.treeeditor.DataStore;
import jp.drarelor.treeeditor.RichContent;
import jp.drarelor.treeeditor.RichContentFactory;
import jp.drarelor.treeeditor.TreeNodeDataManager;

/**
 * データストアに格納した添付ファイル.
 */
public class AttachedContent implements RichContent {
	/**
	 * 作成する. 引数は(String ファイル名, File ファイル)または
	 * (String ファイル名, InputStream 内容, InputStream 2つ目の入力)で、2つ目の入力は読まない.
	 */
	public static final RichContentFactory FACTORY = new RichContentFactory() {
		@Override
		public RichContent create(final DataStore ds, final Object... args) throws IOException {
			if (ds == null) throw new IllegalArgumentException();
			AttachedContent content = new AttachedContent();
			// The first argument is both the shown name and the name asked of the store.
			content.setFilename((String) args[0]);
			// A File is opened and closed here and keeps its own modification time. A stream stays
			// open for its caller, and the time is the current clock.
			if (args[1] instanceof File) {
				File file = (File) args[1];
				InputStream in = new FileInputStream(file);
				try {
					// The store may return a different name, such as "1_report.txt" from the ZIP
					// output store, so the returned name is what is kept.
					content.setDataName(ds.save((String) args[0], in));
				} finally {
					TreeNodeDataManager.close(in);
				}
				content.setUpdateTime(file.lastModified());
			} else {
				content.setDataName(ds.save((String) args[0], (InputStream) args[1]));
				content.setUpdateTime(System.currentTimeMillis());
			}
			return content;
		}
	};

	/** 表示するファイル名. */
	private String filename;
	/** データストアでの格納名. */
	private String dataName;
	/** ファイルの更新日時. */
	private long updateTime;

	/**
	 * 内容を読むストリームを返す. 呼び出し側が閉じる.
	 * @param ds データストア.
	 * @return 新しいストリーム.
	 * @throws IOException 読み込みに失敗した場合.
	 */
	public InputStream getContentInputStream(final DataStore ds) throws IOException {
		if (ds == null) throw new IllegalArgumentException();
		return ds.load(dataName);
	}

	@Override
	public void dispose(final DataStore ds) {
		if (ds == null) throw new IllegalArgumentException();
		// The ZIP input and output stores throw UnsupportedOperationException here.
		ds.remove(dataName);
	}

	@Override
	public RichContent copy(final DataStore src, final DataStore dst) throws IOException {
		AttachedContent content = new AttachedContent();
		content.setFilename(filename);
		content.setUpdateTime(updateTime);
		InputStream in = getContentInputStream(src);
		try {
			// The old stored name is the requested name in dst, and the name dst returns replaces
			// it.
			content.setDataName(dst.save(dataName, in));
		} finally {
			TreeNodeDataManager.close(in);
		}
		return content;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(final String filename) {
		this.filename = filename;
	}

	public String getDataName() {
		return dataName;
	}

	public void setDataName(final String dataName) {
		this.dataName = dataName;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(final long updateTime) {
		this.updateTime = updateTime;
	}
}
