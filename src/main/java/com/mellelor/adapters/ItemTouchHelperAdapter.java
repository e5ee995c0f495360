/*
 * Callbacks an adapter implements to apply item moves and dismissals by position.
 */
package com.mellelor.adapters;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);
    
}
