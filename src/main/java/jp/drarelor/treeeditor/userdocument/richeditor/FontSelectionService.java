package jp.drarelor.treeeditor.userdocument.richeditor;

/**
 * 文字を表示できるフォントを選ぶ為の問い合わせ先.
 */
public interface FontSelectionService {

    /**
     * 指定されたフォントで、文字列全体を表示できるか
     */
    boolean canDisplay(String fontFamily, String text);

    /**
     * 指定されたフォントで、文字を表示できるか
     */
    boolean canDisplay(String fontFamily, char ch);

}
