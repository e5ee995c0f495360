/*
 * Fades a FloatingActionButton out while a RecyclerView scrolls down and back in while it scrolls
 * up. It depends on the list in place of the app bar that FABBehavior uses.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FABBehaviorRecycler extends FABBehavior {

    /**
     * Offset and direction from the previous callback. Direction is 1 for down, -1 for up, and 0
     * before any movement.
     */
    private int lastScrollOffset = 0;
    private int lastScrollDirection = 0;

    public FABBehaviorRecycler(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void animateVisibility(View child, int _direction) {

        // Only a change of direction starts an animation. cancel stops a running fade before the
        // new one begins.
        if (lastScrollDirection != _direction) {

            if (_direction < 0) {
                ViewCompat.animate(child).cancel();
                ViewCompat.animate(child).alpha(1.0f);
            } else if (_direction > 0) {
                ViewCompat.animate(child).cancel();
                ViewCompat.animate(child).alpha(0.0f);
            }
        }
    }


    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {

        return dependency instanceof RecyclerView;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {

        if (dependency instanceof RecyclerView) {

            int scrollOffsetCurrent = ((RecyclerView) dependency).computeVerticalScrollOffset();
            // An unchanged offset keeps the last direction, so no new animation starts. For
            // example, last offset 100 and current 140 give direction 1; if the last direction was
            // -1 or 0, the button fades to alpha 0.
            int sdirCurrent = lastScrollDirection;

            if (scrollOffsetCurrent > lastScrollOffset) sdirCurrent = 1;
            else if (scrollOffsetCurrent < lastScrollOffset) sdirCurrent = -1;

            animateVisibility(child, sdirCurrent);

            lastScrollOffset = scrollOffsetCurrent;
            lastScrollDirection = sdirCurrent;
        }

        return true;
    }
}
