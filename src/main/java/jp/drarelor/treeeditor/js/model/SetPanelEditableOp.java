/*
 * Changes whether the panel shown for a node can be edited, as a value operation. The panel is
 * looked up through the ToplevelObject on every read and write rather than held in a field, so the
 * operation acts on whichever panel shows the node when it runs.
 */
package jp.drarelor.treeeditor.js.model;

import jp.drarelor.treeeditor.ITreeNodePanel;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.js.ToplevelObject;

/**
 * ノードに対応するパネルの編集可否を設定する
 */

public class SetPanelEditableOp extends SetValueOp<Boolean> {
    
    // ノードに対応するパネルの取得元
    private ToplevelObject owner;
    
    public SetPanelEditableOp(ToplevelObject owner, TreeNode treeNode, Boolean newValue) {
        super(treeNode, newValue);
        if (owner == null) {
            throw new IllegalArgumentException();
        }
        this.owner = owner;
    }
 
    @Override
    protected Boolean getValue(TreeNode treeNode) {
        if (treeNode == null) {
            throw new IllegalArgumentException();
        }
        // A node with no panel is reported as a state error rather than an argument error, since
        // the node itself was given.
        ITreeNodePanel panel = owner.getPanelByNode(treeNode);
        if (panel == null) {
            throw new IllegalStateException();
        }
        return panel.isTextEditable();
    }

    @Override
    protected void setValue(TreeNode treeNode, Boolean value) {
        if (treeNode == null) {
            throw new IllegalArgumentException();
        }

        // Same lookup as getValue, failing the same way when the node has no panel.
        ITreeNodePanel panel = owner.getPanelByNode(treeNode);
        if (panel == null) {
            throw new IllegalStateException();
        }
        panel.setPanelEditable(value);
    }
}
