package jp.drarelor.treeeditor;

import java.io.IOException;

/**
 * ノードの内容（添付ファイル、画像、文書）.
 * XMLEncoderでTreeNodeと一緒に保存されるため、実装はBeanの形にする.
 */
public interface RichContent {
	/**
	 * 格納しているデータをデータストアから削除する.
	 * @param ds データストア.
	 */
	void dispose(DataStore ds);

	/**
	 * データをsrcから読んでdstに格納した複製を返す.
	 * @param src 読み込み元.
	 * @param dst 格納先.
	 * @return 複製.
	 * @throws IOException 入出力に失敗した場合.
	 */
	RichContent copy(DataStore src, DataStore dst) throws IOException;
}
