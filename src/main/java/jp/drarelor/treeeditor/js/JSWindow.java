package jp.drarelor.treeeditor.js;

import java.io.File;
import java.io.IOException;

/**
 * スクリプトから操作されるウインドウ. 呼び出し側が実装する.
 */
public interface JSWindow {

	/**
	 * 設定ディレクトリにあるファイルを取得する.
	 * 拡張子 (例: "js") を与えると init.script、default.script、language.properties を置くディレクトリを返す.
	 * "system.properties" を与えるとそのファイルを返し、{@code null} なら保存しない.
	 * @param name 拡張子またはファイル名
	 * @return ファイル
	 * @throws IOException 入出力エラーが発生した場合
	 */
	File getFile(String name) throws IOException;

	/**
	 * ウインドウのスクリプト実行環境を取得する.
	 * @return スクリプト実行環境
	 */
	JSRunner getJSRunner();

}
