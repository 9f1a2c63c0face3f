/*
 * Opens one manager window over an in-memory manager holding a single sample script, printing the
 * stack trace of any reported error. The null JFrame variable makes the call resolve to the
 * Frame-owner constructor.
 */
package jp.drarelor.appdoit.ui;

import javax.swing.JFrame;

import jp.drarelor.appdoit.model.Script;

public class ScriptDialogTest {
    public static void main(String[] args) throws Exception {
        MemoryScriptManager scriptManager = new MemoryScriptManager();
        Script script = scriptManager.createScript("JavaScript");
        script.setName("Test1");
        script.setCode("function hello() {}");
        JFrame frame = null;
        ManagerDialog dialog = new ManagerDialog(frame, new DefaultUIFactory(), scriptManager) {
            private static final long serialVersionUID = 1L;
            protected void showDialogOnEventDispatchThread(Throwable e) {
                e.printStackTrace(); } };
        dialog.setSize(600, 400);
        dialog.setVisible(true);
    }

}
