/*
 * Wraps one tree node as a search hit, giving its text, its line via the editor's panel, and, for
 * image content only, its picture. The picture is decoded once from the model's data store and
 * kept, and each fitted size asked for gets a scaled copy that is cached by that size. getImage
 * can block while reading and while waiting for scaling, so callers that ask for it on every paint
 * or row update, like the renderer and the table in this package, depend on these caches.
 */
package jp.drarelor.treeeditor.plugin.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;

import jp.drarelor.treeeditor.ITreeEditorPanel;
import jp.drarelor.treeeditor.ITreeNodePanel;
import jp.drarelor.treeeditor.RichContent;
import jp.drarelor.treeeditor.TreeNode;
import jp.drarelor.treeeditor.TreeNodeDataManager;
import jp.drarelor.treeeditor.image.ImageContent;

/**
 * <p>
 * デフォルトの{@link SearchItem}
 * 実装。
 * </p>
 */
public class DefaultSearchItem implements SearchItem {

	/**
	 * エディタパネル
	 */
	private ITreeEditorPanel editorPanel = null;
	
	/**
	 * ノード
	 */
	private TreeNode node = null;
	
	/**
	 * キャッシュ済み画像
	 */
	private Image cachedImage = null;
	
	/**
	 * リサイズキャッシュ画像
	 */
	private HashMap<Dimension, Image> resizedImage = null;
	
	/**
	 * インスタンス生成。
	 * 
	 * @param editorPanel エディタパネル
	 * @param node ノード
	 */
	public DefaultSearchItem(ITreeEditorPanel editorPanel, TreeNode node) {
		super();
		
		// Both are required because getNumber and getImage use them with no further checks.
		if (editorPanel == null || node == null) {
			throw new IllegalArgumentException();
		}
		
		this.editorPanel = editorPanel;
		this.node = node;
		
		this.cachedImage = null;
		this.resizedImage = new HashMap<Dimension, Image>();
	}

	/*
	 * (非 Javadoc)
	 * @see jp.drarelor.treeeditor.plugin.ui.SearchItem#getNumber()
	 */
	@Override
	public int getNumber() {
		// When the editor has no panel for this node, the number reported is 0.
		ITreeNodePanel panel = this.editorPanel.getPanel(this.node);
		
		if (panel == null) {
			return 0;
		}
		
		return panel.getLine();
	}

	/*
	 * (非 Javadoc)
	 * @see jp.drarelor.treeeditor.plugin.ui.SearchItem#getTreeNode()
	 */
	@Override
	public TreeNode getTreeNode() {
		return this.node;
	}

	/*
	 * (非 Javadoc)
	 * @see jp.drarelor.treeeditor.plugin.ui.SearchItem#getImage(java.awt.Component, java.awt.Dimension)
	 */
	@Override
	public Image getImage(Component source, Dimension size)
			throws IOException, InterruptedException {
		RichContent content = this.node.getContent();
		if (content == null) {
			return null;
		}
		
		// 画像コンテンツのみ対象
		if (!(content instanceof ImageContent)) {
			return null;
		}
		ImageContent imageContent = (ImageContent) content;
		
		// If ImageIO.read returns null for undecodable data, cachedImage stays null and the next
		// call opens and reads the stream again.
		if (this.cachedImage == null) {
			InputStream in = null;
			try {
				in = imageContent.getInputStream(this.editorPanel.getModel().
						getDataStore());
				this.cachedImage = ImageIO.read(in);
			} finally {
				// Runs even when getInputStream or read throws, so the stream is not left open.
				TreeNodeDataManager.close(in);
				in = null;
			}
		}
		
		// A null size asks for the unscaled image. Data the reader can't decode gives no image.
		if (size == null || this.cachedImage == null) {
			return this.cachedImage;
		}
		
		// ImageIO gives a fully decoded image, so its width and height are known at once without
		// an observer.
		Dimension imageSize = new Dimension(this.cachedImage.getWidth(null),
				this.cachedImage.getHeight(null));
		// The cache key is the fitted size from getSmallerDimension, not the raw request, so
		// requests that fit to the same size share one entry; Dimension compares by width and
		// height.
		size = ImageRendererComponent.getSmallerDimension(imageSize, size.width, 
				size.height);
		
		if (this.resizedImage.containsKey(size)) {
			return this.resizedImage.get(size);
		}
		
		// リサイズ
		Image resized = this.cachedImage.getScaledInstance(size.width, size.height, 
				Image.SCALE_FAST);
		// MediaTrackerで生成完了を保証
		MediaTracker tracker = new MediaTracker(source);
		// getScaledInstance produces its pixels asynchronously; waiting here means a returned
		// image is complete, and an interrupt surfaces as InterruptedException to the caller.
		tracker.addImage(resized, 0);
		tracker.waitForAll();
		
		// Entries are never removed, so each distinct fitted size stays cached for the life of
		// this item.
		this.resizedImage.put(size, resized);
		
		return resized;
	}

	/*
	 * (非 Javadoc)
	 * @see jp.drarelor.treeeditor.plugin.ui.SearchItem#getText()
	 */
	@Override
	public String getText() {
		return this.node.getText();
	}

}
