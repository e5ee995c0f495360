/*
 * Holds view helpers. hideKeyboard asks the input method service to hide the soft keyboard for the
 * window of the focused view in the given activity.
 */
package com.mellelor.utils;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Помощник для работы с функционалом отображения елементов (напр. показать, скрыть)
 */
public abstract class UtilsWidget {


    /**
     * Закрыть клавиатуру
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        View view = activity.getCurrentFocus();
        // With no focused view, a fresh View stands in so there is still an object to read a
        // window token from.
        if (view == null) {
            view = new View(activity);
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
