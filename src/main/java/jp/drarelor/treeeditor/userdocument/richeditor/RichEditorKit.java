/*
 * Extends the Swing HTML editor kit so that text is measured and painted with a font picked per
 * character, with glyph fonts scaled by a zoom factor. Reading copies the whole input and can
 * first normalize it by round-tripping it through a second kit. It then wraps any input not
 * starting with an html tag in html, head and body before the standard parser runs. Writing walks
 * the run elements offset by offset, turns their attributes into span styles or font tags, and
 * joins the lines as margin-free paragraphs, or as plain lines when no tags are wanted. The view
 * factory swaps every glyph view for a ScalableGlyphView, whose painter splits each run into
 * MultipleFontSelector pieces, and wraps every other view in a delegating WrappedView that caps
 * widths to the attached pane. Static helpers collect run elements per offset, detect line
 * separators, compare attribute sets and back the row and column caret conversions.
 */
package jp.drarelor.treeeditor.userdocument.richeditor;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JEditorPane;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabExpander;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import jp.drarelor.treeeditor.TreeNodeDataManager;
import jp.drarelor.treeeditor.ui.RowHeightSupport;

/**
 * <pre>
 * HTMLEditorKit の機能を拡張するクラス.
 *   - 1文字に、1つのフォントが対応するようになるようにする
 *   - 表示倍率に応じてフォントを拡大縮小する
 * </pre>
 */
public class RichEditorKit extends HTMLEditorKit implements FontSelectionService {

    private static final long serialVersionUID = 1L;

    /**
     * Tells adjustShape whether a caret shape keeps its width; modelToView picks DUMMY when the
     * selector reports the position as not valid, and NORMAL otherwise.
     */
    private enum CharacterType {
        NORMAL,
        DUMMY,
    }

    /**
     * Debug output only: throws IllegalArgumentException on a null stream or element, then prints
     * one line holding the element class, its start-end offsets and every attribute as name(name
     * class)=value (value class).
     */
    public static void dumpElement(PrintStream out, Element element) {
        if (out == null || element == null) {
            throw new IllegalArgumentException();
        }
        StringBuffer buf = new StringBuffer();
        AttributeSet attrs = element.getAttributes();
        Enumeration<?> names = attrs.getAttributeNames();
        while (names.hasMoreElements()) {
            Object name = names.nextElement();
            // A comma goes only between entries, so an element without attributes prints an empty
            // list after the offsets.
            if (buf.length() > 0) {
                buf.append(",");
            }
            Object val = attrs.getAttribute(name);
            String valType = "";
            if (val != null) {
                valType = " ("+val.getClass().getName() + ")";
            }
            // valType was taken before this swap, so a tag value still shows HTML.Tag's class name
            // while its text gains the breaksFlow flag.
            if (val instanceof HTML.Tag) {
                HTML.Tag tag = (HTML.Tag) val;
                val = tag.toString() + ": breaksFlow="+tag.breaksFlow();
            }
            buf.append(name + "(" + name.getClass() + ")" + "=" + val + valType);
        }
        out.println("+ " + element.getClass() + ": "+element.getStartOffset()+"-"+element.getEndOffset()+": "+buf);
    }

    /**
     * 文字位置ごとの RunElement を収集し、終端位置を返す
     */
    public static int getRunElements(int depth, StyledDocument doc, Map<Integer, List<HTMLDocument.RunElement>> elems) {
        // Runs the private recursive overload over each root element at depth+1, so a caller
        // passing 0 makes each root depth 1, the level at which the first-child skip rule applies.
        // The map is filled in place; the result is the largest end offset seen.
        if (doc == null) {
            throw new IllegalArgumentException();
        }
        if (elems == null) {
            throw new IllegalArgumentException();
        }
        // Starts at 0, so a document with no root elements yields 0 and leaves the map untouched.
        int endPosition = 0;
        for (Element rootElem: doc.getRootElements()) {
            int subEndPosition = getRunElements(depth+1, rootElem, elems);
            if (subEndPosition > endPosition) {
                endPosition = subEndPosition;
            }
        }
        return endPosition;
    }

    /**
     * 実体参照に変換
     */
    public static String toEntityRef(String part) {
        // Rejects null; each replaceAll then treats its first argument as a regular expression and
        // works on the output of the call before it, so the order of these steps matters.
        if (part == null) {
            throw new IllegalArgumentException();
        }
        part = part.replaceAll("&", "");
        part = part.replaceAll("", "");
        part = part.replaceAll(" ", "");
        part = part.replaceAll("\t", "");
        part = part.replaceAll("<", "");
        part = part.replaceAll(">", "");
        part = part.replaceAll(new String(new char[] {}), ""+Integer.toHexString('\ufeff').toUpperCase()+";");
        return part;
    }

    /**
     * 表示できない文字を除去(ダミー・ステータス文字等)
     */
    public static String removeNonDisplayable(String part) {
        // Used by plain-text output in place of toEntityRef; null is rejected rather than passed
        // through.
        if (part == null) {
            throw new IllegalArgumentException();
        }
        // 非表示部分を除去
        part = part.replaceAll(new String(new char[] {}), "");
        return part;
    }


    /**
     * Two sets count as equal when their normalized views match: only color, font-style,
     * font-weight, font-family, font-size and background-color survive
     * getNormalizedAttributeValue, and their default values are dropped. So an explicit black
     * color equals no color at all, and any other attribute, such as the element name, is ignored.
     * Each mismatch prints its reason to standard error before false is returned.
     */
    public static boolean
    equalsAttrs(AttributeSet attrs1, AttributeSet attrs2) {
        if (attrs1 == null || attrs2 == null) {
            throw new IllegalArgumentException();
        }
        // 属性名の収集
        Map<String, String> names1 = new HashMap<String, String>();
        // Keys are name.toString(), so a CSS attribute and a plain String name with the same text
        // share one slot and the one enumerated last wins.
        Enumeration<?> names = attrs1.getAttributeNames();
        while (names.hasMoreElements()) {
            Object name = names.nextElement();
            String value = getNormalizedAttributeValue(attrs1, name);
            if (value == null) {
                continue;
            }
            names1.put(name.toString(), value);
        }
        Map<String, String> names2 = new HashMap<String, String>();
        names = attrs2.getAttributeNames();
        while (names.hasMoreElements()) {
            Object name = names.nextElement();
            String value = getNormalizedAttributeValue(attrs2, name);
            if (value == null) {
                continue;
            }
            names2.put(name.toString(), value);
        }
        // 属性名の比較
        if (names1.size() != names2.size()) {
            System.err.println("nameSet1.size() != nameSet2.size()");
            return false;
        }
        for (String name: names1.keySet()) {
            if (!names2.containsKey(name)) {
                System.err.println("nameSet1: nameSet2: "+name);
                return false;
            }
        }
        for (String name: names2.keySet()) {
            if (!names1.containsKey(name)) {
                System.err.println("nameSet2: nameSet1: "+name);
                return false;
            }
        }
        // 値の比較
        for (String name: names2.keySet()) {
            // The key sets are equal by now, so both lookups return non-null strings and the
            // comparison is plain string equality of the normalized text.
            if (!names1.get(name).equals(names2.get(name))) {
                System.err.println("value1("+name+"): value2("+name+"): "+names1.get(name)+", "+names2.get(name));
                return false;
            }
        }
        return true;
    }


    /**
     * Returns the largest end offset in the element tree, not getLength(), so it can differ from
     * the document length; the cast throws ClassCastException for a document that is not a
     * StyledDocument.
     */
    public static int getActualLength(Document doc) {
        if (doc == null) {
            throw new IllegalArgumentException();
        }
        return getRunElements(0, (StyledDocument) doc, new HashMap<Integer, List<HTMLDocument.RunElement>>());
    }

    /**
     * Elementの最小 endOffset を取得
     *
     * @param elems
     *            対象のエレメントリスト
     * @return 最小の endOffset（elems が 0 size なら null = 対象なし）
     */
    public static Integer getMinEndOffset(List<HTMLDocument.RunElement> elems) {
        // Used by write to find where the current group of runs stops; with several runs covering
        // one offset, the earliest end bounds the piece.
        if (elems == null) {
            throw new IllegalArgumentException();
        }
        // Stays null for an empty list, which callers must handle; write only calls this when the
        // list is non-empty.
        Integer min = null;
        for (HTMLDocument.RunElement elem: elems) {
            int endOffset = elem.getEndOffset();
            if (min == null) {
                min = endOffset;
                continue;
            }
            min = Math.min(min, endOffset);
        }
        return min;
    }

