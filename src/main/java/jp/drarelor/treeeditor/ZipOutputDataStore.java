/*
 * Writes a ZIP while content is saved: each save appends one entry at once, and loads pass through
 * to the source store. The root and style XML names are reserved up front, and save picks a name
 * not yet in that set. saveEntry writes the document's own entries under their exact names.
 * dispose finishes the archive but leaves the underlying stream open.
 */
package jp.drarelor.treeeditor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 格納するたびにZIPのエントリを一つ書き出すデータストア.
 * 読み込みは元のデータストアから行う.
 */
public class ZipOutputDataStore implements DataStore {
	private DataStore source;
	private ZipOutputStream zipOut;
	/**
	 * 書き出したエントリ名と, 文書自身のために取っておくエントリ名.
	 */
	private HashSet<String> names;

	/**
	 * インスタンスを構築する.
	 * @param source 元のデータストア.
	 * @param out 出力先. disposeの後で呼び出し側が閉じる.
	 */
	public ZipOutputDataStore(final DataStore source, final OutputStream out) {
		if ((source == null) || (out == null)) throw new IllegalArgumentException();
		this.source = source;
		zipOut = new ZipOutputStream(out);
		names = new HashSet<String>(Arrays.asList(TreeNodeDataManager.ROOT_XML, TreeNodeDataManager.STYLE_XML));
	}

	@Override
	public InputStream load(final String filename) throws IOException {
		return source.load(filename);
	}

	/**
	 * エントリを書き出す. 名前が使用済みか文書自身のものなら番号を付けた名前にする.
	 */
	@Override
	public String save(final String defaultName, final InputStream in) throws IOException {
		if ((defaultName == null) || (in == null)) throw new IllegalArgumentException();
		String name = defaultName;
		// For example, if "a.png" is taken, the next tries are "1_a.png", then "2_a.png", and so
		// on.
		for (int i = 1; names.contains(name); i++) {
			name = i + "_" + defaultName;
		}
		names.add(name);
		saveEntry(name, in);
		return name;
	}

	/**
	 * エントリを名前どおりに書き出す. 文書自身のエントリ(ルートやスタイル)はこれで書き出す.
	 * @param name エントリ名.
	 * @param in データ. 閉じない.
	 * @throws IOException 書き込みに失敗した場合.
	 */
	public void saveEntry(final String name, final InputStream in) throws IOException {
		zipOut.putNextEntry(new ZipEntry(name));
		TreeNodeDataManager.copy(in, zipOut);
		// Each entry is closed before the next one can start.
		zipOut.closeEntry();
	}

	@Override
	public void remove(final String filename) {
		throw new UnsupportedOperationException();
	}

	/**
	 * ZIPを書き終える. 出力先は閉じない.
	 */
	@Override
	public void dispose() {
		try {
			// finish writes the ZIP's closing directory, without which the archive cannot be read.
			// The IOException is wrapped because dispose declares none.
			zipOut.finish();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
