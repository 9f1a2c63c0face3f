package jp.drarelor.appdoit.ui;

import java.io.IOException;

import jp.drarelor.appdoit.model.Script;
import jp.drarelor.appdoit.scripting.MenuItemDecorator;

/**
 * メニューのテキストを変更しないデコレータ
 */
public class NullMenuItemDecorator implements MenuItemDecorator {
    /**
     * メニューをデコレートする(何もしない)
     * @param script スクリプト
     * @param menuItem メニュー項目
     * @throws IOException 入出力エラーが発生した場合
     */
    public void decorateMenuItem(Script script, Object menuItem) throws IOException {
    }

}
