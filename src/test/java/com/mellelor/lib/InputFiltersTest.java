package com.mellelor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.InputFilter;
import android.text.SpannedString;

import org.junit.Test;

/** The price and quantity fields of products and documents accept only what these filters let through. */
public class InputFiltersTest {

    /** Types {@code typed} at the end of {@code before}; null means the filter keeps the keystroke. */
    private static CharSequence type(InputFilter filter, String before, String typed) {
        return filter.filter(typed, 0, typed.length(), new SpannedString(before), before.length(), before.length());
    }

    @Test
    public void priceKeepsAtMostTwoDecimals() {
        LibPriceInputFilter price = new LibPriceInputFilter();
        assertNull(type(price, "12", "."));
        assertNull(type(price, "12.5", "0"));
        assertEquals("", type(price, "12.50", "1"));
        assertEquals("", type(price, "", "-"));
    }

    @Test
    public void quantityKeepsThreeDecimalsAndSign() {
        LibQtyInputFilter qty = new LibQtyInputFilter();
        assertNull(type(qty, "-1.25", "5"));
        assertEquals("", type(qty, "1.255", "5"));
        assertEquals("", type(qty, "1", "a"));
    }

    @Test
    public void numberTakesDigitsOnly() {
        LibNumberInputFilter number = new LibNumberInputFilter();
        assertNull(type(number, "4", "2"));
        assertEquals("", type(number, "4", "."));
    }
}
