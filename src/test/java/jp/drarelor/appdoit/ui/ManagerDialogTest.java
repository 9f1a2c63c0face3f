/*
 * Drives ManagerDialog and ConsoleTextArea on the event thread against an in-memory script
 * manager. The tests check script creation, editing, running, duplication, removal and language
 * filtering, per-window consoles, the table's popup area, console line buffering and colours, and
 * how language and date values compare. Each dialog opened is recorded so tearDown closes it.
 * Errors the dialogs would show in a dialog are collected into a list instead, and the first test
 * requires that list to stay empty. UI work runs through onEdt, while console output is awaited
 * from the test thread.
 */
package jp.drarelor.appdoit.ui;

import static jp.drarelor.beitel.app.appdoit.ui.WindowDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import jp.drarelor.appdoit.model.Script;

import org.junit.After;
import org.junit.Test;

/**
 * Drives the script manager window on in-memory scripts, as ScriptDialogTest starts it.
 */
public class ManagerDialogTest {

    /**
     * Closed in tearDown, so a failed test leaves no window behind.
     */
    private final List<ManagerDialog> dialogs = new ArrayList<ManagerDialog>() ;

    /**
     * Filled by the showDialogOnEventDispatchThread overrides in place of showing an error dialog.
     */
    private final List<Throwable> errors = new ArrayList<Throwable>() ;

    @After
    public void tearDown() throws Exception {
        for(ManagerDialog dialog : dialogs) {
            close(dialog) ;
        }
    }

