package jp.drarelor.treeeditor.userdocument.richeditor;

/**
 * 独自の文字属性: 背景色. background-color より優先する.
 * 属性のキーは NAME の文字列そのもの.
 */
public final class CSSBackgroundColor {

    /** 属性名 */
    public static final String NAME = "x-background-color";

    private CSSBackgroundColor() {
    }

}
