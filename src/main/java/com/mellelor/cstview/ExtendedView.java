/*
 * Base LinearLayout that can bind a more button named by a styled attribute and forwards that
 * button's clicks to an IntrButtonClickListener.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mellelor.R;
import com.mellelor.interfaces.IntrButtonClickListener;

public abstract class ExtendedView extends LinearLayout {
    private final int moreButtonId;
    protected Button moreButton;
    protected IntrButtonClickListener buttonClickListener;

    @SuppressWarnings("unused")
    public ExtendedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ExtendedView,0, 0);
        // Resource id at index 1 of the ExtendedView styleable. 0 means no more button is
        // configured.
        this.moreButtonId = array.getResourceId(1, 0);

        array.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Log.v("BBB", "onFinishInflate");

        // The button is looked up only after the children are inflated. An id that matches no
        // child throws.
        if (this.moreButtonId != 0) {
            this.moreButton = findViewById(this.moreButtonId);
            if (this.moreButton == null) throw new IllegalArgumentException("The refer on Button More has, but button More not exist.");
            this.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click calls onButtonReset on the listener from setOnButtonClickListener,
                    // so a listener must be set before the button can be pressed.
                    ExtendedView.this.buttonClickListener.onButtonReset();
                }
            });
        }
    }

    public void setOnButtonClickListener(IntrButtonClickListener _listener) {
        this.buttonClickListener = _listener;
    }




}
