/*
 * Generic callback giving a row's View, its position and the typed item for a count event.
 */
package com.mellelor.interfaces;

import android.view.View;

public interface IntrOnRecyclerItemCountListener<T> {
    void onItemCount(final View view, final int position, final T item);
}
