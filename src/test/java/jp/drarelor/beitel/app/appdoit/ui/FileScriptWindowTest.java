/*
 * Drives the real manager dialog over a temporary script directory and checks the files it leaves
 * behind. The first test takes one script through creation, edits to its code, extension point and
 * name, a run, duplication, refused renames and removal, and asserts the script file and its
 * .properties sidecar after each step. The second test checks that removing the selected script
 * while the table is sorted closes its editor. Every Swing step goes through WindowDriver.onEdt,
 * or through later when it opens a modal dialog that another helper then closes, and each test
 * closes the dialog in finally.
 */
package jp.drarelor.beitel.app.appdoit.ui;

import static jp.drarelor.beitel.app.appdoit.ui.WindowDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import jp.drarelor.appdoit.model.Script;
import jp.drarelor.appdoit.ui.ExtensionPointItem;
import jp.drarelor.appdoit.ui.ScriptEditorPanel;
import jp.drarelor.beitel.app.appdoit.io.DefaultScriptManager;
import jp.drarelor.beitel.app.appdoit.test.FileScriptManagerTest;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window of FileScriptManagerTest over a script directory.
 */
public class FileScriptWindowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createEditRenameTypeRunDuplicateRefuseAndRemove() throws Exception {
		final File dir = tmp.newFolder("scripts");
		FileScriptManagerTest evaluator = new FileScriptManagerTest();
		evaluator.addLanguage("JavaScript", "js");
		evaluator.addLanguage("Groovy", "groovy");
		// Two languages are registered, and the assertion below expects Groovy, the second one
		// added, to be the preselected language.
		final DefaultManagerDialog d = open(new DefaultScriptManager(dir, evaluator));
		try {
			final JTextField name = onEdt(new Callable<JTextField>() {
				public JTextField call() {
					assertEquals("Groovy", find(d, JComboBox.class, null).getSelectedItem().toString());
					// The new script is expected on disk at once, under a numbered default name
					// with the selected language's extension.
					find(d, AbstractButton.class, "スクリプトの新規作成").doClick();
					assertTrue(new File(dir, "新規スクリプト1.groovy").isFile());
					ScriptEditorPanel editor = find(d, ScriptEditorPanel.class, null);
					find(editor, RSyntaxTextArea.class, null).setText("println 'hi'");
					find(editor, JComboBox.class, null).setSelectedItem(
							new ExtensionPointItem(Script.ExtensionPoint.APP_MENU));
					JTextField name = find(editor, JTextField.class, null);
					name.setText("Hello");
					// Enter is sent as a key release; once this task returns, the files must
					// already be renamed to Hello.groovy and Hello.groovy.properties.
					enter(name);
					return name;
				}
			});
			File hello = new File(dir, "Hello.groovy");
			assertFalse(new File(dir, "新規スクリプト1.groovy").exists());
			assertFalse(new File(dir, "新規スクリプト1.groovy.properties").exists());
			assertEquals("println 'hi'", new String(Files.readAllBytes(hello.toPath()), "UTF-8"));
			// The sidecar is a Properties file, and the extension point is stored under the enum
			// constant's name.
			Properties sidecar = new Properties();
			FileInputStream in = new FileInputStream(new File(dir, "Hello.groovy.properties"));
			sidecar.load(in);
			in.close();
			assertEquals("APP_MENU", sidecar.getProperty("extensionPoint"));

			onEdt(new Callable<Object>() {
				public Object call() {
					// Running and duplicating happen in one EDT task, but the evaluator's output
					// arrives later, so waitForLine polls for it.
					find(d.getContentPane(), AbstractButton.class, "実行").doClick();
					popup(d, "Hello", "複製");
					return null;
				}
			});
			assertEquals(Color.red, waitForLine(d, "Evaluate(Groovy): println 'hi'"));
			assertTrue(new File(dir, "Hello - コピー1.groovy").isFile());

			// Two names are expected to be refused: one containing a slash, and one equal to the
			// duplicate made above. Each refusal shows a modal ExceptionDialog, so the step is
			// queued with later and closeErrorDialog waits for it. Hello.groovy must survive each
			// attempt.
			for (final String bad : new String[] {"a/b", "Hello - コピー1"}) {
				later(new Callable<Object>() {
					public Object call() {
						name.setText(bad);
						enter(name);
						return null;
					}
				});
				closeErrorDialog();
				assertTrue(hello.isFile());
			}

			// The polling thread is started before the remove, because the confirmation question
			// is modal and the onEdt call below does not return until it is answered.
			answerYes();
			onEdt(new Callable<Object>() {
				public Object call() {
					// An edit still waiting for autosave is not written back once the script is removed.
					name.setText("Hello");
					find(d, RSyntaxTextArea.class, null).setText("println 'changed'");
					popup(d, "Hello", "削除");
					return null;
				}
			});
			// The script and its sidecar must both be gone.
			assertFalse(hello.exists());
			assertFalse(new File(dir, "Hello.groovy.properties").exists());
		} finally {
			close(d);
		}
	}

	@Test
	public void removingTheOpenScriptAfterSortingClosesItsEditor() throws Exception {
		FileScriptManagerTest evaluator = new FileScriptManagerTest();
		evaluator.addLanguage("Groovy", "groovy");
		final DefaultManagerDialog d = open(new DefaultScriptManager(tmp.newFolder("scripts"), evaluator));
		try {
			final String name = onEdt(new Callable<String>() {
				public String call() {
					find(d, AbstractButton.class, "スクリプトの新規作成").doClick();
					find(d, AbstractButton.class, "スクリプトの新規作成").doClick();
					JTable table = find(d, JTable.class, null);
					// Sorted so that the first view row is not the first model row.
					table.getRowSorter().toggleSortOrder(1);
					// If the first toggle leaves model row 0 on top, a second toggle reverses the
					// order. With two rows, view row 0 then maps to model row 1.
					if (table.convertRowIndexToModel(0) == 0) table.getRowSorter().toggleSortOrder(1);
					table.setRowSelectionInterval(0, 0);
					assertNotNull(find(d, ScriptEditorPanel.class, null));
					// Column 1 holds the script name, the same column rowOf and popup search.
					return table.getValueAt(0, 1).toString();
				}
			});
			answerYes();
			onEdt(new Callable<Object>() {
				public Object call() {
					// popup finds the row by name in the sorted view. The editor must be gone
					// right after the remove, even though the view and model indices of that row
					// differ.
					popup(d, name, "削除");
					assertNull(find(d, ScriptEditorPanel.class, null));
					return null;
				}
			});
		} finally {
			close(d);
		}
	}
}
