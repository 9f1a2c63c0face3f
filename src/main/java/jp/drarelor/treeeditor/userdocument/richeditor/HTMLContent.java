/*
 * Keeps a plain-text form, an HTML form and an optional caret position together. Both strings are
 * required, while the caret may be null.
 */
package jp.drarelor.treeeditor.userdocument.richeditor;

/**
 * テキスト表現、HTML 表現、UI 上のカーソル位置の組.
 */
public class HTMLContent {

    private final String plainText;

    private final String html;

    /**
     * Null when the caret does not apply to this content.
     */
    private final RichEditorCaretPosition cursor;

    /**
     * @param plainText
     *            テキスト表現
     * @param html
     *            html表現
     * @param cursor
     *            カーソル位置(UI表現、null:対象外)
     */
    public HTMLContent(String plainText, String html, RichEditorCaretPosition cursor) {
        if (plainText == null || html == null) {
            throw new IllegalArgumentException();
        }
        this.plainText = plainText;
        this.html = html;
        this.cursor = cursor;
    }

}