    /**
     * 最初の改行位置を取得する. 但し、内容のある行の後に改行が検出された場合は、null
     *
     * @param targetDoc
     *            対象の文書
     * @return 最初の改行位置 無い場合は null<br/>
     */
    public static Integer checkEmptyLine(StyledDocument targetDoc) {
        // Walks every offset that has run elements in ascending order and tracks whether content
        // appeared since the last separator. Example "\nabc": the separator at 0 has no content
        // before it and nothing follows "abc", so 0 is returned. Example "abc\n": the separator at
        // 3 follows content, so null is returned.
        if (targetDoc == null) {
            throw new IllegalArgumentException();
        }
        Map<Integer, List<HTMLDocument.RunElement>> elems = new HashMap<Integer, List<HTMLDocument.RunElement>>();
        getRunElements(0, targetDoc, elems);
        // The map has no order, so the keys are sorted to make the walk follow document order.
        Integer[] keys = elems.keySet().toArray(new Integer[0]);
        Arrays.sort(keys);
        boolean hasContent = false;
        Integer firstSepKey = null;
        List<Integer> contentSeps = new ArrayList<Integer>();
        for (Integer key: keys) {
            boolean sep = false;
            try {
                // The key can reach the element end past getLength(); a BadLocationException there
                // is only printed, and that offset is then judged by its attributes alone.
                String part = targetDoc.getText(key, 1);
                if (part.length() > 0) {
                    if (part.charAt(0) == '\ufeff') {
                        // ダミー文字はスキップ
                        continue;
                    }
                    if (part.charAt(0) == '\r' || part.charAt(0) == '\n') {
                        sep = true;
                    }
                }
            } catch (BadLocationException e) {
                e.printStackTrace();
            }
            boolean other = false;

            // A run counts as content once it has one non-null attribute and is not a separator; a
            // run whose attributes are all null or unnamed counts as neither.
            for (HTMLDocument.RunElement elem: elems.get(key)) {
                AttributeSet attrSet = elem.getAttributes();
                Enumeration<?> attrNames = attrSet.getAttributeNames();
                // 改行エレメント以外が存在するか?
                while (!sep && attrNames.hasMoreElements()) {
                    Object attrName = attrNames.nextElement();
                    if (attrName == null) {
                        continue;
                    }
                    Object attrValue = attrSet.getAttribute(attrName);
                    if (attrValue == null) {
                        continue;
                    }
                    if (isLineSeparator(elem)) {
                        sep = true;
                        break;
                    } else {
                        other = true;
                    }
                }
            }
            if (other && !sep) {
                hasContent = true;
            }
            // Each separator resets hasContent, so only content between two separators, or before
            // the first one, can mark a separator as following content.
            if (sep) {
                if (firstSepKey == null) {
                    firstSepKey = key;
                }
                if (hasContent) {
                    contentSeps.add(key);
                }
                hasContent = false;
            }
        }
        // Any separator that followed content yields null; otherwise the first separator offset is
        // returned, or null when the document has none.
        if (contentSeps.size() > 0) {
            return null;
        } else {
            return firstSepKey;
        }
    }

    /**
     * 改行エレメントか?
     */
    public static boolean isLineSeparator(HTMLDocument.RunElement elem) {
        // Two tests, each against a fixed literal: the text of the element's NameAttribute, then
        // any attribute whose name matches the second literal and whose value reads "true" in any
        // case.
        if (elem == null) {
            throw new IllegalArgumentException();
        }
        // JDK依存措置
        Object nameValue = elem.getAttribute(StyleConstants.NameAttribute);
        if (nameValue != null && nameValue.toString().equalsIgnoreCase("")) {
            return true;
        }
        Object crValue = null;
        AttributeSet attrs = elem.getAttributes();
        Enumeration<?> attrNames = attrs.getAttributeNames();
        // The loop does not stop at a match, so when several attribute names match, the value of
        // the last one enumerated is the one tested.
        while (attrNames.hasMoreElements()) {
            Object attrName = attrNames.nextElement();
            if (attrName.toString().equalsIgnoreCase("")) {
                crValue = attrs.getAttribute(attrName);
            }
        }
        if (crValue != null && "true".equalsIgnoreCase(crValue.toString())) {
            return true;
        }
        return false;
    }

    /**
     * 指定位置の文字が改行か
     */
    public static boolean isLineSeparator(StyledDocument doc, int index) throws BadLocationException {
        // A raw '\n' or '\r' at the offset is enough; otherwise the character element must be a
        // RunElement that passes the attribute test. getText throws BadLocationException for an
        // offset outside the document.
        if (doc == null) {
            throw new IllegalArgumentException();
        }
        String startChar = doc.getText(index, 1);
        if (startChar.equals("\n") || startChar.equals("\r")) {
            return true;
        }
        Element targetElement = doc.getCharacterElement(index);
        if (!(targetElement instanceof HTMLDocument.RunElement)) {
            return false;
        }
        HTMLDocument.RunElement targetRunElement = (HTMLDocument.RunElement) targetElement;
        if (isLineSeparator(targetRunElement)) {
            return true;
        }
        return false;
    }

    /**
     * 関連するフォント一覧を取得する(ダミー文字等のフォントは除外する)
     *
     * @param source
     *            起点となるエディタ
     * @param targetElements
     *            targetText の各文字位置に対応するエレメント
     * @param targetText
     *            処理対象の文字列
     * @param selected
     *            選択範囲の属性
     * @return 含まれるフォント
     */
    public static Set<Font> getRelatedFonts(RichEditor source, List<Element> targetElements, String targetText, AttributeSet selected) {
        // Distinct fonts of the pieces getRelatedViews finds; pieces without a font are skipped,
        // so the set can be empty even for non-empty text.
        if (source == null || targetElements == null || selected == null) {
            throw new IllegalArgumentException();
        }
        // A HashSet keeps one entry per equal Font, so several characters in the same font add it
        // once.
        Set<Font> selectedFonts = new HashSet<Font>();
        for (GlyphView arranged: getRelatedViews(source, targetElements, targetText, selected)) {
            Font font = arranged.getFont();
            if (font == null) {
                continue;
            }
            selectedFonts.add(font);
        }
        return selectedFonts;
    }

    /**
     * 関連するビュー一覧を取得する(ダミー文字等のビューは除外する)
     *
     * @param source
     *            起点となるエディタ
     * @param targetElements
     *            targetText の各文字位置に対応するエレメント
     * @param targetText
     *            処理対象の文字列
     * @param selected
     *            選択範囲の属性
     * @return 含まれるGlyphView
     */
    public static Set<GlyphView> getRelatedViews(RichEditor source, List<Element> targetElements, String targetText, AttributeSet selected) {
        // Builds a fresh view for each character's element and asks a MultipleFontSelector for its
        // non-dummy pieces. Failures are reported as warnings, and processing goes on with the
        // next character.
        if (source == null || targetElements == null || selected == null) {
            throw new IllegalArgumentException();
        }
        Set<GlyphView> selectedViews = new HashSet<GlyphView>();
        // The editor's kit must be a RichEditorKit or the cast throws; getViewFactory returns a
        // new wrapper each time, so these views are throw-away and never join the editor's view
        // tree.
        RichEditorKit editorKit = (RichEditorKit) source.getEditorKit();
        ViewFactory viewFactory = editorKit.getViewFactory();

        // Character i pairs with element i; the loop stops at the shorter of the text and the
        // element list, so surplus entries on either side are ignored.
        for (int i = 0; i < targetText.length() && i < targetElements.size(); i++) {
            char ch = targetText.charAt(i);
            Element element = targetElements.get(i);

            View view = viewFactory.create(element);
            // Only elements the wrapper turns into ScalableGlyphView pass this test; a WrappedView
            // is not a GlyphView, so block-level elements add nothing.
            if (view instanceof GlyphView) {
                try {
                    // The selector covers just this one character, offsets 0 to 1 of the given
                    // string; a NullGlyphPainter is passed in as the painter for the pieces.
                    MultipleFontSelector selector =
                        new MultipleFontSelector(editorKit, (GlyphView) view, String.valueOf(ch), 0, 1);
                    for (GlyphView arranged: selector.getGlyphViews(new NullGlyphPainter(), MultipleFontSelector.ViewType.NO_DUMMY)) {
                        selectedViews.add(arranged);
                    }
                } catch (BadLocationException e) {
                    System.err.println("Warning: " + e.getClass().getName() + ": " + e.getMessage());
                }
            }
        }
        return selectedViews;
    }

    /**
     * 属性値の正規化
     */
    private static String getNormalizedAttributeValue(AttributeSet attrs, Object name) {
        // A null result means either not compared or a default value. Example: font-weight
        // "normal" gives null, while "bold" gives "bold". Any attribute name outside the six
        // handled here always gives null, and so does an absent value.
        if (attrs == null || name == null) {
            throw new IllegalArgumentException();
        }
        Object v = attrs.getAttribute(name);
        if (v == null) {
            return null;
        }
        String sname = name.toString();
        String sv = v.toString();
        if (sname.equals("color")) {
            if (sv.equals("black")) {
                return null;
            }
            if (sv.equals("#000")) {
                return null;
            }
            if (sv.equals("")) {
                return null;
            }
            return sv;
        } else if (sname.equals("font-style")) {
            if (sv.equals("normal")) {
                return null;
            }
            return sv;
        } else if (sname.equals("font-weight")) {
            if (sv.equals("normal")) {
                return null;
            }
            return sv;
        } else if (sname.equals("font-family")) {
            if (sv.equals("auto")) {
                return null;
            }
            return sv;
        } else if (sname.equals("font-size")) {
            if (sv.equals("auto")) {
                return null;
            }
            return sv;
        } else if (sname.equals("background-color")) {
            if (sv.equals("transparent")) {
                return null;
            }
            return sv;
        } else {
            return null;
        }
    }


    /**
     * 文字位置ごとの RunElement を収集し、終端位置を返す
     */
    private static int getRunElements(int depth, Element element, Map<Integer, List<HTMLDocument.RunElement>> elems) {
        // Depth-first walk. A branch returns the larger of its own end offset and its children's
        // results. A run element is added to the list of every offset in its half-open range, so a
        // run from 3 to 6 lands under keys 3, 4 and 5. Any other leaf only reports its end offset.
        if (element == null) {
            throw new IllegalArgumentException();
        }
        if (elems == null) {
            throw new IllegalArgumentException();
        }
        if (element instanceof AbstractDocument.BranchElement) {
            AbstractDocument.BranchElement branch = (AbstractDocument.BranchElement) element;
            int endPosition = element.getEndOffset();
            for (int i = 0; i < branch.getElementCount(); i++) {
                Element childElem = branch.getElement(i);
                // Only at depth 1, the children of a root element when called from the public
                // overload, is a first child that is a branch spanning exactly offsets 0 to 1
                // skipped, together with every run inside it.
                if (depth == 1 && i == 0
                && childElem instanceof AbstractDocument.BranchElement
                && childElem.getStartOffset() == 0
                && childElem.getEndOffset() == 1
                ) { // JDK依存：先頭の 0-1 のブランチエレメントは除外
                    continue;
                }
                int subEndPosition = getRunElements(depth + 1, childElem, elems);
                if (subEndPosition > endPosition) {
                    endPosition = subEndPosition;
                }
            }
            return endPosition;
        } else if (element instanceof HTMLDocument.RunElement) {
            HTMLDocument.RunElement runElem = (HTMLDocument.RunElement) element;
            for (int i = runElem.getStartOffset(); i < runElem.getEndOffset(); i++) {
                List<HTMLDocument.RunElement> elemList = elems.get(i);
                if (elemList == null) {
                    elemList = new ArrayList<HTMLDocument.RunElement>();
                    elems.put(i, elemList);
                }
                elemList.add(runElem);
            }
        }
        return element.getEndOffset();
    }

