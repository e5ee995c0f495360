/*
 * Button click callback with a reset hook; the default onEvent simply forwards its request code to
 * onButtonClick.
 */
package com.mellelor.interfaces;

public interface IntrButtonClickListener {
    void onButtonClick(final int requestCode);

    void onButtonReset();

    default void onEvent(int requestCode) {
        onButtonClick(requestCode);
    }
}
