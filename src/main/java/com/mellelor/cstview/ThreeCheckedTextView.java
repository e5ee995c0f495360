/*
 * A CheckedTextView with a third "middle" drawable state beside checked and unchecked.
 * onCreateDrawableState merges state_middle in when the flag is set. setCheckedMiddle refreshes
 * the drawable state only on an actual change, and every setChecked call clears the middle flag.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class ThreeCheckedTextView extends CheckedTextView {
    private static final int[] MIDDLE_STATE_SET = {android.R.attr.state_middle};

    public ThreeCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean middle;

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The extra slot reserves room in the state array for the merged middle state.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        // Add the middle state.
        if (isMiddle()) {
            mergeDrawableStates(drawableState, MIDDLE_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Any check change ends the middle state. To show middle, call setCheckedMiddle(true)
        // after setChecked, not before.
        setCheckedMiddle(false);
    }

    public boolean isMiddle() {
        return middle;
    }

    public void setCheckedMiddle(boolean middle) {
        // Skipping unchanged values avoids needless drawable refreshes.
        if (this.middle != middle) {
            this.middle = middle;
            refreshDrawableState();
        }
    }

}
