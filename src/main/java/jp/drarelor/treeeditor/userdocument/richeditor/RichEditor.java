/*
 * A JTextPane that edits HTML through a RichEditorKit. It keeps an optional row-height helper,
 * which the kit can read back through getRowHeightSupport once the constructor sets the editor
 * kit.
 */
package jp.drarelor.treeeditor.userdocument.richeditor;

import javax.swing.JTextPane;

import jp.drarelor.treeeditor.ui.RowHeightSupport;

/**
 * RichEditorKit で HTML を編集するエディタ.
 */
public class RichEditor extends JTextPane {

    private static final long serialVersionUID = 1L;

    private final RowHeightSupport rowHeightSupport;

    public RichEditor() {
        this(null);
    }

    /**
     * @param rowHeightSupport
     *            行の高さの調整(null:調整しない)
     */
    public RichEditor(RowHeightSupport rowHeightSupport) {
        // RichEditorKit.install で参照されるので、キットより先に設定する
        this.rowHeightSupport = rowHeightSupport;
        setEditorKit(new RichEditorKit());
    }

    /**
     * 行の高さの調整を取得(null:調整しない)
     */
    public RowHeightSupport getRowHeightSupport() {
        return this.rowHeightSupport;
    }

}
