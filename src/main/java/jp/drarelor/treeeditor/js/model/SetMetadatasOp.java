/*
 * Replaces a node's whole metadata array as a value operation, reading the current array with
 * getMetadatas and writing with setMetadatas; both reject a null node.
 */
package jp.drarelor.treeeditor.js.model;

import jp.drarelor.treeeditor.Metadata;
import jp.drarelor.treeeditor.TreeNode;

/**
 * 属性値を設定する
 */

public class SetMetadatasOp extends SetValueOp<Metadata[]> {
    public SetMetadatasOp(TreeNode treeNode, Metadata[] newValue) {
        super(treeNode, newValue);
    }
 
    @Override
    protected Metadata[] getValue(TreeNode treeNode) {
        if (treeNode == null) {
            throw new IllegalArgumentException();
        }
        return treeNode.getMetadatas();
    }

    @Override
    protected void setValue(TreeNode treeNode, Metadata[] values) {
        if (treeNode == null) {
            throw new IllegalArgumentException();
        }
        treeNode.setMetadatas(values);
    }
}
