/*
 * Lets menu items built for scripts be adjusted per script. The item is passed untyped as Object.
 */
package jp.drarelor.appdoit.scripting;

import java.io.IOException;

import jp.drarelor.appdoit.model.Script;

/**
 * スクリプトメニューに追加したアイテムを装飾するための機能。
 *
 */
public interface MenuItemDecorator {

    public void decorateMenuItem(Script script, Object menuItem) throws IOException ;

}
