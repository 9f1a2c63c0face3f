package jp.drarelor.treeeditor.js;

import java.lang.reflect.InvocationTargetException;

/**
 * ウインドウの Rhino コンテキストとスコープで処理を実行する. 呼び出し側が実装する.
 */
public interface JSRunner {

	/**
	 * 処理を実行し、終わるまで待つ. イベントディスパッチスレッドからも呼び出される.
	 * @param runnable 処理
	 * @throws InvocationTargetException 処理が例外を投げた場合 (その例外を包む)
	 * @throws InterruptedException 待機中に割り込まれた場合
	 */
	void invokeAndWait(JSRunnable runnable) throws InvocationTargetException, InterruptedException;

}