    @Test
    public void createsRenamesTypesRunsDuplicatesRemovesAndFilters() throws Exception {
        final MemoryScriptManager manager = new MemoryScriptManager() ;
        final ManagerDialog dialog = open(manager) ;
        // waitForLine's result is compared with black for the startup stdout line and red for the
        // stderr line.
        assertEquals(Color.black, waitForLine(dialog, "STDOUT0")) ;
        assertEquals(Color.red, waitForLine(dialog, "STDERR0")) ;
        onEdt(new Callable<Object>() {
            public Object call() throws Exception {
                JComboBox languages = find(dialog, JComboBox.class, null) ;
                // The language combo starts on TestLanguage, which is the language the new script
                // gets.
                assertEquals("TestLanguage", ((LanguageId) languages.getSelectedItem()).getId()) ;

                find(dialog, AbstractButton.class, "スクリプトの新規作成").doClick() ;
                // The first script the manager returns is taken as the new one; the row count of 1
                // below confirms it is the only one.
                final Script script = manager.getScripts().iterator().next() ;
                JTable table = find(dialog, JTable.class, null) ;
                assertEquals(1, table.getRowCount()) ;
                ScriptEditorPanel editor = find(dialog, ScriptEditorPanel.class, null) ;

                JTextField name = find(editor, JTextField.class, null) ;
                name.setText("Job1") ;
                // The name is committed on enter; the assertion reads it back from the script
                // model, not the field.
                enter(name) ;
                assertEquals("Job1", script.getName()) ;

                find(editor, JComboBox.class, null).setSelectedItem(new ExtensionPointItem(Script.ExtensionPoint.APP_MENU)) ;
                assertEquals(Script.ExtensionPoint.APP_MENU, script.getExtensionPoint()) ;
                // Rendering the first cell after the extension point change must give it a
                // tooltip.
                JComponent cell = (JComponent) table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0) ;
                assertNotNull(cell.getToolTipText()) ;

                // System.err is swapped for a buffer during the run and restored in finally so
                // later code keeps the real stream. The assertion then expects the run to have
                // printed the script name there.
                PrintStream stderr = System.err ;
                ByteArrayOutputStream captured = new ByteArrayOutputStream() ;
                System.setErr(new PrintStream(captured, true)) ;
                try {
                    find(dialog.getContentPane(), AbstractButton.class, "実行").doClick() ;
                }
                finally {
                    System.setErr(stderr) ;
                }
                assertTrue(captured.toString().contains("Job1")) ;

                popup(dialog, "Job1", "複製") ;
                assertEquals(2, table.getRowCount()) ;
                // Set up before the removal, whose effect is checked by the row count falling back
                // to 1 with the original script left.
                answerYes() ;
                popup(dialog, "Job1のコピー", "削除") ;
                assertEquals(1, table.getRowCount()) ;
                assertEquals("Job1", table.getValueAt(0, 1).toString()) ;

                // Index 0 shows no rows and index 1 shows the one script again, so the table lists
                // only the selected language's scripts.
                languages.setSelectedIndex(0) ;
                assertEquals(0, table.getRowCount()) ;
                languages.setSelectedIndex(1) ;
                assertEquals(1, table.getRowCount()) ;
                return null ;
            }
        }) ;
        // Checked after the event-thread work so any error collected during it fails the test.
        assertTrue(errors.toString(), errors.isEmpty()) ;
    }

    @Test
    public void twoWindowsOnOneManagerEachHaveTheirOwnConsole() throws Exception {
        MemoryScriptManager manager = new MemoryScriptManager() ;
        final ManagerDialog first = open(manager) ;
        final ManagerDialog second = open(manager) ;
        waitForLine(first, "STDOUT0") ;
        waitForLine(second, "STDOUT0") ;
        // Compared by identity: each window must own its own console component even though the
        // manager is shared.
        assertTrue(find(first, ConsoleTextArea.class, null) != find(second, ConsoleTextArea.class, null)) ;
    }

    @Test
    public void rightClickBelowTheLastRowOpensNoMenu() throws Exception {
        final ManagerDialog dialog = open(new MemoryScriptManager()) ;
        onEdt(new Callable<Object>() {
            public Object call() throws Exception {
                JTable table = find(dialog, JTable.class, null) ;
                table.setSize(200, 300) ;
                // A popup-trigger release at y 200 on a 300-high table lies below the rows, and it
                // must not show the row menu.
                table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0, 10, 200, 1, true, MouseEvent.BUTTON3)) ;
                // Every window is searched because a popup can sit in a window of its own.
                for(Window window : Window.getWindows()) {
                    JMenuItem item = find(window, JMenuItem.class, "複製") ;
                    assertTrue(item == null || !item.isShowing()) ;
                }
                return null ;
            }
        }) ;
    }

    @Test
    public void consoleShowsOnlyCompleteLinesInTheirStreamColour() throws Exception {
        // The console is built on the event thread, with its error dialog replaced by collection
        // into errors.
        final ConsoleTextArea console = onEdt(new Callable<ConsoleTextArea>() {
            public ConsoleTextArea call() {
                return new ConsoleTextArea() {
                    private static final long serialVersionUID = 1L ;
                    protected void showDialogOnEventDispatchThread(Throwable th) {
                        errors.add(th) ;
                    }
                } ;
            }
        }) ;
        OutputStream out = console.getOutputStream(ConsoleTextArea.Stream.STDOUT) ;
        OutputStream err = console.getOutputStream(ConsoleTextArea.Stream.STDERR) ;
        // Holding the event thread makes one flush see stdout "ab", stderr "x\n", stdout "c\nd".
        final CountDownLatch release = new CountDownLatch(1) ;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    release.await() ;
                } catch(InterruptedException e) {
                    Thread.currentThread().interrupt() ;
                }
            }
        }) ;
        write(out, "ab") ;
        write(err, "x\n") ;
        write(out, "c\nd") ;
        release.countDown() ;
        // Six characters is the length of both allowed texts; the trailing d has no newline and
        // must not appear.
        String text = awaitText(console, 6) ;
        // The stderr line may land before or after stdout's completed line, so both orders pass;
        // ab and c join into one line.
        assertTrue(text, text.equals("x\nabc\n") || text.equals("abc\nx\n")) ;
        StyledDocument doc = console.getStyledDocument() ;
        // Each character keeps its stream's colour: red for stderr text, black for stdout text.
        assertEquals(Color.red, StyleConstants.getForeground(doc.getCharacterElement(text.indexOf('x')).getAttributes())) ;
        assertEquals(Color.black, StyleConstants.getForeground(doc.getCharacterElement(text.indexOf('a')).getAttributes())) ;
        console.dispose() ;
    }

    @Test
    public void languageAndDateCellsCompareAsTheComboAndSorterNeed() throws Exception {
        MemoryScriptManager manager = new MemoryScriptManager() ;
        JComboBox box = new JComboBox(new Object[] {
            new LanguageId(manager, "ECMAScript"), new LanguageId(manager, "TestLanguage") }) ;
        box.setSelectedItem(new LanguageId(manager, "TestLanguage")) ;
        // A new LanguageId with the same id selects the existing item, so the combo matches items
        // by equality of id, not identity.
        assertEquals(1, box.getSelectedIndex()) ;
        assertEquals("ECMAScript", box.getItemAt(0).toString()) ;

        String earlier = new DateValue(1000L).toString() ;
        // Values 9 and 40 days after the base must sort after it as strings, so the text form has
        // to order the same way as the time.
        String later = new DateValue(1000L + 9L * 24 * 3600 * 1000).toString() ;
        String muchLater = new DateValue(1000L + 40L * 24 * 3600 * 1000).toString() ;
        assertTrue(earlier.compareTo(later) < 0) ;
        assertTrue(later.compareTo(muchLater) < 0) ;
    }

    /**
     * Opens the window as ScriptDialogTest does, collecting the errors it would show.
     */
    private ManagerDialog open(final MemoryScriptManager manager) throws Exception {
        ManagerDialog dialog = onEdt(new Callable<ManagerDialog>() {
            public ManagerDialog call() throws Exception {
                JFrame owner = null ;
                ManagerDialog dialog = new ManagerDialog(owner, new DefaultUIFactory(), manager) {
                    private static final long serialVersionUID = 1L ;
                    protected void showDialogOnEventDispatchThread(Throwable e) {
                        errors.add(e) ;
                    }
                } ;
                dialog.setSize(600, 400) ;
                // Shown on the event thread before being handed back to the test thread.
                dialog.setVisible(true) ;
                return dialog ;
            }
        }) ;
        dialogs.add(dialog) ;
        return dialog ;
    }

    /**
     * Writes to a console stream and gives its reading thread time to take the bytes.
     */
    private static void write(OutputStream out, String text) throws Exception {
        // getBytes uses the platform charset; the texts written here are ASCII.
        out.write(text.getBytes()) ;
        out.flush() ;
        Thread.sleep(200) ;
    }

    /**
     * Waits up to five seconds for the console to hold the given number of characters, then
     * 200 ms more so that text it should not show would appear too.
     */
    private static String awaitText(ConsoleTextArea console, int length) throws Exception {
        // The document's read lock makes getText safe off the event thread.
        for(int i = 0 ; i < 100 && console.getText().length() < length ; ++ i) {
            Thread.sleep(50) ;
        }
        Thread.sleep(200) ;
        return console.getText() ;
    }

}
