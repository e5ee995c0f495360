/*
 * Moves a LinearLayout down while an AppBarLayout moves up, using the same formula as FABBehavior.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class LinearLayoutBehavior extends CoordinatorLayout.Behavior<LinearLayout> {

    private int maxScrollRange = 48;

    public LinearLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, LinearLayout child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, LinearLayout child, View dependency) {

        if (dependency instanceof AppBarLayout) {
            int bottomMargin = ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).bottomMargin;
            // For example, a 40-pixel layout with margin 8 and app bar y -48 gives -(48) * (-1) =
            // 48, so it moves 48 pixels down. y 0 leaves it in place.
            float translationValue = -(child.getHeight() + bottomMargin) * (dependency.getY() / maxScrollRange);

            child.setTranslationY(translationValue);
        }

        // Returning true tells CoordinatorLayout that the child changed.
        return true;
    }

}
