/*
 * Generic swipe callback giving the swiped View, the swipe direction and the typed item.
 */
package com.mellelor.interfaces;

import android.view.View;

public interface IntrOnRecyclerItemSwipeListener<T> {
    void onItemSwipe(View view, int direction, T item);
}
