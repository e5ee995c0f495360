/*
 * Generic long-click callback giving the pressed View, its position and the typed item.
 */
package com.mellelor.interfaces;

import android.view.View;

public interface IntrOnRecyclerItemLongClickListener<T> {
    void onItemLongClick(final View view, final int position, final T item);
}
