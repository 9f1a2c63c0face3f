/*
 * Sends bytes written to System.out or System.err to the original stream and also to any
 * registered extra streams. The first call to getStdoutProxy or getStderrProxy wraps the current
 * System stream and installs an autoflushing PrintStream over the proxy. Later calls return the
 * same instance, so each of the two streams gets at most one proxy. Every write and flush goes
 * first to the original and then to each registered output in the order they were added.
 */
package jp.drarelor.treeeditor.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 標準出力・標準エラー出力に書かれたバイトを、元の出力と登録された出力ストリームの両方へ書き出すプロクシ.
 * 標準出力用と標準エラー出力用の2つだけが作られ、共有される.
 */
public class StreamProxy extends OutputStream {

	/** 標準出力のプロクシ */
	private static StreamProxy stdoutProxy = null;
	/** 標準エラー出力のプロクシ */
	private static StreamProxy stderrProxy = null;

	/**
	 * 標準出力のプロクシを取得する. 初回の呼び出しで System.out を差し替える.
	 * @return 標準出力のプロクシ
	 */
	public static synchronized StreamProxy getStdoutProxy() {
		if (stdoutProxy == null) {
			stdoutProxy = new StreamProxy(System.out);
			// The original stream is captured in the constructor before setOut, so the proxy
			// writes to the earlier stream and not back into itself; autoflush makes println push
			// through to every output.
			System.setOut(new PrintStream(stdoutProxy, true));
		}
		return stdoutProxy;
	}

	/**
	 * 標準エラー出力のプロクシを取得する. 初回の呼び出しで System.err を差し替える.
	 * @return 標準エラー出力のプロクシ
	 */
	public static synchronized StreamProxy getStderrProxy() {
		if (stderrProxy == null) {
			stderrProxy = new StreamProxy(System.err);
			System.setErr(new PrintStream(stderrProxy, true));
		}
		return stderrProxy;
	}

	/** 差し替える前の出力 */
	private OutputStream original;
	/** 転送先の出力ストリーム */
	private List<OutputStream> outputs;

	private StreamProxy(final OutputStream original) {
		this.original = original;
		// 書き込み中に登録・解除されても転送を続けられるよう、複製しながら更新するリストを使う
		this.outputs = new CopyOnWriteArrayList<OutputStream>();
	}

	/**
	 * 転送先を追加する.
	 * @param out 出力ストリーム
	 */
	public void addOutput(final OutputStream out) {
		if (out == null) throw new IllegalArgumentException();
		this.outputs.add(out);
	}

	/**
	 * 転送先を解除する. 登録されていないストリームの場合は何もしない.
	 * @param out 出力ストリーム
	 */
	public void removeOutput(final OutputStream out) {
		if (out == null) throw new IllegalArgumentException();
		this.outputs.remove(out);
	}

	@Override
	public void write(final int b) throws IOException {
		this.original.write(b);
		// If a registered output throws, the exception propagates and outputs later in the list
		// miss this byte, while the original has already received it.
		for (OutputStream out : this.outputs)
			out.write(b);
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		this.original.write(b, off, len);
		for (OutputStream out : this.outputs)
			out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		this.original.flush();
		for (OutputStream out : this.outputs)
			out.flush();
	}

}
