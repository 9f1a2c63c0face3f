package jp.drarelor.appdoit.ui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * エディタのツールバーコンポーネント。編集用のコンポーネントは先に追加した編集用コンポーネントの後ろに挿入される。
 *
 */
public class EditorToolBar extends JToolBar {

    private static final long serialVersionUID = 1L;

    /**
     * Editor components in the order they were added. Each new one is inserted right after the
     * last one.
     */
    private List<JComponent> editorBase = new ArrayList<JComponent>() ;

    public EditorToolBar() {
        super() ;
    }

    public JComponent addEditor(JComponent comp) {
        if(editorBase.size() == 0) {
            super.add(comp) ;
        } else {
            // For example, with editors A and B at indexes 0 and 1 and a panel at 2, a new C goes
            // to index 2, ahead of the panel.
            int index = super.getComponentIndex(editorBase.get(editorBase.size() - 1)) + 1 ;
            super.add(comp, index) ;
        }
        editorBase.add(comp) ;

        repaint() ;

        return comp ;
    }

    /**
     * アクションからボタンを作成して編集用コンポーネントとして追加する。
     */
    public JButton addEditor(Action action) {
        return (JButton) addEditor(new JButton(action)) ;
    }

    public void remove(int index) {
        // The component is looked up before super.remove shifts the later indexes.
        editorBase.remove(super.getComponentAtIndex(index)) ;
        super.remove(index) ;
    }

    /**
     * Keeps editorBase in step, so the next insertion position is computed from components still
     * present, and lays the bar out again so the removed component is gone at once.
     */
    public void remove(Component comp) {
        super.remove(comp) ;
        editorBase.remove(comp) ;

        revalidate() ;
        repaint() ;
    }

    public void removeAll() {
        super.removeAll() ;
        editorBase.clear() ;
    }

}
