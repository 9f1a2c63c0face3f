/*
 * Adapts a Swing JButton to the JSToolBarItem interface, forwarding text and tooltip to the button
 * and loading icons by a "/"-prefixed name through WidgetMaker; the key-stroke methods and reading
 * the icon throw UnsupportedOperationException.
 */
package jp.drarelor.treeeditor.js.swing;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import jp.drarelor.tarp.desktop.WidgetMaker;
import jp.drarelor.treeeditor.js.JSAppContext;
import jp.drarelor.treeeditor.js.JSToolBarItem;

/**
 * 各プラットフォーム用のツールバー項目を実装するクラスです。
 *
 * @see jp.drarelor.treeeditor.js.JSToolBarItem
 *
 */
public class JSSwingToolBarItem extends JSSwingContainer implements JSToolBarItem {

	/** ツールバー項目本体 */
	private JButton button;

	/**
	 * buttonを対応するjs用のクラスにラップします。
	 *
	 * @param owner この子が属する親コンポーネントの対応するjsコンポーネント
	 * @param button 対応するjs用のクラスにラップするオブジェクト
	 * @exception IllegalArgumentException buttonがnullの場合
	 */
	public JSSwingToolBarItem(JSAppContext owner, JButton button) {
		// As in the menu item wrapper, the superclass receives button before the null check can
		// run, since super must be called first.
		super(owner, button);
		if (button == null) {
			throw new IllegalArgumentException();
		}
		this.button = button;
	}

	public String getText() {
		return button.getText();
	}

	public String getIcon() {
		throw new UnsupportedOperationException();
	}

	public int getKey() {
		throw new UnsupportedOperationException();
	}

	public int getModifier() {
		throw new UnsupportedOperationException();
	}

	public String getTooltips() {
		return button.getToolTipText();
	}

	public void setIcon(String icon) {
		Image image = null;
		// With a null name, or when the lookup yields null, the button's icon is removed instead
		// of the old one being kept.
		if (icon != null) {
			image = WidgetMaker.getImage(button, "/" + icon);
		}
		if (image != null) {
			button.setIcon(new ImageIcon(image));
		}
		else {
			button.setIcon(null);
		}
	}

	public void setKeyStroke(int key, int modifier) {
		throw new UnsupportedOperationException();
	}

	public void setText(String text) {
		button.setText(text);
	}

	public void setTooltips(String tooltips) {
		button.setToolTipText(tooltips);
	}
}
