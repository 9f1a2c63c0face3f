/*
 * Swing action labelled "複製" that duplicates the script supplied by the subclass and refreshes the
 * list model so the copy appears. Failures from duplicating or refreshing are shown through the
 * subclass's dialog hook.
 */
package jp.drarelor.appdoit.ui;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

import jp.drarelor.appdoit.model.Script;

public abstract class DuplicateAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private ScriptListModel listModel ;

    protected abstract Script getCurrentScript() ;

    /**
     * スクリプト操作時に発生する例外を表示する。
     * @param th 例外
     */
    protected abstract void showDialog(Throwable th) ;

    public DuplicateAction(ScriptListModel listModel) {
        super("複製") ;
        if(listModel == null) {
            throw new IllegalArgumentException() ;
        }
        this.listModel = listModel ;
    }

    @Override
    public void actionPerformed
        (ActionEvent event)
    {
        if(event == null) {
            throw new IllegalArgumentException() ;
        }

        Script currentScript = getCurrentScript() ;
        // With no current script, the action does nothing.
        if(currentScript == null) {
            return ;
        }

        try {
            // The list refreshes only after duplicate succeeds. An IOException from either call
            // skips the rest and goes to showDialog, while other exceptions propagate.
            currentScript.duplicate() ;
            currentScript = null ;
            listModel.update() ;
        } catch(IOException e) {
            showDialog(e) ;
        }
    }

}
