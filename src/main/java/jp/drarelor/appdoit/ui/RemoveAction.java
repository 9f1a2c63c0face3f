/*
 * Deletes the currently selected script after a yes/no confirmation and then refreshes the list
 * model; subclasses supply the selection and the error display.
 */
package jp.drarelor.appdoit.ui;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import jp.drarelor.appdoit.model.Script;

/**
 * スクリプトをリストから削除するアクション
 */
public abstract class RemoveAction extends AbstractAction {
    /**
     * シリアルID
     */
    private static final long serialVersionUID = 1L;
    /**
     * スクリプトリストのモデル
     */
    private ScriptListModel listModel;

    /**
     * 削除アクションオブジェクトを作成する
     * @param listModel スクリプトリストのモデル
     */
    public RemoveAction(ScriptListModel listModel) {
        super("削除");
        if (listModel == null) { throw new IllegalArgumentException(); }
        this.listModel = listModel;
        // The icon is looked up on the class path through this class's loader.
        putValue(Action.SMALL_ICON,
            new ImageIcon(RemoveAction.class.getClassLoader().getResource("jp/drarelor/tarp/desktop/icons/delete.png")));
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed(ActionEvent event) {
        if (event == null) { throw new IllegalArgumentException(); }
        // 現在選択されているスクリプトを取得
        Script currentScript = getCurrentScript();
        // With nothing selected the action returns without showing any dialog.
        if (currentScript == null) { return; }
        // 削除してよいかを確認
        int reply = JOptionPane.showConfirmDialog(
            null, currentScript.getName() + "を削除します。よろしいですか？", "スクリプトの削除",
            JOptionPane.YES_NO_OPTION);
        // Any answer other than Yes, including closing the dialog, leaves the script untouched.
        if (reply != JOptionPane.YES_OPTION) {
            return;
        }
        // スクリプトを削除し，成功すればリストモデルを更新
        try {
            // update runs only after remove succeeds; if remove throws IOException, the model is
            // not refreshed and the error goes to showDialog.
            currentScript.remove();
            currentScript = null;
            this.listModel.update();
        } catch(IOException e) {
            showDialog(e);
        }
    }

    /**
     * 例外を表示する
     * @param t 例外
     */
    protected abstract void showDialog(Throwable t);

    /**
     * 現在選択されているスクリプトを取得する
     * @return スクリプト
     */
    protected abstract Script getCurrentScript();

}
