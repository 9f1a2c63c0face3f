package jp.drarelor.treeeditor.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * {@link JSRunner} で実行する処理.
 */
public interface JSRunnable {

	/**
	 * 処理を実行する.
	 * @param cx Rhino コンテキスト
	 * @param scope スコープ
	 */
	void run(Context cx, Scriptable scope);

}