    /**
     * 表示領域を調整する ダミー文字は表示上、0幅にする
     */
    private static Shape adjustShape(Shape shape, CharacterType charType) {
        // A null shape passes through unchanged, but a null type is rejected, and only after the
        // null-shape check.
        if (shape == null) {
            return null;
        }
        if (charType == null) {
            throw new IllegalArgumentException();
        }
        // A dummy keeps its x, y and height but gets width 0, so its caret shape has no width.
        if (charType == CharacterType.DUMMY) {
            Rectangle2D target = shape.getBounds2D();
            return new Rectangle2D.Double(target.getX(), target.getY(), 0, target.getHeight());
        }
        return shape;
    }

    /**
     * Zoom factor applied by ScalableGlyphView.getFont. Each view caches its font until a document
     * update clears it, so a new value reaches views only once they are rebuilt or receive an
     * update.
     */
    private double scale = 1.0;

    /**
     * Comes from the RichEditor given to install; when set, every scaled glyph font passes through
     * its wrap method before use.
     */
    private RowHeightSupport rowHeightSupport = null;

    /**
     * Read by WrappedView to cap X-axis spans of branch views at the pane's maximum width; while
     * it is null no capping happens.
     */
    private JEditorPane attachedEditorPane = null;

    /**
     * On by default; the nested kit in normalizeHtml turns it off so that its own read does not
     * normalize again and recurse.
     */
    private boolean forceNormalize = true;


    @Override
    public void install(JEditorPane c) {
        // Runs the base install first, then records the pane. rowHeightSupport is only replaced
        // for a RichEditor, so any other pane keeps the value from an earlier install. deinstall
        // clears the pane but not rowHeightSupport.
        super.install(c);
        if (c instanceof RichEditor) {
            RichEditor re = (RichEditor) c;
            this.rowHeightSupport = re.getRowHeightSupport();
        }
        this.attachedEditorPane = c;
        c.repaint();
    }

    @Override
    public void deinstall(JEditorPane c) {
        this.attachedEditorPane = null;
        super.deinstall(c);
    }

    /**
     * 拡大縮小の指定
     */
    public boolean setScale(double scale) {
        // Uses exact double inequality, so any change returns true; the kit itself triggers no
        // layout or repaint, so acting on the result is up to the caller.
        boolean dirty = false;
        if (this.scale != scale) {
            dirty = true;
        }
        this.scale = scale;
        return dirty;
    }

    /**
     * 拡大縮小の取得
     */
    public double getScale() {
        return this.scale;
    }

    /**
     * 読み込み時の正規化のオンオフ
     */
    public void setForceNormalize(boolean forceNormalize) {
        this.forceNormalize = forceNormalize;
    }

    /**
     * モデル上の位置を、UI上の位置に変換
     *
     * @param doc
     *            対象の文書
     * @param position
     *            モデル上の位置
     * @return 変換結果(null:対象外)
     */
    public RichEditorCaretPosition convertCaretPosition(Document doc, int position) {
        // Wraps the document in a DefaultMultilineText tied to this kit so that both overloads
        // share one conversion path.
        if (doc == null) {
            throw new IllegalArgumentException();
        }
        return convertCaretPosition(new DefaultMultilineText(this, doc), position);
    }

    /**
     * モデル上の位置を、UI上の位置に変換
     *
     * @param doc
     *            対象の文書
     * @param position
     *            モデル上の位置
     * @return 変換結果(null:対象外)
     */
    public RichEditorCaretPosition convertCaretPosition(HasMultilineText doc, int position) {
        // Offsets that are not on a run element give null. Otherwise the line starts are scanned
        // from the end for the last start at or before the offset, which gives the row and column.
        // Example: starts [0, 5, 9] and offset 7 give row 1, column 2. This relies on the list
        // being sorted ascending, as getLineSeparatorLocations returns it.
        if (doc == null) {
            throw new IllegalArgumentException();
        }
        if (!doc.onRunElement(position)) {
            /* 文字のあるところ以外は対象外 */
            return null;
        }
        List<Integer> indexes = doc.getLineSeparatorLocations();
        for (int i = indexes.size() - 1; i >= 0; i--) {
            int offset = indexes.get(i);
            if (offset <= position) {
                return new RichEditorCaretPosition(position - offset, i);
            }
        }
        // Reached only when the offset lies before the first line start, or when there are no line
        // starts at all.
        return null;
    }


    /**
     * UI上の位置を、モデル上の位置に変換
     *
     * @param doc
     *            対象の文書
     * @param position
     *            UI上の位置
     * @return 変換結果
     */
    public Integer convertCaretPosition(HasMultilineText doc, RichEditorCaretPosition position) {
        if (doc == null || position == null) {
            throw new IllegalArgumentException();
        }
        // Reverse mapping: the row's line start plus the column. Example: starts [0, 5, 9] and row
        // 1, column 2 give 7. The column is not checked against the line length, so a large column
        // can run into the next line. A row past the last line gives null.
        List<Integer> indexes = doc.getLineSeparatorLocations();
        if (position.getRows() >= indexes.size()) {
            return null;
        }
        return indexes.get(position.getRows()) + position.getCols();
    }

    /**
     * UI上の位置を、モデル上の位置に変換
     *
     * @param doc
     *            対象の文書
     * @param position
     *            UI上の位置
     * @return 変換結果
     */
    public Integer convertCaretPosition(Document doc, RichEditorCaretPosition position) {
        if (doc == null || position == null) {
            throw new IllegalArgumentException();
        }
        return convertCaretPosition(new DefaultMultilineText(this, doc), position);
    }


    /**
     * カーソル位置情報とともにHTMLを解析する
     *
     * @param plainText
     *            テキスト表現
     * @param html
     *            html表現
     * @param cursor
     *            カーソル位置 UI表現なので注意
     */
    public HTMLContent parseContent(Document doc, String plainText, String html, RichEditorCaretPosition cursor) throws BadLocationException, IOException {
        // The document is only null-checked and never read here. The cursor is not checked: the
        // int overload passes null when the model offset does not convert.
        if (doc == null || plainText == null || html == null) {
            throw new IllegalArgumentException();
        }
        return new HTMLContent(plainText, html, cursor);
    }

    /**
     * カーソル位置情報とともにHTMLを解析する
     *
     * @param plainText
     *            テキスト表現
     * @param html
     *            html表現
     * @param cursor
     *            カーソル位置 モデル表現なので注意
     */
    public HTMLContent parseContent(Document doc, String plainText, String html, int cursor) throws BadLocationException, IOException {
        // The model offset goes through convertCaretPosition first, so an offset that is not on a
        // run element becomes a null cursor.
        if (doc == null || plainText == null || html == null) {
            throw new IllegalArgumentException();
        }
        return parseContent(doc, plainText, html, convertCaretPosition(doc, cursor));
    }


    /**
     * a complete read into the given document from the given stream.
     *
     * @exception IOException on any I/O error
     * @exception BadLocationException if pos represents an invalid 
     *   location within the document.
     */
    @Override
    public void read(Reader in, Document doc, int pos) throws  IOException, BadLocationException {
        // Copies the whole reader into a string, so the input is read to its end before any
        // parsing happens.
        StringWriter sw = new StringWriter();
        TreeNodeDataManager.copy(in, sw);
        String content = sw.toString();
        // 正規化
        content = normalizeHtml(content);
        // html タグで始まらない場合の対応
        if (content.indexOf("<html>") != 0) {
            if (!(content.endsWith("") && content.startsWith(""))) {
                content = "<p style=\"margin: 0px\">" + content + "";
            }
            content = "<html><head></head><body>" + content + "</body></html>";
        }
        // Parsing of the rebuilt string is left to the standard HTML reader at the given position.
        super.read(new StringReader(content), doc, pos);
    }

    /**
     * a complete storing of the given document to the given stream.
     *
     * @param out an output stream
     * @param doc a Document with a valid html structure
     *
     * @exception IOException on any I/O error
     * @exception BadLocationException if pos represents an invalid
     *   location within the document.
     */
    @Override
    public void write(Writer out, Document doc, int pos, int len) throws  IOException, BadLocationException {
        // The public form always writes tagged HTML; asPlainText uses the same private routine
        // with tags switched off.
        if (out == null || doc == null) {
            throw new IllegalArgumentException();
        }
        write(out, doc, pos, len, true);
    }

    @Override
    public ViewFactory getViewFactory() {
        // Each call returns a new wrapper around the base factory, so callers do not share wrapper
        // instances; views created through any of them still read this kit's scale, row-height
        // support and attached pane.
        return new ViewFactoryWrapper(super.getViewFactory());
    }


