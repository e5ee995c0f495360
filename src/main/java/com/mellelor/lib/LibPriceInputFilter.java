/*
 * Input filter for price fields: each edit must leave digits with an optional dot and at most two
 * decimals.
 */
package com.mellelor.lib;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Фильтр ввода для типа данных Double.
 */
public class LibPriceInputFilter implements InputFilter {

    public LibPriceInputFilter() {
    }


    private String buildPattern() {
        // Example: "10", "10." and "10.99" pass, while "10.999", ".99" and "-1" are rejected. The
        // lone-dot alternative lets a trailing dot through while typing.
        String pattern = "[0-9]+([.]{1}||[.]{1}[0-9]{1,2})?";
        return pattern;
    }


    @Override
    public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
        String result = dst.subSequence(0, dstart).toString() + src.subSequence(start, end) +
                dst.subSequence(dend, dst.length()).toString();

        return Pattern.matches(buildPattern(), result) ? null : "";
    }

}
