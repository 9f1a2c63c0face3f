package jp.drarelor.treeeditor;

import java.io.IOException;
import java.io.InputStream;

/**
 * 名前付きデータの格納先.
 */
public interface DataStore {
	/**
	 * データを読み込む.
	 * @param filename 格納名.
	 * @return 新しいストリーム. 呼び出し側が閉じる.
	 * @throws IOException 読み込みに失敗した場合.
	 */
	InputStream load(String filename) throws IOException;

	/**
	 * データを格納する. inは閉じない.
	 * @param defaultName 希望する格納名.
	 * @param in データ.
	 * @return 実際の格納名.
	 * @throws IOException 書き込みに失敗した場合.
	 */
	String save(String defaultName, InputStream in) throws IOException;

	/**
	 * データを削除する.
	 * @param filename 格納名.
	 */
	void remove(String filename);

	/**
	 * 後片付けする.
	 */
	void dispose();
}
