/*
 * Shows a modal error window for a throwable, with its message as a label on top and its full
 * stack trace in a read-only scrolling text area. The static helper builds and shows the dialog on
 * the Swing event dispatch thread, whichever thread reports the error.
 */
package jp.drarelor.tarp.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * 例外の内容を表示するダイアログ.
 */
public class ExceptionDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * コンストラクタ.
	 * @param t 表示する例外.
	 */
	public ExceptionDialog(final Throwable t) {
		if (t == null) {
			throw new IllegalArgumentException();
		}
		this.setTitle("エラー");
		this.setModal(true);
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		StringWriter trace = new StringWriter();
		// The trace is printed into an in-memory writer so the same text can fill the text area.
		t.printStackTrace(new PrintWriter(trace));
		JTextArea text = new JTextArea(trace.toString());
		text.setEditable(false);
		// Moves the caret back to the start so the view opens at the top of the trace.
		text.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(text);
		scroll.setPreferredSize(new Dimension(500, 250));

		// A throwable with no message shows the text "null" here, because String.valueOf turns a
		// null reference into that word.
		this.getContentPane().add(new JLabel(String.valueOf(t.getMessage())), BorderLayout.NORTH);
		this.getContentPane().add(scroll, BorderLayout.CENTER);
		this.pack();
		this.setLocationRelativeTo(null);
	}

	/**
	 * イベントディスパッチスレッドで例外を表示する.
	 * イベントディスパッチスレッド以外からも呼び出せる.
	 * @param t 表示する例外.
	 */
	public static void showDialogOnEventDispatchThread(final Throwable t) {
		Runnable worker = new Runnable() {
			@Override
			public void run() {
				new ExceptionDialog(t).setVisible(true);
			}
		};
		// On the event thread the modal dialog blocks this call until it closes. From any other
		// thread, invokeLater returns at once without waiting.
		if (SwingUtilities.isEventDispatchThread()) {
			worker.run();
		} else {
			SwingUtilities.invokeLater(worker);
		}
	}
}
