/*
 * Contract for multi-select: add items, clear, count, test a position's selection, and toggle
 * selection mode.
 */
package com.mellelor.interfaces;

public interface IntrGroupAction {
    void addToGroup(final Object obj);

    void clearGroup();

    int getGroupSize();

    boolean isGroupItemSelected( final int pos);

    void setSelectionMode(final boolean needTurn);
}
