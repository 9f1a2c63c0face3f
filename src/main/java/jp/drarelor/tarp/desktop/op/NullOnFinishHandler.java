/*
 * Finish handler that does nothing with a finished operation, rejecting only null.
 */
package jp.drarelor.tarp.desktop.op;

/**
 * 何もしない終了処理.
 * 
 */
public class NullOnFinishHandler implements Operation.OnFinishHandler {
	public void finished(final Operation op) {
		if (op == null) throw new IllegalArgumentException();
	}
}
