/*
 * Gives every glyph zero size and paints nothing, so views using it take no space, and positions
 * collapse to the view's edges.
 */
package jp.drarelor.treeeditor.userdocument.richeditor;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.GlyphView;
import javax.swing.text.Position;
import javax.swing.text.TabExpander;

/**
 * 何も描かない、大きさを持たない GlyphPainter(フォントの収集だけを行う場合に使う).
 */
public class NullGlyphPainter extends GlyphView.GlyphPainter {

    @Override
    public float getSpan(GlyphView v, int p0, int p1, TabExpander e, float x) {
        return 0;
    }

    @Override
    public float getHeight(GlyphView v) {
        return 0;
    }

    @Override
    public float getAscent(GlyphView v) {
        return 0;
    }

    @Override
    public float getDescent(GlyphView v) {
        return 0;
    }

    @Override
    public void paint(GlyphView v, Graphics g, Shape a, int p0, int p1) {
        // 描かない
    }

    @Override
    public Shape modelToView(GlyphView v, int pos, Position.Bias bias, Shape a) {
        Rectangle r = a.getBounds();
        // Keeps the allocation's origin and height but uses zero width, so a caret rectangle can
        // still be placed.
        return new Rectangle(r.x, r.y, 0, r.height);
    }

    @Override
    public int viewToModel(GlyphView v, float x, float y, Shape a, Position.Bias[] biasReturn) {
        biasReturn[0] = Position.Bias.Forward;
        // Every point maps to the view's start offset with forward bias.
        return v.getStartOffset();
    }

    @Override
    public int getBoundedPosition(GlyphView v, int p0, float x, float len) {
        // Returning the end offset means the whole view fits into any length, so layout never
        // breaks inside it.
        return v.getEndOffset();
    }

}
