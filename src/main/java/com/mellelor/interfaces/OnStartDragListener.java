/*
 * Asks the implementer to start a drag for the given RecyclerView row holder.
 */
package com.mellelor.interfaces;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
