/*
 * Takes a raw, untyped ArrayList of filters for the implementer to apply.
 */
package com.mellelor.interfaces;

import java.util.ArrayList;

public interface IntrFilters {
    void applyFilters(ArrayList filters);
}
