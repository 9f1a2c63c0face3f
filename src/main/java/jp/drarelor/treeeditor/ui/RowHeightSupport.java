package jp.drarelor.treeeditor.ui;

import java.awt.Font;

/**
 * 行の高さを揃える為に、表示に使うフォントを調整する.
 */
public interface RowHeightSupport {

	/**
	 * 表示倍率を適用済みのフォントから、実際に表示に使うフォントを得る
	 *
	 * @param scaledFont
	 *            表示倍率を適用済みのフォント
	 * @return 表示に使うフォント
	 */
	Font wrap(Font scaledFont);

}
