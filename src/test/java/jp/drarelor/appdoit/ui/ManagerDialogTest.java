package jp.drarelor.appdoit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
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

    private final List<ManagerDialog> dialogs = new ArrayList<ManagerDialog>() ;

    private final List<Throwable> errors = new ArrayList<Throwable>() ;

    @After
    public void tearDown() throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                for(ManagerDialog dialog : dialogs) {
                    dialog.dispose() ;
                }
                return null ;
            }
        }) ;
    }

    @Test
    public void createsRenamesTypesRunsDuplicatesRemovesAndFilters() throws Exception {
        final MemoryScriptManager manager = new MemoryScriptManager() ;
        final ManagerDialog dialog = open(manager) ;
        final JComboBox languages = find(dialog, JComboBox.class, null) ;
        assertEquals("TestLanguage", ((LanguageId) languages.getSelectedItem()).getId()) ;

        awaitFirstLines(dialog) ;
        onEdt(new Callable<Object>() {
            public Object call() throws Exception {
                StyledDocument doc = find(dialog, ConsoleTextArea.class, null).getStyledDocument() ;
                String text = doc.getText(0, doc.getLength()) ;
                assertEquals(Color.black, colourOf(doc, text.indexOf("STDOUT0\n"))) ;
                assertEquals(Color.red, colourOf(doc, text.indexOf("STDERR0\n"))) ;

                find(dialog, AbstractButton.class, "スクリプトの新規作成").doClick() ;
                final Script script = manager.getScripts().iterator().next() ;
                JTable table = find(dialog, JTable.class, null) ;
                assertEquals(1, table.getRowCount()) ;
                ScriptEditorPanel editor = find(dialog, ScriptEditorPanel.class, null) ;

                JTextField name = find(editor, JTextField.class, null) ;
                name.setText("Job1") ;
                name.dispatchEvent(new KeyEvent(name, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n')) ;
                assertEquals("Job1", script.getName()) ;

                find(editor, JComboBox.class, null).setSelectedItem(new ExtensionPointItem(Script.ExtensionPoint.APP_MENU)) ;
                assertEquals(Script.ExtensionPoint.APP_MENU, script.getExtensionPoint()) ;
                JComponent cell = (JComponent) table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0) ;
                assertNotNull(cell.getToolTipText()) ;

                PrintStream stderr = System.err ;
                ByteArrayOutputStream captured = new ByteArrayOutputStream() ;
                System.setErr(new PrintStream(captured, true)) ;
                try {
                    find(dialog, AbstractButton.class, "実行").doClick() ;
                }
                finally {
                    System.setErr(stderr) ;
                }
                assertTrue(captured.toString().contains("Job1")) ;

                popupAt(table, 0) ;
                findMenuItem("複製").doClick() ;
                assertEquals(2, table.getRowCount()) ;
                assertEquals("Job1のコピー", table.getValueAt(1, 1).toString()) ;

                popupAt(table, 1) ;
                answerYesToTheNextQuestion() ;
                findMenuItem("削除").doClick() ;
                assertEquals(1, table.getRowCount()) ;
                assertEquals("Job1", table.getValueAt(0, 1).toString()) ;

                languages.setSelectedIndex(0) ;
                assertEquals(0, table.getRowCount()) ;
                languages.setSelectedIndex(1) ;
                assertEquals(1, table.getRowCount()) ;
                return null ;
            }
        }) ;
        assertTrue(errors.toString(), errors.isEmpty()) ;
    }

    @Test
    public void twoWindowsOnOneManagerEachHaveTheirOwnConsole() throws Exception {
        MemoryScriptManager manager = new MemoryScriptManager() ;
        final ManagerDialog first = open(manager) ;
        final ManagerDialog second = open(manager) ;
        awaitFirstLines(first) ;
        awaitFirstLines(second) ;
        onEdt(new Callable<Object>() {
            public Object call() throws Exception {
                ConsoleTextArea one = find(first, ConsoleTextArea.class, null) ;
                ConsoleTextArea two = find(second, ConsoleTextArea.class, null) ;
                assertTrue(one != two) ;
                assertTrue(one.getText().contains("STDOUT0")) ;
                assertTrue(two.getText().contains("STDOUT0")) ;
                return null ;
            }
        }) ;
    }

    @Test
    public void rightClickBelowTheLastRowOpensNoMenu() throws Exception {
        final ManagerDialog dialog = open(new MemoryScriptManager()) ;
        onEdt(new Callable<Object>() {
            public Object call() throws Exception {
                JTable table = find(dialog, JTable.class, null) ;
                table.setSize(200, 300) ;
                table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0, 10, 200, 1, true, MouseEvent.BUTTON3)) ;
                assertNull(findMenuItem("複製")) ;
                return null ;
            }
        }) ;
    }

    @Test
    public void consoleShowsOnlyCompleteLinesInTheirStreamColour() throws Exception {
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
        out.write("ab".getBytes()) ;
        out.flush() ;
        err.write("x\n".getBytes()) ;
        err.flush() ;
        assertEquals("x\n", awaitText(console, "x\n")) ;
        out.write("c\nd".getBytes()) ;
        out.flush() ;
        assertEquals("x\nabc\n", awaitText(console, "x\nabc\n")) ;
        StyledDocument doc = console.getStyledDocument() ;
        assertEquals(Color.red, colourOf(doc, 0)) ;
        assertEquals(Color.black, colourOf(doc, 2)) ;
        console.dispose() ;
    }

    @Test
    public void languageAndDateCellsCompareAsTheComboAndSorterNeed() throws Exception {
        MemoryScriptManager manager = new MemoryScriptManager() ;
        JComboBox box = new JComboBox(new Object[] {
            new LanguageId(manager, "ECMAScript"), new LanguageId(manager, "TestLanguage") }) ;
        box.setSelectedItem(new LanguageId(manager, "TestLanguage")) ;
        assertEquals(1, box.getSelectedIndex()) ;
        assertEquals("ECMAScript", box.getItemAt(0).toString()) ;

        String earlier = new DateValue(1000L).toString() ;
        String later = new DateValue(1000L + 9L * 24 * 3600 * 1000).toString() ;
        String muchLater = new DateValue(1000L + 40L * 24 * 3600 * 1000).toString() ;
        assertTrue(earlier.compareTo(later) < 0) ;
        assertTrue(later.compareTo(muchLater) < 0) ;
    }

    //***********************************************************************
    // Helpers
    //***********************************************************************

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
                dialog.setVisible(true) ;
                return dialog ;
            }
        }) ;
        dialogs.add(dialog) ;
        return dialog ;
    }

    private static void popupAt(JTable table, int row) {
        Rectangle cell = table.getCellRect(row, 1, true) ;
        Point at = new Point(cell.x + 2, cell.y + 2) ;
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0, at.x, at.y, 1, true, MouseEvent.BUTTON3)) ;
    }

    private static JMenuItem findMenuItem(String text) {
        for(Window window : Window.getWindows()) {
            JMenuItem item = find(window, JMenuItem.class, text) ;
            if(item != null && item.isShowing()) {
                return item ;
            }
        }
        return null ;
    }

    /**
     * Answers the removal question from another thread once it is shown.
     */
    private static void answerYesToTheNextQuestion() {
        new Thread(new Runnable() {
            public void run() {
                for(int i = 0 ; i < 100 ; ++ i) {
                    final AtomicReference<JOptionPane> pane = new AtomicReference<JOptionPane>() ;
                    try {
                        Thread.sleep(100) ;
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                for(Window window : Window.getWindows()) {
                                    JOptionPane found = find(window, JOptionPane.class, null) ;
                                    if(found != null && window.isShowing()) {
                                        pane.set(found) ;
                                        found.setValue(JOptionPane.YES_OPTION) ;
                                    }
                                }
                            }
                        }) ;
                    }
                    catch(Exception e) {
                        throw new IllegalStateException(e) ;
                    }
                    if(pane.get() != null) {
                        return ;
                    }
                }
            }
        }).start() ;
    }

    private static <T> T find(Component root, Class<T> type, String text) {
        if(type.isInstance(root) && (text == null || text.equals(((AbstractButton) root).getText()))) {
            return type.cast(root) ;
        }
        if(root instanceof Container == false) {
            return null ;
        }
        for(Component child : ((Container) root).getComponents()) {
            T found = find(child, type, text) ;
            if(found != null) {
                return found ;
            }
        }
        return null ;
    }

    private static Color colourOf(StyledDocument doc, int offset) {
        assertTrue(offset >= 0) ;
        return StyleConstants.getForeground(doc.getCharacterElement(offset).getAttributes()) ;
    }

    /**
     * Waits up to five seconds for the manager's first STDOUT and STDERR lines in the window's console.
     */
    private static void awaitFirstLines(final ManagerDialog dialog) throws Exception {
        for(int i = 0 ; i < 100 ; ++ i) {
            Thread.sleep(50) ;
            String text = onEdt(new Callable<String>() {
                public String call() {
                    return find(dialog, ConsoleTextArea.class, null).getText() ;
                }
            }) ;
            if(text.contains("STDOUT0\n") && text.contains("STDERR0\n")) {
                return ;
            }
        }
    }

    /**
     * Waits up to five seconds for the console to show the text, as the pipes run on their own threads.
     */
    private static String awaitText(final ConsoleTextArea console, String expected) throws Exception {
        String text = null ;
        for(int i = 0 ; i < 100 && !expected.equals(text) ; ++ i) {
            Thread.sleep(50) ;
            text = onEdt(new Callable<String>() {
                public String call() {
                    return console.getText() ;
                }
            }) ;
        }
        return text ;
    }

    private static <T> T onEdt(final Callable<T> task) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>() ;
        final AtomicReference<Exception> failure = new AtomicReference<Exception>() ;
        final AtomicReference<Error> error = new AtomicReference<Error>() ;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result.set(task.call()) ;
                }
                catch(Exception e) {
                    failure.set(e) ;
                }
                catch(Error e) {
                    error.set(e) ;
                }
            }
        }) ;
        if(error.get() != null) {
            throw error.get() ;
        }
        if(failure.get() != null) {
            throw failure.get() ;
        }
        return result.get() ;
    }

}
