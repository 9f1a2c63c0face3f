package jp.drarelor.treeeditor.userdocument.richeditor;

/**
 * 独自の文字属性: 文字サイズ(pt 単位、例: 12pt). font-size より優先する.
 * 属性のキーは NAME の文字列そのもの.
 */
public final class CSSFontSizePt {

    /** 属性名 */
    public static final String NAME = "x-font-size-pt";

    private CSSFontSizePt() {
    }

}
