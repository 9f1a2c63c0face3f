/*
 * Adapts a Swing JMenuItem to the JSMenuItem interface by forwarding text and tooltip to it and
 * translating icons and accelerators, where a key code of 0 means "no accelerator" both when
 * setting and when reading it back.
 */
package jp.drarelor.treeeditor.js.swing;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import jp.drarelor.tarp.desktop.WidgetMaker;
import jp.drarelor.treeeditor.js.JSAppContext;
import jp.drarelor.treeeditor.js.JSMenuItem;

/**
 * 各プラットフォーム用のメニュー項目を実装するクラスです。
 *
 * @see jp.drarelor.treeeditor.js.JSMenuItem
 *
 */
public class JSSwingMenuItem extends JSSwingContainer implements JSMenuItem {

	/** メニュー項目本体 */
	private JMenuItem menuItem;

	/**
	 * menuItemを対応するjs用のクラスにラップします。
	 *
	 * @param owner この子が属する親コンポーネントの対応するjsコンポーネント
	 * @param menuItem 対応するjs用のクラスにラップするオブジェクト
	 * @exception IllegalArgumentException menuItemがnullの場合
	 */
	public JSSwingMenuItem(JSAppContext owner, JMenuItem menuItem) {
		// The superclass constructor has to run first, so it receives menuItem before the null
		// check below can reject it.
		super(owner, menuItem);
		if (menuItem == null) {
			throw new IllegalArgumentException();
		}
		this.menuItem = menuItem;
	}

	public String getText() {
		return menuItem.getText();
	}

	public String getIcon() {
		throw new UnsupportedOperationException();
	}

	public int getKey() {
		KeyStroke key = menuItem.getAccelerator();
		if (key == null) {
			return 0;
		}
		return key.getKeyCode();
	}

	public int getModifier() {
		KeyStroke key = menuItem.getAccelerator();
		if (key == null) {
			return 0;
		}
		return key.getModifiers();
	}

	public String getTooltips() {
		return menuItem.getToolTipText();
	}

	public void setIcon(String icon) {
		Image image = null;
		// A null name skips the lookup; both that case and a lookup that yields null remove the
		// current icon rather than keep the old one.
		if (icon != null) {
			image = WidgetMaker.getImage(menuItem, "/" + icon);
		}
		if (image != null) {
			menuItem.setIcon(new ImageIcon(image));
		}
		else {
			menuItem.setIcon(null);
		}
	}

	public void setKeyStroke(int key, int modifier) {
		KeyStroke accs = null;
		// Key 0 leaves accs null, so the accelerator is removed and the modifier passed along is
		// dropped; getKey and getModifier then both return 0.
		if (key != 0) {
			accs = KeyStroke.getKeyStroke(key, modifier);
		}
		menuItem.setAccelerator(accs);
	}

	public void setText(String text) {
		menuItem.setText(text);
	}

	public void setTooltips(String tooltips) {
		menuItem.setToolTipText(tooltips);
	}
}
