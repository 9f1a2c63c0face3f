/*
 * Splits one glyph view's text into consecutive runs that each share a single font and dummy flag,
 * picking a displayable font for every code point. The constructor walks the text once and builds
 * the Part list. getGlyphViews clips those parts to a model range and wraps each one in a PartView
 * that borrows parent and tab expansion from the source view. The position methods look up runs of
 * the dummy character so callers can move past them. The installed font families are fetched only
 * when a fallback is first needed, then kept.
 */
package jp.drarelor.treeeditor.userdocument.richeditor;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.GlyphView;
import javax.swing.text.TabExpander;
import javax.swing.text.View;

/**
 * <pre>
 * GlyphView を、1文字に1つのフォントが対応するように、連続した部分ビューに分割するクラス.
 *   - 元のフォントで表示できない文字には、表示できる別のフォントを割り当てる
 *   - ダミー文字('\ufeff')は、それだけの部分ビューにする
 * </pre>
 */
public class MultipleFontSelector {

    /**
     * 取得するビューの種類
     */
    public enum ViewType {
        /** ダミー文字だけのビューを除外する */
        NO_DUMMY,
        /** 全てのビュー */
        DEFAULT,
    }

    private static final char DUMMY_CHAR = '\ufeff';

    private final FontSelectionService service;

    private final GlyphView view;

    /**
     * Ordered by model position with no gaps, since each new part starts where the previous one
     * ended.
     */
    private final List<Part> parts = new ArrayList<Part>();

    /**
     * Null until selectFont first has to search beyond the base and previous fonts.
     */
    private String[] fontFamilies = null;

    /**
     * view の文書上の文字でフォントを選ぶ
     */
    public MultipleFontSelector(FontSelectionService service, GlyphView view) throws BadLocationException {
        // Covers the whole view, so start is 0 and end is the view's length.
        this(service, view, getText(view), 0, view.getEndOffset() - view.getStartOffset());
    }

    /**
     * text の start から end までの文字を、view の開始位置から並ぶ文字としてフォントを選ぶ
     */
    public MultipleFontSelector(FontSelectionService service, GlyphView view, String text, int start, int end) throws BadLocationException {
        if (service == null || view == null || text == null) {
            throw new IllegalArgumentException();
        }
        this.service = service;
        this.view = view;
        Font baseFont = view.getFont();
        // Example: if the view starts at model position 100 and start is 5, offset is 95, so text
        // index 5 maps to position 100.
        int offset = view.getStartOffset() - start; // text上の位置 → モデル上の位置
        Part last = null;
        int i = start;
        while (i < end) {
            // A surrogate pair advances by two, so a supplementary character is never split across
            // parts.
            int next = i + Character.charCount(text.codePointAt(i));
            String ch = text.substring(i, next);
            boolean dummy = ch.charAt(0) == DUMMY_CHAR;
            Font font = baseFont;
            if (!dummy) {
                // The previous part's font is offered as a second choice, so a run of fallback
                // characters tends to stay in one part.
                font = selectFont(baseFont, last == null ? null : last.font, ch);
            }
            // Merging needs both the same dummy flag and an equal font. A dummy character next to
            // a normal one in the base font still starts a new part.
            if (last != null && last.dummy == dummy && last.font.equals(font)) {
                last.end = next + offset;
            } else {
                last = new Part(i + offset, next + offset, font, dummy);
                this.parts.add(last);
            }
            i = next;
        }
    }

