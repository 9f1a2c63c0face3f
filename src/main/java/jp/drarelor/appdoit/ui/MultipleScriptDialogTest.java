/*
 * Opens two manager windows over one MemoryScriptManager holding a single sample script, so both
 * show the same list and each starts its own forwarding threads.
 */
package jp.drarelor.appdoit.ui;

import javax.swing.JFrame;

import jp.drarelor.appdoit.model.Script;

public class MultipleScriptDialogTest {
    public static void main(String[] args) throws Exception {
        MemoryScriptManager scriptManager = new MemoryScriptManager();
        Script script = scriptManager.createScript("JavaScript");
        script.setName("Test1");
        script.setCode("function hello() {}");
        // Typed as JFrame so passing null resolves to the Frame-owner constructor.
        JFrame frame = null;
        for (int i = 0; i < 2; ++i) {
            ManagerDialog dialog = new ManagerDialog(frame, new DefaultUIFactory(), scriptManager) {
                private static final long serialVersionUID = 1L;
                protected void showDialogOnEventDispatchThread(Throwable e) {
                    e.printStackTrace(); } };
            dialog.setSize(600, 400);
            dialog.setVisible(true);
        }
    }

}
