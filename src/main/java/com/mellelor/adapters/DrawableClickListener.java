/*
 * Detects taps on one of a TextView's compound drawables, which are indexed in Android's left,
 * top, right, bottom order. The constructor picks the drawable once. onTouch passes the
 * ACTION_DOWN coordinates and the drawable's bounds to the subclass hit test and, on a hit, calls
 * onDrawableClick.
 */
package com.mellelor.adapters;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Touch listener that reports clicks on one of a TextView's compound drawables.
 * The drawable index has to be a value between 0 and 3; the touch slop extends
 * the clickable region around the drawable in every direction.
 */
public abstract class DrawableClickListener
        implements View.OnTouchListener {

    private final int touchSlop;
    private Drawable drawable = null;

    public DrawableClickListener(TextView TextView, int Drawable) {
        // The default slop is 10 pixels.
        this(TextView, Drawable, 10);
    }

    public DrawableClickListener(TextView TextView, int Drawable, int touchSlop) {
        this.touchSlop = touchSlop;
        final Drawable[] drawables = TextView.getCompoundDrawables();
        // If the chosen slot holds no drawable, drawable stays null and onTouch returns false for
        // every event.
        if (drawables != null && drawables.length == 4) {
            drawable = drawables[Drawable];
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            final Rect bounds = drawable.getBounds();
            // The event is consumed only when onDrawableClick returns true. Every other action
            // falls through and returns false.
            if (this.isWithinDrawable(x, y, view, bounds, touchSlop) == true) {
                return this.onDrawableClick();
            }

        }
        return false;

    }

    public abstract boolean isWithinDrawable(int x, int y, View view, Rect bounds, int touchSlop);

    public abstract boolean onDrawableClick();

    public static abstract class RightDrawableClickListener
            extends DrawableClickListener {

        public RightDrawableClickListener(TextView textView) {
            // Index 2 is the right-hand drawable.
            super(textView, 2);
        }

        @Override
        public boolean isWithinDrawable(int x, int y, View view, Rect bounds, int touchSlop) {
            // Horizontally, the hit area is the drawable's width measured leftward from the right
            // padding edge, plus the slop on both sides. For example, with view width 200,
            // paddingRight 10, drawable width 40 and slop 10, x can range from 140 to 200.
            // Vertically, the hit area is the whole padded height plus the slop.
            return x >= ((view.getWidth() - view.getPaddingRight() - bounds.width()) - touchSlop)
                    && x <= ((view.getWidth() - view.getPaddingRight()) + touchSlop)
                    && y >= (view.getPaddingTop() - touchSlop)
                    && y <= ((view.getHeight() - view.getPaddingBottom()) + touchSlop);
        }
    }
}
