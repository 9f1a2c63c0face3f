/*
 * Answers position and line questions for a styled document from a map of run elements keyed by
 * model position. The constructor fills the map once through RichEditorKit.getRunElements, and
 * both methods then read that same map.
 */
package jp.drarelor.treeeditor.userdocument.richeditor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.Document;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;

/**
 * 文書の RunElement から行を求める HasMultilineText.
 */
public class DefaultMultilineText implements HasMultilineText {

    private final RichEditorKit kit;

    private final StyledDocument doc;

    /**
     * Keys are model positions. onRunElement only tests whether a key is present, and the whole
     * map is passed back to the kit to work out line starts.
     */
    private final Map<Integer, List<HTMLDocument.RunElement>> elems = new HashMap<Integer, List<HTMLDocument.RunElement>>();

    public DefaultMultilineText(RichEditorKit kit, Document doc) {
        if (kit == null || doc == null) {
            throw new IllegalArgumentException();
        }
        this.kit = kit;
        // The cast throws ClassCastException when doc is not a StyledDocument.
        this.doc = (StyledDocument) doc;
        RichEditorKit.getRunElements(0, this.doc, this.elems);
    }

    @Override
    public boolean onRunElement(int position) {
        return this.elems.containsKey(position);
    }

    @Override
    public List<Integer> getLineSeparatorLocations() {
        return this.kit.getLineSeparatorLocations(this.doc, this.elems);
    }

}
