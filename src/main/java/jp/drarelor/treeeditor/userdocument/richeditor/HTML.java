/*
 * Wraps an HTML string as a value that never holds null, because the constructor refuses null.
 */
package jp.drarelor.treeeditor.userdocument.richeditor;

/**
 * HTMLの文字列を保持する値.
 */
public class HTML {

    /** HTMLの文字列 */
    private String value;

    /**
     * インスタンスを構築する.
     * @param value HTMLの文字列
     */
    public HTML(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        }
        this.value = value;
    }

    /**
     * HTMLの文字列を取得する.
     * @return HTMLの文字列
     */
    public String getValue() {
        return this.value;
    }
}
