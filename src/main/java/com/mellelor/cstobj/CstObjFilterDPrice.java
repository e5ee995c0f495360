/*
 * Price-range filter whose setters keep min no greater than max by pulling the other bound along.
 * The default range is 0.0 to 0.0, under the DIAP_PRICE filter type, disabled. The copy
 * constructor copies both bounds together with the filter and enabled references.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;

public class CstObjFilterDPrice extends CstObjFilterParent {
    protected double minPrice, maxPrice;

    public CstObjFilterDPrice() {
        this(0.0, 0.0);
    }

    public double getMaxPrice() {
        return maxPrice;
    }

    public double getMinPrice() {

        return minPrice;
    }

    public void setMaxPrice(double maxPrice) {
        // A max below min drags min down to it. For example, min 50 and max 100 followed by
        // setMaxPrice(30) give min 30 and max 30.
        this.maxPrice = maxPrice;

        if (this.maxPrice < minPrice) {
            minPrice = this.maxPrice;
        }
    }

    public void setMinPrice(double minPrice) {
        // A min above max lifts max to the same value.
        this.minPrice = minPrice;

        if (this.minPrice > maxPrice) {
            maxPrice = this.minPrice;
        }
    }

    public CstObjFilterDPrice(double minPrice, double maxPrice) {
        this(new TypeFilter(Enums.Filter.DIAP_PRICE), minPrice, maxPrice);
    }

    public CstObjFilterDPrice(TypeFilter filter, double minPrice, double maxPrice) {
        this(filter, false, minPrice, maxPrice);
    }

    public CstObjFilterDPrice(TypeFilter filter, boolean enabled, double minPrice, double maxPrice) {
        // The constructors store both bounds as given, with no ordering check.
        super(filter, enabled);
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
    }

    public CstObjFilterDPrice(CstObjFilterDPrice price) {
        this(price.filter, price.enabled, price.minPrice, price.maxPrice);
    }
}
