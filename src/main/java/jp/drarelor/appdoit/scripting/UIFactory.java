/*
 * Defines the callbacks that customise the script list window and the script editor. Each callback
 * receives a context that exposes the frame, the ScriptManager, toolbar, text area or list, and
 * creates ready-made actions and widgets to add. start and end take the list context, while
 * startEditing and endEditing take the editor context. DefaultUIFactory relies on each endEditing
 * following the matching startEditing, because it removes what that call added. AbstractUISettings
 * wraps installed implementations so their exceptions reach an error display instead of the
 * caller.
 */
package jp.drarelor.appdoit.scripting;

import java.io.IOException;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.drarelor.appdoit.model.Script;
import jp.drarelor.appdoit.model.ScriptManager;
import jp.drarelor.appdoit.ui.ConsoleTextArea;
import jp.drarelor.appdoit.ui.EditorToolBar;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public interface UIFactory {

    /**
     * Editor-side context for the script being edited: access to its frame, text area, toolbar and
     * north panel, plus factories for the name field, type selector and run, remove and duplicate
     * actions.
     */
    public static interface ScriptEditorContext {

        public JFrame getFrame() ;

        public ScriptManager getScriptManager() ;

        public RSyntaxTextArea getTextArea() ;

        public EditorToolBar getToolBar() ;

        public JPanel getNorthPanel() ;

        public JTextField createNameField() ;

        public Script getScript() ;

        public Action createRunAction() ;

        public Action createRemoveAction() ;

        public Action createDuplicateAction() ;

        public JComponent createTypeSelectionBox() throws IOException ;

    }

    /**
     * List-side context: frame, manager, script list, toolbar and console, plus factories for the
     * language box and the add, remove, run and duplicate actions.
     */
    public static interface ScriptListContext {

        public JFrame getFrame() ;

        public ScriptManager getScriptManager() ;

        public ScriptList getScriptList() ;

        public EditorToolBar getToolBar() ;

        public ConsoleTextArea getConsoleTextArea() ;

        public JComponent createLanguageSelectionBox() throws IOException ;

        public Action createAddScriptAction() ;

        public Action createSelectedRemoveScriptAction() ;

        public Action createSelectedRunScriptAction() ;

        public Action createSelectedDuplicateScriptAction() ;

    }

    /**
     * Minimal view of the script list: reading and changing the current selection.
     */
    public static interface ScriptList {

        public Script getSelected() ;

        public void setSelected(Script script) ;

    }

    public void start(UIFactory.ScriptListContext context) throws IOException ;

    public void startEditing(UIFactory.ScriptEditorContext context) throws IOException ;

    public void endEditing(UIFactory.ScriptEditorContext context) throws IOException ;

    public void end(UIFactory.ScriptListContext context) throws IOException ;

}
