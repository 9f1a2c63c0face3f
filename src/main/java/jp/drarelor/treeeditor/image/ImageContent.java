/*
 * Stores an image's bytes in a DataStore and keeps only the original filename plus the name the
 * store handed back. FACTORY saves the given stream and records both names. getInputStream loads
 * by the stored name and dispose removes it. copy streams the bytes from one store into another
 * and returns a new ImageContent that carries the destination's returned name. dataName must be
 * set before getInputStream, dispose or copy are used.
 */
package jp.drarelor.treeeditor.image;

import java.io.IOException;
import java.io.InputStream;

import jp.drarelor.treeeditor.DataStore;
import jp.drarelor.treeeditor.RichContent;
import jp.drarelor.treeeditor.RichContentFactory;
import jp.drarelor.treeeditor.TreeNodeDataManager;

/**
 * データストアに格納した画像. データはImageIOで読める画像ファイルのバイト列.
 */
public class ImageContent implements RichContent {
	/**
	 * 作成する. 引数は(String ファイル名, InputStream 画像).
	 */
	public static final RichContentFactory FACTORY = new RichContentFactory() {
		@Override
		public RichContent create(final DataStore ds, final Object... args) throws IOException {
			// Only ds is checked; args must hold a String at index 0 and an InputStream at index
			// 1, or the array access or the cast throws.
			if (ds == null) throw new IllegalArgumentException();
			ImageContent content = new ImageContent();
			content.setFilename((String) args[0]);
			// The name returned by save is kept as dataName, and every later load or remove goes
			// by it rather than by the filename.
			content.setDataName(ds.save((String) args[0], (InputStream) args[1]));
			return content;
		}
	};

	/** 画像のファイル名. */
	private String filename;
	/** データストアでの格納名. */
	private String dataName;

	/**
	 * 画像を読むストリームを返す. 呼び出し側が閉じる.
	 * @param ds データストア.
	 * @return 新しいストリーム.
	 * @throws IOException 読み込みに失敗した場合.
	 */
	public InputStream getInputStream(final DataStore ds) throws IOException {
		if (ds == null) throw new IllegalArgumentException();
		return ds.load(dataName);
	}

	@Override
	public void dispose(final DataStore ds) {
		if (ds == null) throw new IllegalArgumentException();
		ds.remove(dataName);
	}

	@Override
	public RichContent copy(final DataStore src, final DataStore dst) throws IOException {
		ImageContent content = new ImageContent();
		content.setFilename(filename);
		// The source store is read here; the finally block closes the stream even when saving to
		// dst throws.
		InputStream in = getInputStream(src);
		try {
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
}
