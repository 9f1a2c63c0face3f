package jp.drarelor.treeeditor.userdocument.richeditor;

/**
 * UI 上のカーソル位置(行と桁、いずれも 0 始まり).
 */
public class RichEditorCaretPosition {

    private final int cols;

    private final int rows;

    /**
     * @param cols
     *            行頭からの桁
     * @param rows
     *            行番号
     */
    public RichEditorCaretPosition(int cols, int rows) {
        this.cols = cols;
        this.rows = rows;
    }

    /**
     * 行頭からの桁を取得
     */
    public int getCols() {
        return this.cols;
    }

    /**
     * 行番号を取得
     */
    public int getRows() {
        return this.rows;
    }

}
