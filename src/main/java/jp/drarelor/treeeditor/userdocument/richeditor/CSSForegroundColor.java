package jp.drarelor.treeeditor.userdocument.richeditor;

/**
 * 独自の文字属性: 文字色(CSS2 の色表現). color より優先する.
 * 属性のキーは NAME の文字列そのもの.
 */
public final class CSSForegroundColor {

    /** 属性名 */
    public static final String NAME = "x-color";

    private CSSForegroundColor() {
    }

}
