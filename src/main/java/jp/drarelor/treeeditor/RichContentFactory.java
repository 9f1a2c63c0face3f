package jp.drarelor.treeeditor;

import java.io.IOException;

/**
 * ノードの内容を作成する.
 */
public interface RichContentFactory {
	/**
	 * 内容を作成する. 引数のデータはすぐにデータストアへ格納される.
	 * @param ds データストア.
	 * @param args 内容の種類ごとの引数.
	 * @return 内容.
	 * @throws IOException 格納に失敗した場合.
	 */
	RichContent create(DataStore ds, Object... args) throws IOException;
}