    /**
     * 文字列化
     *
     * @param doc
     *            文書
     * @param offset
     *            文字単位のオフセット
     * @param length
     *            文字単位の長さ
     */
    public String asPlainText(Document doc, int offset, int length) throws BadLocationException {
        // Writes with tags off: no span or font tags, dummy text removed, and lines joined with
        // "\n". A StringWriter does not do real I/O, so IOException is rethrown unchecked.
        if (doc == null) {
            throw new IllegalArgumentException();
        }
        if (!(doc instanceof StyledDocument)) {
            throw new IllegalArgumentException();
        }
        StringWriter sw = new StringWriter();
        try {
            write(sw, doc, offset, length, false);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return sw.toString();
    }

    /**
     * 指定されたフォントで表示できるか
     */
    @Override
    public boolean canDisplay(String fontFamily, String text) {
        if (fontFamily == null || text == null) {
            throw new IllegalArgumentException();
        }
        // Each check builds a plain 12-point font of the family; canDisplayUpTo gives the index of
        // the first character it cannot show, or -1 when all can be shown.
        Font font = new Font(fontFamily, Font.PLAIN, 12);
        int displayUpTo = font.canDisplayUpTo(text);
        if (displayUpTo < 0) { /* 全て表示できる場合は -1 */
            return true;
        }
        return false;
    }

    /**
     * 指定されたフォントで表示できるか
     */
    @Override
    public boolean canDisplay(String fontFamily, char ch) {
        // Same check for one character using Font.canDisplay.
        if (fontFamily == null) {
            throw new IllegalArgumentException();
        }
        Font font = new Font(fontFamily, Font.PLAIN, 12);
        return font.canDisplay(ch);
    }

    /**
     * 改行位置の取得
     */
    public List<Integer> getLineSeparatorLocations(StyledDocument styledDoc, Map<Integer, List<HTMLDocument.RunElement>> elems) {
        // Returns sorted line start offsets. A separator run contributes its end offset, and any
        // other run contributes the offset after each '\n' in its text; the smallest run start is
        // added as the first line start. Example: runs "ab\n" from 1 to 4 and "cd" from 4 to 6
        // give [1, 4].
        if (styledDoc == null || elems == null) {
            throw new IllegalArgumentException();
        }

        List<Integer> indexes = new ArrayList<Integer>();
        Integer minStart = null;
        // A run shows up in the list of every offset it covers and so is visited many times; the
        // set keeps each start offset only once.
        Set<Integer> indexSet = new HashSet<Integer>();
        for (Integer key: elems.keySet()) {
            List<HTMLDocument.RunElement> runElems = elems.get(key);
            if (runElems == null) {
                continue;
            }
            for (HTMLDocument.RunElement runElem: runElems) {
                int start = runElem.getStartOffset();
                if (isLineSeparator(runElem)) {
                    int index = runElem.getEndOffset();
                    if (!indexSet.contains(index)) {
                        indexes.add(index);
                        indexSet.add(index);
                    }
                } else {
                    try {
                        String text =
                            styledDoc.getText(start, runElem.getEndOffset() - start);
                        for (int i = 0; i < text.length(); i++) {
                            if (text.charAt(i) == '\n' && !indexes.contains(start + i)) {
                                int index = start+i+1;
                                if (!indexSet.contains(index)) {
                                    indexes.add(index);
                                    indexSet.add(index);
                                }
                            }
                        }
                    } catch (BadLocationException e) {
                        // A run whose text cannot be read is only printed; it still counts toward
                        // the smallest start below.
                        e.printStackTrace();
                    }
                }
                if (minStart != null) {
                    minStart = Math.min(minStart, start);
                } else {
                    minStart = start;
                }
            }
        }
        // The first line starts at the earliest run, not at 0. With no runs at all the list stays
        // empty, and both caret conversions then give null.
        if (minStart != null && !indexes.contains(minStart)) {
            indexes.add(minStart);
        }
        Collections.sort(indexes);
        return indexes;
    }


    /**
     * Internally write defined fragement.
     */
    private void write(Writer out, Document doc, int pos, int len, boolean withTag) throws IOException, BadLocationException {
        // Collects runs per offset, then walks the range piece by piece. Each piece is either a
        // gap without runs or a stretch up to the earliest end of the runs covering it, and is
        // turned into tagged or plain text split into ContentFragment lines. The lines are then
        // written as paragraphs or newline-separated text.
        if (out == null || doc == null) {
            throw new IllegalArgumentException();
        }
        if (!(doc instanceof StyledDocument)) {
            throw new IllegalArgumentException();
        }

        StyledDocument styledDoc = (StyledDocument) doc;
        Map<Integer, List<HTMLDocument.RunElement>> elems = new HashMap<Integer, List<HTMLDocument.RunElement>>();
        // docLen starts as the largest element end offset, which may be past getLength().
        int docLen = getRunElements(0, styledDoc, elems);

        Integer minStart = null;
        for (List<HTMLDocument.RunElement> elemList: elems.values()) {
            for (HTMLDocument.RunElement elem: elemList) {
                int start = elem.getStartOffset();
                if (minStart != null) {
                    minStart = Math.min(minStart, start);
                } else {
                    minStart = start;
                }
            }
        }
        // Writing starts at the earliest run start, but never before pos. Example: runs start at 1
        // and pos is 0, so current is 1 and offset 0 is not written.
        int current = 0;
        if (minStart != null) {
            current = minStart;
        }
        if (pos > current) {
            current = pos;
        }
        List<ContentFragment> lines = new ArrayList<ContentFragment>();
        // Takes the larger of the element end and the document length, so the text fetched below
        // covers both.
        if (docLen < doc.getLength()) {
            docLen = doc.getLength();
        }
        // When the range reaches the document end, len stretches to cover text up to docLen.
        // Example: getLength() 10, elements ending at 11 and pos 0 give len 11, so the trailing
        // part past the length is written as well.
        if (pos + len == doc.getLength()) {
            // 最後はそのまま書き出す(文字エレメントがない場合への対応)
            len = docLen - pos;
        }
        // The text is fetched once; each piece below is a substring of it taken by absolute
        // offset.
        String text = doc.getText(0, docLen);
        while (true) {
            // Each pass moves current forward by partLen until the range end is reached.
            if (current >= pos+len) {
                break;
            }
            List<HTMLDocument.RunElement> elemList = elems.get(current);

            // 要素がなければ、次の要素のある位置までをまとめて扱う
            int partLen = 0;
            int elemListSize = 0;
            if (elemList != null) {
                elemListSize = elemList.size();
            }
            // With no runs at current, the piece extends to the next offset that has runs, or to
            // the range end. Example: runs 0-3 and 5-8 with current 3 give partLen 2.
            if (elemListSize == 0) {
                int endPos = current + 1;
                while (endPos < pos + len && elems.get(endPos) == null) {
                    endPos++;
                }
                partLen = endPos - current;
            } else {
                // With runs present, the piece ends at their earliest end, clipped to the range
                // end. Example: current 3 and runs ending at 5 and 8 give partLen 2.
                int endOffset = getMinEndOffset(elemList);
                if (endOffset > pos+len) {
                    endOffset = pos+len;
                }
                int startOffset = current;
                if (startOffset > pos+len) {
                    startOffset = pos+len;
                }
                partLen = endOffset - startOffset;
            }
            String fontBeginTag = "";
            String fontEndTag = "";
            String beginTag = "";
            String endTag = "";
            // Names from all covering runs are merged; a name seen again overwrites the stored
            // name object and value, so the last run enumerated wins.
            if (elemList != null) {
                Map<String, Object> attrs = new HashMap<String, Object>();
                Map<Object, Object> attrValues = new HashMap<Object, Object>();
                List<String> attrNameList = new ArrayList<String>();
                for (HTMLDocument.RunElement elem: elemList) {
                    Enumeration<?> attrNames = elem.getAttributeNames();
                    while (attrNames.hasMoreElements()) {
                        Object attrName = attrNames.nextElement();
                        attrs.put(attrName.toString(), attrName);
                        attrNameList.add(attrName.toString());
                        attrValues.put(attrName, elem.getAttribute(attrName));
                    }
                }
                // When a custom attribute is present, the plain CSS name of the same property is
                // dropped from the output list, so each property is written once. List.remove
                // drops only the first occurrence of the plain name.
                if (attrNameList.contains(CSSFontSizePt.NAME)) {
                    attrNameList.remove("font-size"); // ptを優先
                }
                if (attrNameList.contains(CSSBackgroundColor.NAME)) {
                    attrNameList.remove("background-color"); // 独自属性を優先
                }
                if (attrNameList.contains(CSSForegroundColor.NAME)) {
                    attrNameList.remove("color"); // 独自属性を優先
                }
                // Sorting by name text gives a stable order of style declarations no matter how
                // the attributes were enumerated.
                Collections.sort(attrNameList);
                if (attrs.size() > 0) {
                    StringBuffer styleDefs = new StringBuffer();
                    for (String attrName: attrNameList) {
                        Object attr = attrs.get(attrName);
                        // Of the names that are not CSS.Attribute objects, only the three custom
                        // ones produce output; all others, such as the element name, are skipped.
                        if (!(attr instanceof CSS.Attribute)) {
                            if (attrName.equals(CSSFontSizePt.NAME)) {
                                Object value = attrValues.get(attrName);
                                styleDefs.append("font-size: ");
                                styleDefs.append(value + ";");
                            } else if (attrName.equals(CSSBackgroundColor.NAME)) {
                                Object value = attrValues.get(attrName);
                                styleDefs.append("background-color: ");
                                styleDefs.append(value + ";");
                            } else if (attrName.equals(CSSForegroundColor.NAME)) {
                                Object value = attrValues.get(attrName);
                                // A parsed color is written as #rrggbb. A value that does not
                                // parse is written raw unless it reads "auto", in which case no
                                // color is written.
                                Color color = CSS2Color.getInstance().parse(value.toString().trim());
                                if (color != null) {
                                    // Each channel is padded to two hex digits. Example: red 10,
                                    // green 0 and blue 255 become "0a", "00" and "ff", giving
                                    // "#0a00ff".
                                    String sr = Integer.toHexString(color.getRed());
                                    String sg = Integer.toHexString(color.getGreen());
                                    String sb = Integer.toHexString(color.getBlue());
                                    if (sr.length() == 1) {
                                        sr = "0"+sr;
                                    }
                                    if (sg.length() == 1) {
                                        sg = "0"+sg;
                                    }
                                    if (sb.length() == 1) {
                                        sb = "0"+sb;
                                    }
                                    styleDefs.append("color: ");
                                    styleDefs.append("#"+sr+sg+sb + ";");
                                } else if (!value.toString().equalsIgnoreCase("auto")) {
                                    styleDefs.append("color: ");
                                    styleDefs.append(value + ";");
                                }
                            }
                            continue;
                        }
                        Object value = attrValues.get(attr);
                        // An empty value writes nothing for that attribute.
                        if (value != null && value.toString().length() == 0) {
                            continue;
                        }

                        // A font-size that parses as an integer, such as "4", becomes a font tag
                        // around the piece and stays out of the style. Any other size, such as
                        // "14pt", goes into the style. In plain mode a numeric size writes
                        // nothing.
                        if (attr.equals(CSS.Attribute.FONT_SIZE)) {
                            // 数値のFONTサイズはfontタグに変換．それ以外の場合はそのままstyleに出力
                            boolean number = false;
                            try {
                                Integer.parseInt(value.toString());
                                number = true;
                            } catch (NumberFormatException e) {
                                // 数値ではない
                            }
                            if (number) {
                                if (withTag) {
                                    fontBeginTag = "<font size=\""+value+"\">";
                                    fontEndTag = "</font>";
                                }
                                continue;
                            } else {
                                styleDefs.append(attr.toString() + ": ");
                                styleDefs.append(value + ";");
                            }
                        } else {
                            styleDefs.append(attr.toString() + ": ");
                            styleDefs.append(value + ";");
                        }
                    }
                    // A span is opened only in tagged mode and only when at least one declaration
                    // was collected.
                    if (withTag && styleDefs.length() > 0) {
                        beginTag = "<span style=\"" + styleDefs + "\">";
                        endTag = "</span>";
                    }
                }
            }
            // Tagged output converts the piece with toEntityRef; plain output only strips
            // non-displayable characters.
            String part = text.substring(current, current+partLen);
            if (withTag) {
                part = toEntityRef(part);
            } else {
                part = removeNonDisplayable(part);
            }

            // A run that is a line separator ends the current line with an empty fragment, and its
            // own text is dropped.
            boolean br = false;
            if (elemList != null) {
                for (HTMLDocument.RunElement elem: elemList) {
                    if (isLineSeparator(elem)) {
                        add(lines, new ContentFragment("", true));
                        br = true;
                        break;
                    }
                }
            }
            if (!br) {
                // 改行ごとに行を分割する
                int bpos;
                // Each '\n' ends a line. The text before it is wrapped in this piece's tags, and
                // an empty stretch becomes an empty terminated fragment.
                while ((bpos = part.indexOf("\n")) >= 0) {
                    String prev = part.substring(0, bpos);
                    if (prev.length() > 0) {
                        add(lines, new ContentFragment(fontBeginTag+beginTag+prev+endTag+fontEndTag, true));
                    } else {
                        add(lines, new ContentFragment("", true));
                    }
                    part = part.substring(bpos+1);
                }
                // Text after the last '\n' stays open and is merged by add with whatever piece
                // comes next.
                if (part.length() > 0) {
                    add(lines, new ContentFragment(fontBeginTag+beginTag+part+endTag+fontEndTag, false));
                }
            }
            current += partLen;
        }
        // Lines become margin-free paragraphs, or "\n"-joined text without tags. A last line that
        // ended with a return gets no empty line after it: "a\n" writes just one line "a".
        if (withTag) {
            out.write("<p style=\"margin: 0px\">");
        }
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                if (withTag) {
                    out.write("</p><p style=\"margin: 0px\">");
                } else {
                    out.write("\n");
                }
            }
            out.write(lines.get(i).content);
        }
        if (withTag) {
            out.write("");
        }
    }

    /**
     * 行リストへフラグメントを追加する. 直前の行が改行で終わっていなければ連結する
     */
    private void add(List<ContentFragment> lines, ContentFragment fragment) {
        // A fragment is appended to the previous line while that line is still open, and takes on
        // the new fragment's return flag. Example: open "ab" plus terminated "cd" gives terminated
        // "abcd"; the next fragment then starts a new line.
        if (lines == null || fragment == null) {
            throw new IllegalArgumentException();
        }
        ContentFragment old = null;
        Integer index = null;
        if (lines.size() > 0) {
            index = lines.size() - 1;
            old = lines.get(index);
        }
        if (old == null) {
            old = fragment;
            index = null;
        } else if (old.withReturn) {
            // 直前の行は改行済みなので新しい行として追加
            old = fragment;
            index = null;
        } else {
            old = new ContentFragment(old.content + fragment.content, fragment.withReturn);
        }
        if (index == null) {
            lines.add(old);
        } else {
            lines.set(index, old);
        }
    }

    /**
     * 内部表現の正規化
     *
     * @param src
     *            入力データ
     * @return 正規化後のデータ
     */
    private String normalizeHtml(String src) throws BadLocationException, IOException {
        // Returns the input unchanged when normalization is off or when the input has no "<!--".
        // Otherwise it is read into a fresh HTMLDocument by a nested kit with normalization off
        // and written back in this kit's own tagged form. The nested kit has no pane, row-height
        // support or custom scale.
        if (src == null) {
            throw new IllegalArgumentException();
        }
        if (!this.forceNormalize) {
            return src;
        }

        if (src.indexOf("<!--") < 0) {
            return src; // 必要ない=簡単な記述時
        }

        RichEditorKit subKit = new RichEditorKit();
        subKit.setForceNormalize(false);
        HTMLDocument subDoc = new HTMLDocument();

        subKit.read(new StringReader(src), subDoc, 0);

        StringWriter sw = new StringWriter();
        subKit.write(sw, subDoc, 0, subDoc.getLength());

        return sw.toString();
    }

    /**
     * Stands in for the base HTML view factory so that every view it hands out is either a
     * ScalableGlyphView or a WrappedView.
     */
    private class ViewFactoryWrapper implements ViewFactory {

        private ViewFactory viewFactory;

        public ViewFactoryWrapper(ViewFactory viewFactory) {
            if (viewFactory == null) {
                throw new IllegalArgumentException();
            }
            this.viewFactory = viewFactory;
        }

        @Override
        public View create(Element elem) {
            // A null from the base factory is passed back as null, without wrapping.
            View view = this.viewFactory.create(elem);
            if (view == null) {
                return null;
            }
            return wrap(view);
        }

        /**
         * Views that are already wrapped come back unchanged. Any other GlyphView is replaced by a
         * new ScalableGlyphView for the same element, so the view the base factory chose is not
         * kept. Everything else is wrapped in WrappedView.
         */
        private View wrap(View v) {
            if (v instanceof ScalableGlyphView) {
                return v;
            } else if (v instanceof WrappedView) {
                return v;
            } else if (v instanceof GlyphView) {
                return new ScalableGlyphView(v.getElement());
            } else {
                return new WrappedView(v);
            }
        }

        /**
         * Glyph view whose font follows the kit's scale and whose painter spreads every measuring,
         * painting and caret call over MultipleFontSelector pieces. Its caches are cleared on
         * every document update.
         */
        private class ScalableGlyphView extends GlyphView {

            /**
             * Selector cache, valid only for the same view object with the same start and end
             * offsets it had when the cache was filled.
             */
            private MultipleFontSelector lastSelector = null;
            private GlyphView lastSelectorView = null;
            private Integer lastSelectorStart = null;
            private Integer lastSelectorEnd = null;

            /**
             * Font and ascent caches. The ascent cache remembers which view it was measured for,
             * because the painter can be asked about other views.
             */
            private Font cachedFont = null;
            private Float cachedAscent = null;
            private View cachedAscentView = null;

            public ScalableGlyphView(Element elem) {
                super(elem);
            }

            @Override
            public Font getFont() {
                if (this.cachedFont != null) {
                    return this.cachedFont;
                }
                // The size is truncated after scaling. Example: 12 at scale 1.5 gives 18, and 13
                // at scale 1.25 gives 16. A small enough scale can give size 0.
                Font baseFont = super.getFont();
                Font scaledFont =
                    new Font(
                            baseFont.getName(),
                            baseFont.getStyle(),
                            (int) (baseFont.getSize() * scale));
                if (rowHeightSupport == null) {
                    this.cachedFont = scaledFont;
                } else {
                    this.cachedFont = rowHeightSupport.wrap(scaledFont);
                }
                return this.cachedFont;
            }

            /**
             * フォントの違いを吸収させる為の WrappedGlyphPainter を設定
             */
            @Override
            public void setGlyphPainter(GlyphPainter painter) {
                // Every non-null painter is wrapped, so measuring and drawing always go through
                // the per-character font pieces; null is passed on as is.
                if (painter != null) {
                    painter = new WrappedGlyphPainter(painter);
                }
                super.setGlyphPainter(painter);
            }


            @Override
            public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f) {
                // The base update runs first, then the caches are dropped, so the next measurement
                // rebuilds selector, font and ascent from the changed text.
                super.insertUpdate(e, a, f);
                cleanCache();
            }

            @Override
            public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f) {
                super.removeUpdate(e, a, f);
                cleanCache();
            }

            @Override
            public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
                super.changedUpdate(e, a, f);
                cleanCache();
            }

            /**
             * フォントセレクタを取得する. 前回と同じビュー・範囲であればキャッシュを返す
             */
            private MultipleFontSelector createFontSelector(GlyphView view)
            throws BadLocationException {
                // The cache is keyed on the view passed in, so working with a different view or
                // fragment through the same painter replaces it, and returning to the first view
                // builds a new selector.
                if (view == null) {
                    throw new IllegalArgumentException();
                }
                Integer lastStart = this.lastSelectorStart;
                Integer lastEnd = this.lastSelectorEnd;
                if (this.lastSelector != null
                        && this.lastSelectorView != null
                        && lastStart != null && lastEnd != null
                        && this.lastSelectorView == view
                        && lastStart.intValue() == view.getStartOffset()
                        && lastEnd.intValue() == view.getEndOffset()) {
                    return this.lastSelector;
                }
                MultipleFontSelector selector = new MultipleFontSelector(RichEditorKit.this, view);
                this.lastSelector = selector;
                this.lastSelectorView = view;
                this.lastSelectorStart = view.getStartOffset();
                this.lastSelectorEnd = view.getEndOffset();
                return selector;
            }

            /**
             * Drops every cached value. It runs only from the three document update methods, not
             * on a scale change.
             */
            private void cleanCache() {
                this.lastSelector = null;
                this.lastSelectorView = null;
                this.lastSelectorStart = null;
                this.lastSelectorEnd = null;
                this.cachedFont = null;
                this.cachedAscent = null;
                this.cachedAscentView = null;
            }

            /**
             * Keeps the core painter and calls it once per selector piece, so each piece is
             * measured and drawn in its own font. As a TabExpander it also supplies fixed tab
             * stops to those inner calls.
             */
            private class WrappedGlyphPainter extends GlyphPainter implements TabExpander {
                private GlyphPainter core;

                public WrappedGlyphPainter(GlyphPainter core) {
                    if (core == null) {
                        throw new IllegalArgumentException();
                    }
                    this.core = core;
                }

                @Override
                public float getSpan(GlyphView v, int startPos, int endPos, TabExpander e, float x) {
                    // The width is the sum of the non-dummy pieces in the range. Each piece starts
                    // at x plus the width so far, so tabs land as they would in one run. Dummy
                    // pieces add no width.
                    try {
                        MultipleFontSelector selector =
                            createFontSelector(v);
                        float r = 0;
                        for (GlyphView view: selector.getGlyphViews(this, MultipleFontSelector.ViewType.NO_DUMMY, startPos, endPos)) {
                            int start = view.getStartOffset();
                            int end = view.getEndOffset();
                            r += this.core.getSpan(view, start, end, e, x + r);
                        }
                        return r;
                    } catch (BadLocationException ex) {
                        throw new RuntimeException(ex);
                    }
                }

                /* 最大のフォントのheightを返す */
                @Override
                public float getHeight(GlyphView v) {
                    // Measured over the DEFAULT pieces rather than NO_DUMMY, taking the largest; 0
                    // comes back when the selector yields no pieces.
                    float r = 0;
                    try {
                        MultipleFontSelector selector = createFontSelector(v);
                        for (GlyphView view: selector.getGlyphViews(this,
                                MultipleFontSelector.ViewType.DEFAULT)) {
                            r = Math.max(this.core.getHeight(view), r);
                        }
                        return r;
                    } catch (BadLocationException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public float getAscent(GlyphView v) {
                    // Cached per view because paint asks for the ascent of the whole view before
                    // drawing each piece.
                    if (v == cachedAscentView && cachedAscent != null) {
                        return cachedAscent;
                    }
                    float r = 0;
                    try {
                        MultipleFontSelector selector = createFontSelector(v);
                        for (GlyphView view: selector.getGlyphViews(this,
                                MultipleFontSelector.ViewType.DEFAULT)) {
                            r = Math.max(this.core.getAscent(view), r);
                        }
                        cachedAscent = r;
                        cachedAscentView = v;
                        return cachedAscent;
                    } catch (BadLocationException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public float getDescent(GlyphView v) {
                    // Largest descent over the DEFAULT pieces, so the line fits the deepest font
                    // used in the run.
                    float r = 0;
                    try {
                        MultipleFontSelector selector = createFontSelector(v);
                        for (GlyphView view: selector.getGlyphViews(this,
                                MultipleFontSelector.ViewType.DEFAULT)) {
                            r = Math.max(this.core.getDescent(view), r);
                        }
                        return r;
                    } catch (BadLocationException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public void paint(GlyphView v, Graphics g, Shape a, int startPos, int endPos) {
                    // Drawing may start inside the view. The widths of the pieces before startPos
                    // are summed first, so the first piece drawn sits at the right x.
                    try {
                        Rectangle bounds = a.getBounds();
                        float offset = 0;
                        float ascent = getAscent(v);
                        if (v.getStartOffset() < startPos) {
                            MultipleFontSelector selector = createFontSelector(v);
                            for (GlyphView view: selector.getGlyphViews(this,
                                    MultipleFontSelector.ViewType.NO_DUMMY, v.getStartOffset(),
                                    startPos)) {
                                int start = view.getStartOffset();
                                int end = view.getEndOffset();
                                float width =
                                    this.core.getSpan(view, start, end, this, bounds.x + offset);
                                offset += width;
                            }
                        }
                        MultipleFontSelector selector = createFontSelector(v);
                        for (GlyphView view: selector.getGlyphViews(this,
                                MultipleFontSelector.ViewType.NO_DUMMY, startPos, endPos)) {
                            int start = view.getStartOffset();
                            int end = view.getEndOffset();
                            float width =
                                this.core.getSpan(view, start, end, this, bounds.x + offset);
                            // The drawn width is clipped to the allocation, and a piece with
                            // nothing visible is skipped. offset still advances by the full width,
                            // so later pieces keep their positions.
                            float validWidth = width;
                            if (offset + validWidth > bounds.width) {
                                validWidth = bounds.width - offset;
                            }
                            if (validWidth <= 0) { // 表示領域外のため描きません
                                continue;
                            }
                            // Aligns baselines to the tallest ascent: with a view ascent of 14 and
                            // a piece ascent of 10, the piece is drawn 4 pixels lower and its
                            // height shrinks by 4.
                            float unitAscent = this.core.getAscent(view);
                            float offsetY = ascent - unitAscent;
                            Rectangle2D local =
                                new Rectangle2D.Double(offset + bounds.x,
                                        bounds.y + offsetY, validWidth,
                                        bounds.height - offsetY);
                            this.core.paint(view, g, local, start, end);
                            offset += width;
                        }
                    } catch (BadLocationException ex) {
                        throw new RuntimeException(ex);
                    }
                }

                @Override
                public Shape modelToView(GlyphView v, int pos, Position.Bias bias, Shape a) throws BadLocationException {
                    try {
                        // A position the selector reports as not valid is moved to a valid one and
                        // flagged DUMMY, so the shape returned for it has zero width.
                        MultipleFontSelector selector = createFontSelector(v);
                        // ダミー文字の位置は有効な位置に補正する
                        CharacterType charType = CharacterType.NORMAL;
                        if (!selector.isValidPosition(pos)) {
                            charType = CharacterType.DUMMY;
                            pos = selector.getValidPosition(pos);
                        }

                        // Backward bias walks every non-dummy piece from the view start, adding up
                        // widths until the piece holding pos is found; the core painter then maps
                        // pos within that piece's own rectangle.
                        if (bias == Position.Bias.Backward) {
                            Rectangle rect = a.getBounds();
                            float offset = 0;
                            for (GlyphView view: selector.getGlyphViews(this,
                                    MultipleFontSelector.ViewType.NO_DUMMY)) {
                                int start = view.getStartOffset();
                                int end = view.getEndOffset();
                                float span =
                                    this.core.getSpan(view, start, end, this,
                                            (float) (rect.getX() + offset));
                                if (start <= pos && pos < end) {
                                    return adjustShape(
                                            this.core
                                                    .modelToView(
                                                            view,
                                                            pos,
                                                            bias,
                                                            new Rectangle2D.Double(
                                                                    rect.getX()
                                                                            + offset,
                                                                    rect.getY(),
                                                                    span,
                                                                    rect.getHeight())),
                                            charType);
                                }
                                offset += span;
                            }
                            // 一切ない場合は、サイズ0個のShapeを取得する
                            return new Rectangle2D.Double(rect
                                    .getX()
                                    + offset, rect.getY(), 0, rect
                                    .getHeight());
                        } else {
                            // Forward bias only needs pieces up to pos + 1, clamped to the view
                            // end, since pieces after pos cannot move its x.
                            int subEnd = pos + 1;
                            if (subEnd > v.getEndOffset()) {
                                subEnd = v.getEndOffset();
                            }
                            Rectangle rect = a.getBounds();
                            float offset = 0;
                            for (GlyphView view: selector.getGlyphViews(this,
                                    MultipleFontSelector.ViewType.NO_DUMMY, v.getStartOffset(),
                                    subEnd)) {
                                int start = view.getStartOffset();
                                int end = view.getEndOffset();
                                float span =
                                    this.core.getSpan(view, start, end, this,
                                            (float) (rect.getX() + offset));
                                if (start <= pos && pos < end) {
                                    return adjustShape(
                                            this.core
                                                    .modelToView(
                                                            view,
                                                            pos,
                                                            bias,
                                                            new Rectangle2D.Double(
                                                                    rect.getX()
                                                                            + offset,
                                                                    rect.getY(),
                                                                    span,
                                                                    rect.getHeight())),
                                            charType);
                                }
                                offset += span;
                            }
                            // 一切ない場合は、サイズ0個のShapeを取得する
                            return new Rectangle2D.Double(rect
                                    .getX()
                                    + offset, rect.getY(), 0, rect
                                    .getHeight());
                        }
                    } catch (BadLocationException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public int viewToModel(GlyphView v, float x, float y, Shape a, Position.Bias[] biasReturn) {
                    try {
                        // The core painter is asked only within the piece whose horizontal extent
                        // holds x, using that piece's rectangle.
                        MultipleFontSelector selector = createFontSelector(v);
                        Rectangle rect = a.getBounds();
                        float offset = 0;
                        for (GlyphView view: selector.getGlyphViews(this, MultipleFontSelector.ViewType.NO_DUMMY)) {
                            float span = this.core.getSpan(
                                    view,
                                    view.getStartOffset(),
                                    view.getEndOffset(),
                                    this,
                                    (float) (rect.getX() + offset));
                            if (rect.getX() + offset <= x
                                    && x < rect.getX() + offset + span) {
                                return this.core
                                        .viewToModel(
                                                view,
                                                x,
                                                y,
                                                new Rectangle2D.Double(
                                                        rect.getX() + offset,
                                                        rect.getY(),
                                                        span,
                                                        rect.getHeight()),
                                                biasReturn);
                            }
                            offset += span;
                        }
                        // An x outside every piece, including one left of the first, maps to the
                        // view's end offset.
                        return v.getEndOffset(); // 該当なしの場合は末尾
                    } catch (BadLocationException e) {
                        throw new RuntimeException(e);
                    }
                }

                /**
                 * Walks the pieces from startPos and takes each width off len. The first piece
                 * wider than what remains is handed to the core painter from its own start.
                 * Example: len 30 and widths 12 and 20 give 30 - 12 = 18, which is less than 20,
                 * so the break falls inside the second piece with len 18.
                 */
                @Override
                public int
                getBoundedPosition(GlyphView v, int startPos, float x, float len) {
                    MultipleFontSelector selector;
                    try {
                        selector = createFontSelector(v);
                        for (GlyphView view: selector.getGlyphViews(this,
                                MultipleFontSelector.ViewType.NO_DUMMY, startPos, v.getEndOffset())) {
                            float span =
                                this.core.getSpan(view, view.getStartOffset(),
                                        view.getEndOffset(), this, x);
                            if (len < span) {
                                return this.core
                                        .getBoundedPosition(view, view
                                                .getStartOffset(), x, len);
                            }
                            x += span;
                            len -= span;
                        }
                        return v.getEndOffset();
                    } catch (BadLocationException e) {
                        throw new RuntimeException(e);
                    }
                }

                /**
                 * Every range gets this same painter, so fragments keep measuring through the
                 * per-font pieces.
                 */
                @Override
                public GlyphPainter getPainter(GlyphView view, int p0, int p1) {
                    return this;
                }

                /**
                 * 0幅文字を飛ばして次の表示位置を決定する
                 */
                @Override
                public int getNextVisualPositionFrom(GlyphView v, int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet) throws BadLocationException {
                    // ダミーの場合は、矢印キーで進めてしまうので、補正
                    if (isDummyChar(v, pos)) {
                        // When the caret sits on a dummy character, it first steps one position in
                        // the arrow's direction; other directions leave it where it is.
                        if (direction == EAST) {
                            pos++;
                        } else if (direction == WEST) {
                            pos--;
                        }
                    }
                    // The core painter moves the caret first. A result that lands on a zero-width
                    // position is then shifted: eastward to the start of the next segment or to
                    // the view end, westward to the last character of the previous segment. With
                    // no segment before it, -1 is returned if any earlier visible character exists
                    // in the document, and otherwise the next position.
                    StringSegments segs = new StringSegments(v);
                    int r = this.core.getNextVisualPositionFrom(v, pos, b, a, direction, biasRet);
                    if (segs.isValid(r)) {
                        return r;
                    }

                    // 以降、有効位置ではない場合の補正
                    if (direction == EAST) {
                        return segs.getNextPosition(r);
                    } else if (direction == WEST) {
                        Integer segValue = segs.getPreviousPosition(r);
                        if (segValue != null) {
                            return segValue;
                        } else if (segs.hasPrevious()) {
                            return -1;
                        } else {
                            return segs.getNextPosition(r);
                        }
                    }
                    return r;
                }

                /**
                 * Fixed tab stops every 72 pixels, independent of tabOffset. Example: x 100 gives
                 * 144, x 72 also gives 144 since a tab on a stop moves to the next one, and x 71.9
                 * gives 72.
                 */
                @Override
                public float nextTabStop(float x, int tabOffset) {
                    // A tab every 72 pixels, as ParagraphView without a TabSet.
                    return ((int) x / 72 + 1) * 72;
                }

                /**
                 * ダミー文字か
                 */
                private boolean isDummyChar(GlyphView v, int pos) {
                    // Reads one character from the view's document. A negative position, an empty
                    // read or a failed read all count as not a dummy; a failed read is also logged
                    // with the document length.
                    if (v == null) {
                        throw new IllegalArgumentException();
                    }
                    if (pos < 0) {
                        return false;
                    }
                    try {
                        String text = v.getDocument().getText(pos, 1);
                        if (text.length() <= 0) {
                            return false;
                        }
                        if (text.charAt(0) != '\ufeff') {
                            return false;
                        }
                        return true;
                    } catch (BadLocationException e) {
                        System.err.println("IS_DUMMY_CHAR("+pos+"/"+v.getDocument().getLength()+")");
                        e.printStackTrace();
                        return false;
                    }
                }

                /**
                 * 0幅文字か(ダミー含む。但し、文書末尾除く)
                 */
                private boolean isZeroWidth(GlyphView v, int pos) {
                    // Dummy characters count as zero width. So does any character whose core span
                    // at x 0 is below 0.0001, except at the document length, so the caret can
                    // still rest at the end.
                    if (v == null) {
                        throw new IllegalArgumentException();
                    }
                    if (isDummyChar(v, pos)) {
                        return true;
                    }
                    float span = this.core.getSpan(v, pos, pos+1, this, 0);
                    if (span < 0.0001f) {
                        // 文書末は 0幅文字として扱わない
                        if (pos == v.getDocument().getLength()) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                    return false;
                }

                /**
                 * Splits a view's range into maximal stretches of characters that have width.
                 * Example: a view from 10 to 16 with zero-width characters at 12 and 13 gives [10,
                 * 12) and [14, 16). Every character is measured during construction, which happens
                 * on each caret move.
                 */
                private class StringSegments implements Iterable<StringSegment> {

                    private final GlyphView view;
                    private final int start;
                    private final List<StringSegment> segments;

                    public StringSegments(GlyphView view) {
                        this(view, view.getStartOffset(), view.getEndOffset());
                    }

                    public StringSegments(GlyphView view, int startPos, int endPos) {
                        if (view == null) {
                            throw new IllegalArgumentException();
                        }
                        this.view = view;
                        this.start = startPos;
                        this.segments = new ArrayList<StringSegment>();
                        int start = startPos;
                        for (int i = startPos; i < endPos; i++){
                            if (isZeroWidth(view, i)) {
                                if (start < i) {
                                    this.segments.add(new StringSegment(start, i)); // 1文字以上
                                }
                                start = i + 1; // 0文字
                            }
                        }
                        if (start < endPos) {
                            this.segments.add(new StringSegment(start, endPos)); // 1文字以上
                        }
                        // The empty segment at endPos keeps the list non-empty, so the lookups
                        // below always have a segment to return.
                        if (this.segments.size() == 0) {
                            // 全部0幅文字の場合は末尾の空セグメントを置く
                            this.segments.add(new StringSegment(endPos, endPos)); // 0文字
                        }
                    }

                    @Override
                    public Iterator<StringSegment> iterator() {
                        return this.segments.iterator();
                    }

                    /**
                     * -1 always counts as valid, since it is what getNextVisualPositionFrom hands
                     * back to leave the view. In the example above, 11 and 16 are valid while 12
                     * and 13 are not.
                     */
                    public boolean isValid(int pos) {
                        if (pos == -1) {
                            return true;
                        }
                        StringSegment lastSeg = null;
                        for (StringSegment seg: this.segments) {
                            if (seg.start <= pos && pos < seg.end) {
                                return true;
                            }
                            lastSeg = seg;
                        }
                        if (lastSeg == null) {
                            return false;
                        }

                        if (lastSeg.end == pos) {
                            return true; // 最後のセグメントの末尾
                        }
                        return false;
                    }

                    /**
                     * Returns the start of the first segment after pos; in the example, pos 12
                     * gives 14.
                     */
                    public int getNextPosition(int pos) {
                        Iterator<StringSegment> it = this.segments.iterator();
                        if (!it.hasNext()) {
                            return pos;
                        }
                        StringSegment seg = null;
                        while (it.hasNext()) {
                            seg = it.next();
                            if (seg.start > pos) {
                                break;
                            }
                        }
                        // No segment after pos: the end of the view, so the caret never moves back.
                        return seg.start > pos ? seg.start : view.getEndOffset();
                    }

                    /**
                     * Returns the last character of the last segment starting at or before pos. In
                     * the example, pos 13 gives 11, and pos 9 gives null. For the empty segment at
                     * endPos the result is endPos - 1.
                     */
                    public Integer getPreviousPosition(int pos) {
                        Iterator<StringSegment> it = this.segments.iterator();
                        if (!it.hasNext()) {
                            return null;
                        }
                        StringSegment prev = null;
                        while (it.hasNext()) {
                            StringSegment seg = it.next();
                            if (seg.start > pos) {
                                break;
                            }
                            prev = seg;
                        }
                        if (prev == null) {
                            return null;
                        }
                        return prev.end - 1;
                    }

                    /**
                     * Scans the whole document backwards from the segment start down to 0 and
                     * stops at the first character that has width, so its cost grows with the text
                     * before the view.
                     */
                    public boolean hasPrevious() {
                        for (int i = this.start - 1; i >= 0; i--) {
                            if (!isZeroWidth(view, i)) {
                                return true;
                            }
                        }
                        return false;
                    }

                }

                /**
                 * A half-open range [start, end) of document offsets; start equals end only for
                 * the empty segment.
                 */
                private class StringSegment {

                    private final int start;
                    private final int end;

                    public StringSegment(int start, int end) {
                        this.start = start;
                        this.end = end;
                    }

                }

            }
        }


        /**
         * View をラップするクラス
         */
        private class WrappedView extends View {

            /**
             * The view being delegated to. Views handed out are wrapped, and views passed in are
             * unwrapped, so the inner tree holds only inner objects.
             */
            private View view;

            public WrappedView(View view) {
                super(view.getElement());
                this.view = view;
            }

            @Override
            public int hashCode() {
                // Each wrap call makes a new WrappedView, so equality and hash code come from the
                // inner view; two wrappers of one view compare equal.
                return this.view.hashCode();
            }

            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof WrappedView)) {
                    return false;
                }
                WrappedView wview = (WrappedView) obj;
                return this.view.equals(wview.view);
            }

            /* 親はラッピング */
            @Override
            public View getParent() {
                // The parent is wrapped on every call; a null parent stays null.
                View v = this.view.getParent();
                if (v == null) {
                    return v;
                }
                return wrap(v);
            }


            @Override
            public String toString() {
                return this.view.toString();
            }

            /* このviewを表示するかどうかを示す boolean 値を取得します。 */
            @Override
            public boolean isVisible() {
                return this.view.isVisible();
            }

            /* 指定された軸上で view が使用する優先スパンを返します。 */
            @Override
            public float getPreferredSpan(int axis) {
                // On the X axis, while a pane is attached, a branch element's span is capped at
                // the pane's maximum width. Example: maximum 400 and a span of 520 give 400.
                // Y-axis spans and leaf elements pass through unchanged.
                float r = this.view.getPreferredSpan(axis);
                if (axis == X_AXIS) {
                    if (attachedEditorPane != null) {
                        Element elem = getElement();
                        Dimension maxSize = attachedEditorPane.getMaximumSize();
                        if (elem instanceof AbstractDocument.BranchElement
                                && maxSize != null
                                && r > maxSize.width) {
                            return maxSize.width;
                        }
                    }
                }
                return r;
            }

            /* 指定された軸上で view が使用する最小スパンを返します。 */
            @Override
            public float getMinimumSpan(int axis) {
                // Same cap as the preferred span, so the minimum never exceeds the pane's maximum
                // width for a branch.
                float r = this.view.getMinimumSpan(axis);
                if (axis == X_AXIS) {
                    if (attachedEditorPane != null) {
                        Element elem = getElement();
                        Dimension maxSize = attachedEditorPane.getMaximumSize();
                        if (elem instanceof AbstractDocument.BranchElement
                                && maxSize != null
                                && r > maxSize.width) {
                            return maxSize.width;
                        }
                    }
                }
                return r;
            }

            /* 指定された軸上で view が使用する最大スパンを返します。 */
            @Override
            public float getMaximumSpan(int axis) {
                // Same cap again, keeping maximum, preferred and minimum spans consistent after
                // capping.
                float r = this.view.getMaximumSpan(axis);
                if (axis == X_AXIS) {
                    if (attachedEditorPane != null) {
                        Element elem = getElement();
                        Dimension maxSize = attachedEditorPane.getMaximumSize();
                        if (elem instanceof AbstractDocument.BranchElement
                                && maxSize != null
                                && r > maxSize.width) {
                            return maxSize.width;
                        }
                    }
                }
                return r;
            }

            /* 子 View のレンダリング特性が変化したことを示します。 */
            @Override
            public void preferenceChanged(View child, boolean width, boolean height) {
                this.view.preferenceChanged(child, width, height);
            }

            /* 指定された軸上での alignment を返します。 */
            @Override
            public float getAlignment(int axis) {
                return this.view.getAlignment(axis);
            }

            /* 描画します。 */
            @Override
            public void paint(Graphics g, Shape allocation) {
                this.view.paint(g, allocation);
            }

            /* この view の親を設定します。 */
            @Override
            public void setParent(View parent) {
                // 親が WrappedView ならラップ元を設定する
                if (!(parent instanceof WrappedView)) {
                    this.view.setParent(parent);
                    return;
                }
                WrappedView wview = (WrappedView) parent;
                this.view.setParent(wview.view);
            }

            /* この view の子 view の数を返します。 */
            @Override
            public int getViewCount() {
                return this.view.getViewCount();
            }

            /* 指定されたインデックス n にある子 view を返します。 */
            @Override
            public View getView(int n) {
                // A child that is already wrapped comes back as is; any other child is wrapped
                // anew on each call.
                View v = this.view.getView(n);
                if (v == null) {
                    return null;
                }
                return wrap(v);
            }

            /* すべての子ビューを削除します。 */
            @Override
            public void removeAll() {
                this.view.removeAll();
            }

            /* 指定されたビューを削除します。 */
            @Override
            public void remove(int i) {
                this.view.remove(i);
            }

            /* 指定されたオフセットの位置に View を挿入します。 */
            @Override
            public void insert(int offs, View v) {
                // Only wrapped views are accepted; anything else is dropped without notice and
                // without an exception.
                if (!(v instanceof WrappedView)) {
                    return;
                }
                WrappedView wview = (WrappedView) v;
                this.view.insert(offs, wview.view);
            }

            /* この view の最後に指定の View を追加します。 */
            @Override
            public void append(View v) {
                // Same rule as insert: an unwrapped view is ignored.
                if (!(v instanceof WrappedView)) {
                    return;
                }
                WrappedView wview = (WrappedView) v;
                this.view.append(wview.view);
            }

            /* 指定された offset から length 分の View を置換します。 */
            @Override
            public void replace(int offset, int length, View[] views) {
                // If any new view is not wrapped, the whole replace is skipped and the inner view
                // keeps its children. A null array would throw.
                View[] wviews = new View[views.length];
                for (int i = 0; i < wviews.length; i++) {
                    View v = views[i];
                    if (!(v instanceof WrappedView)) {
                        return;
                    }
                    WrappedView wview = (WrappedView) v;
                    wviews[i] = wview.view;
                }
                this.view.replace(offset, length, wviews);
            }

            /* 指定されたオフセットとバイアスから View のインデックスを決定します。 */
            @Override
            public int getViewIndex(int pos, Position.Bias b) {
                return this.view.getViewIndex(pos, b);
            }

            /* 指定された index のある子 view の割り当て領域を決定します。 */
            @Override
            public Shape getChildAllocation(int index, Shape a) {
                return this.view.getChildAllocation(index, a);
            }

            /* 指定された方向の次の表示位置を決定します。 */
            @Override
            public int getNextVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet) throws BadLocationException {
                return this.view.getNextVisualPositionFrom(pos, b, a, direction, biasRet);
            }

            /* モデルの位置をビューの座標に変換します。 */
            @Override
            public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
                return this.view.modelToView(pos, a, b);
            }

            @Override
            public Shape modelToView(int startPos, Position.Bias startBias, int endPos, Position.Bias endBias, Shape a) throws BadLocationException {
                return this.view.modelToView(startPos, startBias, endPos, endBias, a);
            }

            @Override
            public int viewToModel(float x, float y, Shape a, Position.Bias[] biasReturn) {
                return this.view.viewToModel(x, y, a, biasReturn);
            }

            /* ドキュメントの変更を通知する際に使用されます。 */
            @Override
            public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f) {
                this.view.insertUpdate(e, a, f);
            }

            @Override
            public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f) {
                this.view.removeUpdate(e, a, f);
            }

            @Override
            public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
                this.view.changedUpdate(e, a, f);
            }

            /* View に関連付けられた Document を取得します。 */
            @Override
            public Document getDocument() {
                return this.view.getDocument();
            }

            /* View の開始オフセットを返します。 */
            @Override
            public int getStartOffset() {
                return this.view.getStartOffset();
            }

            /* View の終了オフセットを返します。 */
            @Override
            public int getEndOffset() {
                return this.view.getEndOffset();
            }

            /* ビューによって表されるエレメントを返します。 */
            @Override
            public Element getElement() {
                return this.view.getElement();
            }

            @Override
            public Graphics getGraphics() {
                return this.view.getGraphics();
            }

            /* この view によってレンダリングされるコンテンツの属性を取得します。 */
            @Override
            public AttributeSet getAttributes() {
                return this.view.getAttributes();
            }

            /* この View を分割します。 */
            @Override
            public View breakView(int axis, int offset, float pos, float len) {
                // A broken piece is wrapped before it is returned; a null from the inner view
                // stays null.
                View v = this.view.breakView(axis, offset, pos, len);
                if (v == null) {
                    return v;
                }
                return wrap(v);
            }

            @Override
            public View createFragment(int startPos, int endPos) {
                // A fragment is wrapped just like a broken piece.
                View v = this.view.createFragment(startPos, endPos);
                if (v == null) {
                    return v;
                }
                return wrap(v);
            }

            @Override
            public int getBreakWeight(int axis, float pos, float len) {
                return this.view.getBreakWeight(axis, pos, len);
            }

            @Override
            public int getResizeWeight(int axis) {
                return this.view.getResizeWeight(axis);
            }

            @Override
            public void setSize(float width, float height) {
                this.view.setSize(width, height);
            }

            /* この View を含むコンテナを返します。 */
            @Override
            public Container getContainer() {
                return this.view.getContainer();
            }

            /* ラップ用のファクトリを返します。 */
            @Override
            public ViewFactory getViewFactory() {
                // Hands out the wrapping factory; the inner view's own lookups do not pass through
                // here.
                return ViewFactoryWrapper.this;
            }

            @Override
            public String getToolTipText(float x, float y, Shape allocation) {
                return this.view.getToolTipText(x, y, allocation);
            }

            /**
             * 指定された座標の View のインデックスを返します。
             */
            @Override
            public int getViewIndex(float x, float y, Shape allocation) {
                return this.view.getViewIndex(x, y, allocation);
            }

            @Override
            public Shape modelToView(int pos, Shape a) throws BadLocationException {
                return this.view.modelToView(pos, a);
            }

            @Override
            public int viewToModel(float x, float y, Shape a) {
                return this.view.viewToModel(x, y, a);
            }

        }

    }

    /**
     * One piece of output for a line; withReturn marks a line that is finished, so add starts a
     * new line after it instead of appending to it.
     */
    private class ContentFragment {

        private final String content;
        private final boolean withReturn;

        public ContentFragment(String content, boolean withReturn) {
            // Content must not be null; an empty string is allowed and writes an empty line.
            if (content == null) {
                throw new IllegalArgumentException();
            }
            this.content = content;
            this.withReturn = withReturn;
        }

        @Override
        public String toString() {
            return "ContentFragment [content=" + this.content + ", withReturn=" + this.withReturn + "]";
        }
    }


}
