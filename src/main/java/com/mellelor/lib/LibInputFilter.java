/*
 * Restricts a text field to a decimal number. Each edit is checked by matching the text it would
 * produce against a regex built from the current decimal limit and sign setting.
 */
package com.mellelor.lib;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Фильтр ввода для типа данных Double.
 */
public class LibInputFilter implements InputFilter {

    private int maxDecimals = 2;
    private boolean allowNegative = false;


    /**
     * Example with 2 decimals: "12", "12." and "12.34" match, while "12.345" and ".5" do not. A
     * lone "-" is accepted when negatives are allowed, so typing can start with the sign.
     */
    private String buildPattern() {
        String pattern;
        if (allowNegative) {
            pattern = (maxDecimals == 0) ?
                    "-|-?[0-9]+?" :
                    "-|-?[0-9]+([.]{1}||[.]{1}[0-9]{1," + maxDecimals + "})?";
        } else {
            pattern = (maxDecimals == 0) ?
                    "[0-9]+?" :
                    "[0-9]+([.]{1}||[.]{1}[0-9]{1," + maxDecimals + "})?";
        }
        return pattern;
    }


    public void setMaxDecimals(int maxDecimals) {
        if (maxDecimals < 0) maxDecimals = 0;
        // Clamped to 0–8: -3 becomes 0 and 12 becomes 8. A value of 0 selects the integer-only
        // patterns.
        this.maxDecimals = (maxDecimals > 8) ? 8 : maxDecimals;
    }

    public void setAllowNegative(boolean allow) {
        this.allowNegative = allow;
    }


    @Override
    public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
        // Builds the text as it would be after the edit: kept prefix, inserted slice, kept suffix.
        // Typing "5" at the end of "1.2" checks "1.25".
        String result = dst.subSequence(0, dstart).toString() + src.subSequence(start, end) +
                dst.subSequence(dend, dst.length()).toString();

        // Returning null keeps the edit, and "" drops the inserted text. Deletions insert nothing,
        // so they always take effect, even when the rest no longer matches, such as an emptied
        // field.
        return Pattern.matches(buildPattern(), result) ? null : "";
    }

}