    /**
     * 部分ビューを全て取得する
     */
    public List<GlyphView> getGlyphViews(GlyphView.GlyphPainter painter, ViewType type) {
        // The unbounded range means no part is clipped.
        return getGlyphViews(painter, type, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * モデル上の start から end までの部分ビューを取得する
     */
    public List<GlyphView> getGlyphViews(GlyphView.GlyphPainter painter, ViewType type, int start, int end) {
        if (painter == null || type == null) {
            throw new IllegalArgumentException();
        }
        List<GlyphView> views = new ArrayList<GlyphView>();
        for (Part part: this.parts) {
            if (part.dummy && type == ViewType.NO_DUMMY) {
                continue;
            }
            // Example: a part 10..20 asked for 15..30 gives 15..20. A part outside the range
            // leaves p0 >= p1 and produces no view.
            int p0 = Math.max(part.start, start);
            int p1 = Math.min(part.end, end);
            if (p0 < p1) {
                views.add(new PartView(this.view, p0, p1, part.font, painter));
            }
        }
        return views;
    }

    /**
     * 有効な位置か(ダミー文字の位置は無効)
     */
    public boolean isValidPosition(int pos) {
        return findDummy(pos) == null;
    }

    /**
     * 有効な位置に補正する(ダミー文字の位置は、続くダミー文字の後ろへ進める)
     */
    public int getValidPosition(int pos) {
        Part dummy = findDummy(pos);
        if (dummy == null) {
            return pos;
        }
        // Dummy characters all use the base font and merge into one part, so returning its end
        // skips the whole run of them.
        return dummy.end;
    }

    /**
     * Scans the parts in order and returns the dummy part that contains pos, or null.
     */
    private Part findDummy(int pos) {
        for (Part part: this.parts) {
            if (part.dummy && part.start <= pos && pos < part.end) {
                return part;
            }
        }
        return null;
    }

    /**
     * 文字を表示できるフォントを選ぶ. 元のフォント、直前のフォント、その他のフォントの順に探す
     */
    private Font selectFont(Font baseFont, Font lastFont, String ch) {
        if (canDisplay(baseFont.getName(), ch)) {
            return baseFont;
        }
        if (lastFont != null && canDisplay(lastFont.getName(), ch)) {
            return lastFont;
        }
        if (this.fontFamilies == null) {
            this.fontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        }
        for (String family: this.fontFamilies) {
            if (canDisplay(family, ch)) {
                // deriveFont keeps the base font's size and style and replaces only the family.
                return baseFont.deriveFont(Collections.singletonMap(TextAttribute.FAMILY, family));
            }
        }
        // どのフォントでも表示できない場合は、そのまま
        return lastFont != null ? lastFont : baseFont;
    }

    private boolean canDisplay(String family, String ch) {
        // A single UTF-16 unit uses the char overload; a surrogate pair needs the String overload.
        if (ch.length() == 1) {
            return this.service.canDisplay(family, ch.charAt(0));
        }
        return this.service.canDisplay(family, ch);
    }

    private static String getText(GlyphView view) throws BadLocationException {
        if (view == null) {
            throw new IllegalArgumentException();
        }
        int start = view.getStartOffset();
        return view.getDocument().getText(start, view.getEndOffset() - start);
    }

    /**
     * 1つのフォントで表示する範囲
     */
    private static class Part {

        private final int start;
        private int end;
        private final Font font;
        private final boolean dummy;

        public Part(int start, int end, Font font, boolean dummy) {
            this.start = start;
            this.end = end;
            this.font = font;
            this.dummy = dummy;
        }

    }

    /**
     * 元のビューの一部を、選んだフォントで表すビュー
     */
    private static class PartView extends GlyphView {

        private final GlyphView source;
        private final int start;
        private final int end;
        private final Font font;

        public PartView(GlyphView source, int start, int end, Font font, GlyphPainter painter) {
            // Shares the source's element. The overridden offsets and font then limit this view to
            // its own slice.
            super(source.getElement());
            this.source = source;
            this.start = start;
            this.end = end;
            this.font = font;
            setGlyphPainter(painter);
        }

        @Override
        public int getStartOffset() {
            return this.start;
        }

        @Override
        public int getEndOffset() {
            return this.end;
        }

        @Override
        public Font getFont() {
            return this.font;
        }

        /* 配置・タブ展開は元のビューに従う */
        @Override
        public View getParent() {
            return this.source.getParent();
        }

        @Override
        public TabExpander getTabExpander() {
            return this.source.getTabExpander();
        }

    }

}
