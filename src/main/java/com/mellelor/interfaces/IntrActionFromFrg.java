/*
 * Callback contract for fragment results, actions and type selections; the three default methods
 * only forward, so onAction reaches onFragmentAction, while openFragment and onRequest both pass
 * their request code into onFragmentResult's failure argument.
 */
package com.mellelor.interfaces;

import android.os.Bundle;

import com.mellelor.types.TypeSelect;

public interface IntrActionFromFrg {
    void onFragmentResult(int failure, Bundle out);

    void onFragmentAction(int action);

    void onTypeSelected(final int requestCode, TypeSelect item);

    default void onAction(int action) {
        onFragmentAction(action);
    }

    default void openFragment(int requestCode, Bundle out) {
        onFragmentResult(requestCode, out);
    }

    default void onRequest(int requestCode, Bundle out) {
        onFragmentResult(requestCode, out);
    }
}
