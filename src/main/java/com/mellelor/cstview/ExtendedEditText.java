/*
 * Draws a prefix before the text of an edit field and a suffix after it, without putting either
 * into the text. setPrefix widens the left padding by the width of the prefix plus a space, so
 * typed text starts after it. onDraw then paints the prefix into that gap, and the suffix just
 * after the text, or after the hint when the field is empty.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Поле ввода с префиксом и суффиксом (например "100 %" или "$ 100"): they are drawn around the typed text
 * (or the hint) and are not part of the text.
 */
public class ExtendedEditText extends AppCompatEditText {

    private String prefix = "";
    private String suffix = "";
    /**
     * Left padding before any prefix. Each setPrefix adds to this base, so repeated calls don't
     * pile up width.
     */
    private int basePaddingLeft;

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaddingLeft = getPaddingLeft();
    }

    public void setPrefix(String prefix) {
        this.prefix = (prefix == null) ? "" : prefix;
        int width = this.prefix.isEmpty() ? 0 : (int) Math.ceil(getPaint().measureText(this.prefix + " "));
        setPadding(basePaddingLeft + width, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        invalidate();
    }

    public void setSuffix(String suffix) {
        this.suffix = (suffix == null) ? "" : suffix;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (prefix.isEmpty() && suffix.isEmpty()) return;
        // Recolours the text paint to the current text colour, so prefix and suffix match the
        // typed text.
        getPaint().setColor(getCurrentTextColor());
        int y = getBaseline();
        // Adding scrollX keeps the prefix fixed on screen while the text scrolls; the suffix gets
        // no such offset.
        int scroll = getScrollX();
        if (!prefix.isEmpty()) canvas.drawText(prefix, scroll + basePaddingLeft, y, getPaint());
        if (!suffix.isEmpty()) {
            CharSequence shown = TextUtils.isEmpty(getText()) ? getHint() : getText();
            float width = (shown == null) ? 0 : getPaint().measureText(shown.toString());
            // getCompoundPaddingLeft already includes the prefix width, so with padding 40 and
            // text width 60 the " %" suffix starts at x 100.
            canvas.drawText(" " + suffix, getCompoundPaddingLeft() + width, y, getPaint());
        }
    }
}
