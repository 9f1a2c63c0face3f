package jp.drarelor.treeeditor.userdocument.richeditor;

import java.io.IOException;

import jp.drarelor.treeeditor.DataStore;
import jp.drarelor.treeeditor.RichContent;
import jp.drarelor.treeeditor.RichContentFactory;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.js.model.SetValueOp;
import jp.drarelor.treeeditor.userdocument.UserDocument;

/**
 * ノードの内容をHTMLの文書(UserDocumentの"content")として設定する.
 * 値がnullの場合は内容を外す.
 */
public class SetHTMLOp extends SetValueOp<HTML> {

    /** 置き換えた内容の破棄先 */
    private DataStore dataStore;

    /**
     * インスタンスを構築する.
     * @param treeNode 対象ノード
     * @param dataStore データストア
     * @param newValue 新しいHTML
     * @throws IOException 入出力の例外
     */
    public SetHTMLOp(TreeNode treeNode, DataStore dataStore, HTML newValue) throws IOException {
        super(treeNode, newValue);
        if (dataStore == null) {
            throw new IllegalArgumentException();
        }
        this.dataStore = dataStore;
    }

    @Override
    protected HTML getValue(TreeNode treeNode) {
        if (treeNode == null) {
            throw new IllegalArgumentException();
        }

        // Content other than a document, such as an image, reads as no HTML.
        RichContent content = treeNode.getContent();
        if (!(content instanceof UserDocument)) {
            return null;
        }
        Object o = ((UserDocument) content).getValue("content");
        if (o == null) {
            return null;
        }
        return new HTML(o.toString());
    }

    @Override
    protected void setValue(TreeNode treeNode, HTML value) {
        if (treeNode == null) {
            throw new IllegalArgumentException();
        }

        RichContent oldContent = treeNode.getContent();
        if (value != null) {
            RichContentFactory factory = treeNode.getRichContentFactory(UserDocument.class);
            try {
                treeNode.setContent(factory.create(dataStore, value.getValue()));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            treeNode.setContent(null);
        }

        // The old content is released only after the new one is in place.
        if (oldContent != null) {
            oldContent.dispose(dataStore);
        }
    }
}
