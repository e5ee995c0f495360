/*
 * Notified each time the on-screen keyboard becomes hidden or shown.
 */
package com.mellelor.interfaces;

public interface IntrSoftKeyboardListener {
    void onKeyboardHidden();

    void onKeyboardShown();
}
