/*
 * Swing cell component that paints one image scaled down to fit inside a 2-pixel empty border,
 * over a blue background when selected or focused. Subclasses pass the full-size image through
 * init and supply a fitted copy through getImage. paintComponent requests that copy only when the
 * full image does not fit the inner area. getSmallerDimension is the aspect-preserving fit
 * calculation offered for such implementations.
 */
package jp.drarelor.treeeditor.plugin.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * <p>
 * 画像を描画するセルの抽象クラス。
 * 画像はコンポーネントに収まるように縮小して描画する(拡大はしない)。
 * </p>
 */
public abstract class ImageRendererComponent extends JComponent {

	/**
	 * UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 画像の周りの余白
	 */
	private static final int MARGIN = 2;

	/**
	 * 画像を横方向の中央に置く場合はtrue、左に寄せる場合はfalse
	 */
	private boolean center = false;

	/**
	 * 元の大きさの画像
	 */
	private Image image = null;

	/**
	 * 選択されている場合はtrue
	 */
	private boolean selected = false;

	/**
	 * フォーカスがある場合はtrue
	 */
	private boolean hasFocus = false;

	/**
	 * インスタンス生成。
	 * 
	 * @param center 画像を横方向の中央に置く場合はtrue、左に寄せる場合はfalse
	 */
	protected ImageRendererComponent(boolean center) {
		super();

		this.center = center;
		this.image = null;
		this.selected = false;
		this.hasFocus = false;

		// Opaque because paintComponent fills the whole bounds before drawing the image.
		this.setOpaque(true);
		this.setBorder(BorderFactory.createEmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN));
	}

	/**
	 * 元の大きさの画像を設定する。
	 * 
	 * @param image 画像
	 */
	protected void init(Image image) {
		if (image == null) {
			throw new IllegalArgumentException();
		}
		this.image = image;
	}

	/**
	 * 指定の大きさに収まる画像を取得する。
	 * 
	 * @param size 収める大きさ
	 * @return 画像
	 * 
	 * @throws IOException I/O例外が発生した場合。
	 * @throws InterruptedException スレッド例外が発生した場合。
	 */
	protected abstract Image getImage(Dimension size) 
			throws IOException, InterruptedException;

	/**
	 * 選択状態を設定する。
	 * 
	 * @param selected 選択されている場合はtrue
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * フォーカス状態を設定する。
	 * 
	 * @param hasFocus フォーカスがある場合はtrue
	 */
	public void setHasFocus(boolean hasFocus) {
		this.hasFocus = hasFocus;
	}

	/**
	 * 縦横比を保ったまま、指定の幅と高さに収まる大きさを求める。
	 * 収まる場合は元の大きさを返す(拡大はしない)。幅と高さは1以上になる。
	 * 
	 * @param imageSize 画像の大きさ
	 * @param width 収める幅
	 * @param height 収める高さ
	 * @return 新しい大きさ
	 */
	public static Dimension getSmallerDimension(Dimension imageSize, 
			int width, int height) {
		if (imageSize == null) {
			throw new IllegalArgumentException();
		}

		// scale is capped at 1.0 so small images are never enlarged; a 400x200 image into 100x100
		// gives min(0.25, 0.5) = 0.25 and so 100x50, while a 50x20 image keeps scale 1.0.
		double scale = Math.min(1.0, Math.min((double) width / imageSize.width, 
				(double) height / imageSize.height));

		// The casts truncate and max(1, …) stops a thin side collapsing; 1000x1 into 100x100 gives
		// scale 0.1, so 100x0, which becomes 100x1.
		return new Dimension(Math.max(1, (int) (imageSize.width * scale)), 
				Math.max(1, (int) (imageSize.height * scale)));
	}

	/*
	 * (非 Javadoc)
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	@Override
	protected void paintComponent(Graphics g) {
		// 選択とフォーカスはテキストの行と同じく青の背景で示す
		if (this.selected || this.hasFocus) {
			g.setColor(Color.blue);
		} else {
			g.setColor(this.getBackground());
		}
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		// Before init is called only the background is painted.
		if (this.image == null) {
			return;
		}

		Insets insets = this.getInsets();
		int width = this.getWidth() - insets.left - insets.right;
		int height = this.getHeight() - insets.top - insets.bottom;

		// 収まらない場合のみ縮小した画像を取得する
		Image drawn = this.image;
		// AWT reports -1 while an image's size is still unknown, so in that case the comparison
		// fails and the full image is drawn as is.
		if (this.image.getWidth(this) > width || this.image.getHeight(this) > height) {
			try {
				// The inner area is clamped to at least 1x1, so getImage never gets zero or
				// negative sizes when the component is smaller than its border.
				drawn = this.getImage(new Dimension(Math.max(1, width), Math.max(1, height)));
			} catch (IOException e) {
				// paintComponent cannot throw checked exceptions, so both kinds are rethrown
				// unchecked.
				throw new RuntimeException(e);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}

		int x = insets.left;
		if (this.center) {
			// Only the horizontal position depends on center, while the vertical one is always
			// centred; an inner width of 100 and a drawn width of 60 give x = 2 + 20 = 22.
			x += (width - drawn.getWidth(this)) / 2;
		}
		int y = insets.top + (height - drawn.getHeight(this)) / 2;
		g.drawImage(drawn, x, y, this);
	}

}
