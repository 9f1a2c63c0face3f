/*
 * Declares the properties a script can read and change on a UI item: its text, a key stroke made
 * of key code and modifier, tooltip text and icon name.
 */
package jp.drarelor.treeeditor.js;

/**
 * JavaScriptで操作対象となるUIインターフェース
 */

public interface JSUIItem {
    String getText();
    void setText(String text);
    
    // キーストロークのキーコードと修飾キー
    int getKey();
    int getModifier();
    
    void setKeyStroke(int keyCode, int modifier);
    
    String getTooltips();
    void setTooltips(String tooltips);
    
    String getIcon();
    void setIcon(String iconName);
    
}
