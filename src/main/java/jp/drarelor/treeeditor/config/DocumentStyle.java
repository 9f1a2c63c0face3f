package jp.drarelor.treeeditor.config;

import jp.drarelor.treeeditor.TreeNode;

/**
 * 文書のスタイル. XMLEncoderでstyle.xmlに保存されるBean.
 */
public class DocumentStyle {
	/**
	 * 新しいノードのスタイル. なければnull.
	 */
	private TreeNode defaultStyle;

	/**
	 * 既定のスタイルを返す. 呼ぶたびに新しいインスタンスになる.
	 * @return スタイル.
	 */
	public static DocumentStyle getDefault() {
		return new DocumentStyle();
	}

	/**
	 * 保存される値をすべて写す.
	 * @param from 写し元.
	 * @param to 写し先.
	 */
	public static void copy(final DocumentStyle from, final DocumentStyle to) {
		if ((from == null) || (to == null)) throw new IllegalArgumentException();
		to.setDefaultStyle(from.getDefaultStyle());
	}

	public TreeNode getDefaultStyle() {
		return defaultStyle;
	}

	public void setDefaultStyle(final TreeNode defaultStyle) {
		this.defaultStyle = defaultStyle;
	}
}
