/*
 * Sets or clears a node's attached-file content as a value operation that holds TempContent
 * copies. The first constructor copies the new file into a TempContent through the FileManager,
 * and the second holds null, which setValue treats as clearing the content. setValue builds an
 * AttachedContent from the temporary copy and then disposes the node's previous content in the
 * DataStore. getValue copies the node's current attachment back out into a new TempContent.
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
import jp.drarelor.treeeditor.attachment.AttachedContent;
import jp.drarelor.treeeditor.attachment.TempContent;

/**
 * ノードに添付ファイルのコンテンツを設定する
 * 
 * @see SetImageOp
 */
public class SetFileOp extends SetValueOp<TempContent> {
	private FileManager	fileManager;
	private DataStore	dataStore;

	public SetFileOp(
			TreeNode treeNode,
			FileManager fileManager,
			DataStore dataStore,
			String newFilename,
			long lastModified,
			InputStream newIn)
	throws IOException {
		// The fourth argument is what setValue later writes as the node's update time, through
		// getNodeLastModified, so applying a new file stamps the node with the current time.
		super(treeNode, TempContent.create(
				fileManager, newFilename, lastModified,
				System.currentTimeMillis(), newIn));
		if ((fileManager == null) || (dataStore == null)) {
			throw new IllegalArgumentException();
		}
		this.fileManager = fileManager;
		this.dataStore = dataStore;
	}

	public SetFileOp(
			TreeNode treeNode,
			FileManager fileManager,
			DataStore dataStore) {
		super(treeNode, null);
		if ((fileManager == null) || (dataStore == null)) {
			throw new IllegalArgumentException();
		}
		this.fileManager = fileManager;
		this.dataStore = dataStore;
	}

	@Override
	protected void dispose(TempContent object) {
		if (object != null) {
			object.dispose();
			object = null;
		}
	}

	@Override
	protected void setValue(TreeNode treeNode, TempContent value) {
		if (treeNode == null) {
			throw new IllegalArgumentException();
		}

		RichContent oldContent = treeNode.getContent();
		if (value != null) {
			InputStream in1 = null;
			InputStream in2 = null;
			try {
				// Two separate streams over the same temporary content are opened because the
				// factory's create takes two inputs.
				in1 = value.getContentInputStream(); 
				in2 = value.getContentInputStream(); 
				String filename = value.getFilename();
				RichContentFactory factory =
						treeNode.getRichContentFactory(AttachedContent.class);
				treeNode.setContent(factory.create(dataStore, filename, in1, in2));
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				// Both streams are closed whether or not content creation succeeded.
				TreeNodeDataManager.close(in1);
				in1 = null;
				TreeNodeDataManager.close(in2);
				in2 = null;
			}
			// The node is stamped only when content is set; clearing it leaves the update time as
			// it was.
			treeNode.setUpdate_time(value.getNodeLastModified());
		} else {
			treeNode.setContent(null);
		}

		// The old content is disposed only after the new one is in place, so an IOException above
		// leaves the node's previous content undisposed.
		if (oldContent != null) {
			oldContent.dispose(dataStore);
			oldContent = null;
		}
	}

	@Override
	protected TempContent getValue(TreeNode treeNode) {
		if (treeNode == null) {
			throw new IllegalArgumentException();
		}

		RichContent content = treeNode.getContent();
		if (content == null) {
			return null;
		}

		// Content of any other kind is reported as null, the same as having no content.
		if (!(content instanceof AttachedContent)) {
			return null;
		}

		AttachedContent aContent = (AttachedContent)content;
		InputStream in = null;
		try {
			in = aContent.getContentInputStream(dataStore);
			// The attachment's own update time goes in the file slot and the node's update time in
			// the node slot, so setting this value again restores both.
			return TempContent.create(fileManager, aContent.getFilename(),
					aContent.getUpdateTime(), treeNode.getUpdate_time(), in); 
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			TreeNodeDataManager.close(in);
			in = null;
		}
	}
}
