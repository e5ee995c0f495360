/*
 * Generic click callback giving the clicked View, its position and the typed item.
 */
package com.mellelor.interfaces;

import android.view.View;

public interface IntrOnRecyclerItemClickListener<T> {
    void onItemClick(final View view, final int position, final T item);
}
