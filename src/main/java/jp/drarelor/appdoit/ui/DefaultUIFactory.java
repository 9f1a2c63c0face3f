/*
 * Builds the standard UI: an add-script button and language selector on the list toolbar, and a
 * run button, name field and type selector for each editor session. It remembers the toolbar
 * components added in startEditing so endEditing can take them out. The north-panel widgets stay,
 * and end adds or removes nothing.
 */
package jp.drarelor.appdoit.ui;

import java.awt.FlowLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jp.drarelor.appdoit.scripting.UIFactory;

public class DefaultUIFactory implements UIFactory {

    /**
     * Toolbar components added by the current editing session. startEditing fills it and
     * endEditing empties it, so each session's buttons are removed exactly once.
     */
    private List<JComponent> lastToolBarComponents = new ArrayList<JComponent>() ;

    public DefaultUIFactory() {
    }

    public void start(
        UIFactory.ScriptListContext context) throws IOException {
        EditorToolBar toolBar = context.getToolBar() ;
        toolBar.addEditor(context.createAddScriptAction()) ;

        // Right-aligned wrapper panel so the language selector sits apart from the editor buttons.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT)) ;
        panel.add(context.createLanguageSelectionBox()) ;
        toolBar.add(panel) ;
    }

    public void startEditing(
        ScriptEditorContext context) throws IOException {
        // addEditor inserts the button after earlier editor components and returns the JButton,
        // which is kept for removal in endEditing.
        JButton added = context.getToolBar().addEditor(context.createRunAction()) ;
        lastToolBarComponents.add(added) ;

        JPanel northPanel = context.getNorthPanel() ;
        northPanel.add(context.createNameField()) ;
        northPanel.add(new JLabel("実行タイプ:")) ;
        northPanel.add(context.createTypeSelectionBox()) ;
    }

    public void endEditing(
        ScriptEditorContext context) throws IOException {
        // Goes through EditorToolBar.remove(Component), which also drops the button from the
        // toolbar's editor list and re-lays out the bar.
        for(JComponent comp : lastToolBarComponents) {
            context.getToolBar().remove(comp) ;
        }
        lastToolBarComponents.clear() ;
    }

    /**
     * Nothing added by start is removed here.
     */
    public void end(
        ScriptListContext context) throws IOException {
    }

}
