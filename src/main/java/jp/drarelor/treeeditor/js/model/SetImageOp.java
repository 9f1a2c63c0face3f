/*
 * Sets or clears a node's image content as a value operation that holds TempImage copies. The
 * first constructor copies the new image into a temporary file stamped with the current time; the
 * second holds null, which setValue treats as removing the content. setValue turns the temporary
 * copy into ImageContent through the node's factory and then disposes the previous content in the
 * DataStore. getValue copies the node's current image back out into a fresh TempImage.
 */
package jp.drarelor.treeeditor.js.model;

import java.io.IOException;
import java.io.InputStream;

import jp.drarelor.treeeditor.DataStore;
import jp.drarelor.treeeditor.FileManager;
import jp.drarelor.treeeditor.RichContent;
import jp.drarelor.treeeditor.RichContentFactory;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.TreeNodeDataManager;
import jp.drarelor.treeeditor.image.ImageContent;

/**
 * ノードの画像を設定する
 * ノードの画像はImageContent
 */
public class SetImageOp extends SetValueOp<TempImage> {
    private FileManager fileManager;
    private DataStore dataStore;

    public SetImageOp(TreeNode treeNode, FileManager fileManager, DataStore dataStore, String newFilename, InputStream newIn) throws IOException {
        // The current time given here becomes the node's update time once setValue applies the
        // image.
        super(treeNode, TempImage.create(fileManager, newFilename, System.currentTimeMillis(), newIn));
        if ((fileManager == null) || (dataStore == null)) {
            throw new IllegalArgumentException();
        }
        this.fileManager = fileManager;
        this.dataStore = dataStore;
   }

    public SetImageOp(TreeNode treeNode, FileManager fileManager, DataStore dataStore) {
        super(treeNode, null);
        if ((fileManager == null) || (dataStore == null)) {
            throw new IllegalArgumentException();
        }
        this.fileManager = fileManager;
        this.dataStore = dataStore;
   }

    @Override
    protected void dispose(TempImage object) {
        if (object != null) {
            object.dispose();
            object = null;
        }
    }

    @Override
    protected void setValue(TreeNode treeNode, TempImage value) {
        if (treeNode == null) {
            throw new IllegalArgumentException();
        }

        // Captured before replacement so that it can be disposed after the new content is set.
        RichContent oldContent = treeNode.getContent();
        if (value != null) {
            InputStream in = null;
            try {
                in = value.getInputStream();
                String filename = value.getFilename();
                RichContentFactory factory =
                        treeNode.getRichContentFactory(ImageContent.class);
                // Unlike SetFileOp, this factory call reads the image from a single stream.
                treeNode.setContent(factory.create(dataStore, filename, in));
                // Inside the try, so a failed read or create skips both this timestamp and the
                // disposal of the old content below.
                treeNode.setUpdate_time(value.getLastModified());
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                // Closes the temporary-file stream whether or not content creation succeeded.
                TreeNodeDataManager.close(in);
                in = null;
            }
        } else {
            treeNode.setContent(null);
        }

        if (oldContent != null) {
            oldContent.dispose(dataStore);
            oldContent = null;
        }
   }

    @Override
    protected TempImage getValue(TreeNode treeNode) {
        if (treeNode == null) {
            throw new IllegalArgumentException();
        }

        RichContent content = treeNode.getContent();
        if (content == null) {
            return null;
        }

        // Content of any other kind reads as null, the same as having no content.
        if (!(content instanceof ImageContent)) {
            return null;
        }

        ImageContent imageContent = (ImageContent)content;
        InputStream in = null;
        try {
            in = imageContent.getInputStream(dataStore);
            // The node's update time is stored with the copy, so setting this value again also
            // puts back the node's timestamp.
            return TempImage.create(fileManager, imageContent.getFilename(), 
                    treeNode.getUpdate_time(), in); 
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            TreeNodeDataManager.close(in);
            in = null;
        }
   }
}
