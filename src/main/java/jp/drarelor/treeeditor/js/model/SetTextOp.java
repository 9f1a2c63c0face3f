/*
 * Sets a node's text by wrapping the given string in an HTML object and passing it, with the data
 * store, to SetHTMLOp; it adds no behaviour of its own.
 */
package jp.drarelor.treeeditor.js.model;

import java.io.IOException;

import jp.drarelor.treeeditor.DataStore;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.userdocument.richeditor.HTML;
import jp.drarelor.treeeditor.userdocument.richeditor.SetHTMLOp;

/**
 * ノードのテキストをHTMLとして設定する
 */

public class SetTextOp extends SetHTMLOp {
    public SetTextOp(TreeNode treeNode, DataStore dataStore, String newValue) throws IOException {
        super(treeNode, dataStore, new HTML(newValue));
    }
}
