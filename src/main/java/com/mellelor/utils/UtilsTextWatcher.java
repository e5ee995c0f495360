/*
 * Gives out, from one shared instance, TextWatcher objects that clear the error shown on a given
 * TextInputLayout whenever the user edits its text, so a validation message goes away once typing
 * starts.
 */
package com.mellelor.utils;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;

public final class UtilsTextWatcher {

    public static final UtilsTextWatcher instance = new UtilsTextWatcher();

    private UtilsTextWatcher() {
    }

    /**
     * Отримати listener, який зніматиме помилку при редагуванні поля
     */
    public final TextWatcher getErrorTextWatcher(final TextInputLayout layout) {
        // A null layout gives a null watcher, so callers must check the result before adding it to
        // a field.
        if (layout == null) {
            return null;
        }

        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                layout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                layout.setError(null);
            }
        };
    }
}
