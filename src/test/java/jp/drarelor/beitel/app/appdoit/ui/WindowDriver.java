/*
 * Test helpers that open the real DefaultManagerDialog and act on its Swing components the way a
 * user would. All component access must happen on the event dispatch thread. onEdt runs a task
 * there, waits, and rethrows the task's failure in the caller; later only queues a task, for steps
 * that open a modal dialog that would otherwise block the caller. waitForLine, closeErrorDialog
 * and answerYes poll from outside the EDT every 100 ms for up to 100 tries, about ten seconds,
 * because script output and dialogs appear asynchronously. Components are located by walking the
 * tree with find, and buttons and menu items are matched by their text.
 */
package jp.drarelor.beitel.app.appdoit.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import jp.drarelor.appdoit.model.ScriptManager;
import jp.drarelor.appdoit.ui.ConsoleTextArea;
import jp.drarelor.appdoit.ui.DefaultUIFactory;
import jp.drarelor.appdoit.ui.ManagerDialog;
import jp.drarelor.tarp.desktop.ui.ExceptionDialog;

/**
 * Opens the real DefaultManagerDialog and drives its components on the EDT, as a user would.
 */
public final class WindowDriver {

	private WindowDriver() {
	}

	public static DefaultManagerDialog open(final ScriptManager manager) throws Exception {
		return onEdt(new Callable<DefaultManagerDialog>() {
			public DefaultManagerDialog call() throws Exception {
				// Typing the null as JFrame picks the constructor overload that takes a JFrame
				// owner, leaving the dialog without one.
				JFrame owner = null;
				DefaultManagerDialog d = new DefaultManagerDialog(owner, new DefaultUIFactory(), manager);
				d.setSize(600, 400);
				d.setVisible(true);
				return d;
			}
		});
	}

	/** Closes the window as its close box does, then disposes it so forwarding stops. */
	public static void close(final ManagerDialog d) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() {
				// The closing event goes first so the dialog's window listeners run as they would
				// on a user close; dispose alone would not send WINDOW_CLOSING.
				d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
				d.dispose();
				return null;
			}
		});
	}

	/**
	 * Must be called off the EDT, since SwingUtilities.invokeAndWait throws an Error when called
	 * from the EDT itself.
	 */
	public static <T> T onEdt(final Callable<T> task) throws Exception {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result.set(task.call());
				} catch (Throwable t) {
					failure.set(t);
				}
			}
		});
		// Exceptions are rethrown unchanged; any other Throwable is an Error and is rethrown as
		// one.
		if (failure.get() instanceof Exception) throw (Exception) failure.get();
		if (failure.get() != null) throw (Error) failure.get();
		return result.get();
	}

	/** Runs a task that opens a modal dialog, without waiting for it. */
	public static void later(final Callable<?> task) {
		// A failure is wrapped in IllegalStateException on the EDT, where it reaches the thread's
		// uncaught handler rather than the caller.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					task.call();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	/**
	 * Depth-first, pre-order search that returns the first match. When text is given, the match is
	 * cast to AbstractButton, so text may only be passed with a button type such as JMenuItem.
	 */
	public static <T> T find(final Component root, final Class<T> type, final String text) {
		if (type.isInstance(root) && (text == null || text.equals(((AbstractButton) root).getText())))
			return type.cast(root);
		if (!(root instanceof Container)) return null;
		for (Component child : ((Container) root).getComponents()) {
			T found = find(child, type, text);
			if (found != null) return found;
		}
		return null;
	}

	public static void enter(final Component field) {
		// Only a KEY_RELEASED Enter is sent, with no press or typed event, so this reaches only
		// listeners that act on release.
		field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
	}

	/**
	 * Matches on column 1 in view order and fails with an AssertionError when no row has the name.
	 */
	public static int rowOf(final JTable table, final String name) {
		for (int row = 0; row < table.getRowCount(); row++)
			if (name.equals(table.getValueAt(row, 1).toString())) return row;
		throw new AssertionError("no row " + name);
	}

	/** Selects the script's row, which opens its editor, then presses 実行 on the toolbar. */
	public static void run(final ManagerDialog d, final String name) {
		JTable table = find(d, JTable.class, null);
		int row = rowOf(table, name);
		table.setRowSelectionInterval(row, row);
		find(d.getContentPane(), AbstractButton.class, "実行").doClick();
	}

	/** Right-clicks the script's row and presses the popup item. */
	public static void popup(final ManagerDialog d, final String name, final String item) {
		JTable table = find(d, JTable.class, null);
		// Takes the name cell of the row with its spacing included, and the click lands 2 pixels
		// inside its corner.
		Rectangle cell = table.getCellRect(rowOf(table, name), 1, true);
		// The true argument marks the release as a popup trigger, so the table's popup opens
		// without a real right button.
		table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0,
				cell.x + 2, cell.y + 2, 1, true, MouseEvent.BUTTON3));
		// The popup may live in a window of its own, so every window is searched. Only a showing
		// item counts, because a menu left over from an earlier popup can hold the same text.
		for (Window w : Window.getWindows()) {
			JMenuItem found = find(w, JMenuItem.class, item);
			if (found != null && found.isShowing()) {
				found.doClick();
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** Waits for the line in the console and returns its colour. */
	public static Color waitForLine(final ManagerDialog d, final String line) throws Exception {
		for (int i = 0; i < 100; i++) {
			Color c = onEdt(new Callable<Color>() {
				public Color call() throws Exception {
					StyledDocument doc = find(d, ConsoleTextArea.class, null).getStyledDocument();
					// Searching for the line followed by a newline makes the match end at a line
					// break, though it may start mid-line. The colour returned is that of the
					// match's first character.
					int at = doc.getText(0, doc.getLength()).indexOf(line + "\n");
					if (at < 0) return null;
					return StyleConstants.getForeground(doc.getCharacterElement(at).getAttributes());
				}
			});
			if (c != null) return c;
			// The sleep happens on the caller's thread, so the EDT stays free to append the
			// output.
			Thread.sleep(100);
		}
		throw new AssertionError("console lacks " + line);
	}

	/** Waits for a shown ExceptionDialog, closes it and returns its message. */
	public static String closeErrorDialog() throws Exception {
		for (int i = 0; i < 100; i++) {
			String message = onEdt(new Callable<String>() {
				public String call() {
					for (Window w : Window.getWindows()) {
						if (w instanceof ExceptionDialog && w.isShowing()) {
							// The dialog is disposed before its first JLabel is read; the
							// component tree is still there to search.
							w.dispose();
							return find(w, JLabel.class, null).getText();
						}
					}
					return null;
				}
			});
			if (message != null) return message;
			Thread.sleep(100);
		}
		throw new AssertionError("no exception dialog");
	}

	/** Answers Yes to the next question once it shows. */
	public static void answerYes() {
		// A separate thread is needed because the question is shown inside an onEdt call that
		// blocks the test thread until it is answered. This thread's onEdt calls run through the
		// modal dialog's own event loop. After 100 tries it stops without answering, and a failure
		// ends only this thread.
		new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < 100; i++) {
					try {
						Thread.sleep(100);
						boolean answered = onEdt(new Callable<Boolean>() {
							public Boolean call() {
								for (Window w : Window.getWindows()) {
									JOptionPane pane = find(w, JOptionPane.class, null);
									if (pane != null && w.isShowing()) {
										// Setting the JOptionPane's value closes the dialog built
										// around it and makes the question return YES_OPTION.
										pane.setValue(JOptionPane.YES_OPTION);
										return true;
									}
								}
								return false;
							}
						});
						if (answered) return;
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}).start();
	}
}
