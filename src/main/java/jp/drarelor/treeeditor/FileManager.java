package jp.drarelor.treeeditor;

import java.io.File;
import java.io.IOException;

/**
 * 一時ファイルを作成する.
 */
public class FileManager {
	/**
	 * 一時ファイルのディレクトリ. nullならシステムの既定.
	 */
	private File directory;

	/**
	 * インスタンスを構築する.
	 * @param directory 一時ファイルのディレクトリ. nullならシステムの既定.
	 */
	public FileManager(final File directory) {
		this.directory = directory;
	}

	/**
	 * 新しい一時ファイルを作成する.
	 * @return 一時ファイル.
	 * @throws IOException 作成に失敗した場合.
	 */
	public File createTempFile() throws IOException {
		return createTempFile("temp", ".tmp");
	}

	/**
	 * 新しい一時ファイルを作成する. 名前は接頭辞で始まり接尾辞で終わる.
	 * @param prefix 接頭辞.
	 * @param suffix 接尾辞.
	 * @return 一時ファイル.
	 * @throws IOException 作成に失敗した場合.
	 */
	public File createTempFile(final String prefix, final String suffix) throws IOException {
		return File.createTempFile(prefix, suffix, directory);
	}
}
