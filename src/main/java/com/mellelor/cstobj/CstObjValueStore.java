/*
 * Holds one store's stock figures for an item (name, limit, quantity, value and cost). It can be
 * serialized and is ordered by store name. The constructors set only name, limit, quantity and
 * value; cost stays 0.0 until setCost is called.
 */
package com.mellelor.cstobj;

import java.io.Serializable;

public class CstObjValueStore implements Serializable, Comparable<CstObjValueStore> {
    protected String name = "";
    protected Double limit = 0.0;
    protected Double quantity = 0.0;
    protected Double value;
    protected Double cost = 0.0;

    public CstObjValueStore () {
        this("", 0.0, 0.0, 0.0);
    }

    public CstObjValueStore (String pName, Double pLimit, Double pQuantity, Double pValue) {
        this.name = pName;
        this.limit = pLimit;
        this.quantity = pQuantity;
        this.value = pValue;
    }

    public String getStoreName() {
        return getName();
    }

    /** Units in stock. */
    public Double getQty() {
        // Returns the limit field, not quantity; the value is the same as getLimit.
        return limit;
    }

    /** Stock valued at the sale price. */
    public Double getSalePrice() {
        return value;
    }

    /** Stock valued at cost. */
    public Double getCostPrice() {
        return cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public Double getLimit() {
        return this.limit;
    }

    public Double getQuantity() {
        return this.quantity;
    }

    public String getName() {
        return this.name;
    }

    public Double getValue() {
        return this.value;
    }

    public void setValue(Double pValue) {
        this.value = pValue;
    }

    public void setLimit(Double pLimit) {
        this.limit = pLimit;
    }

    public void setName(String pName) {
        this.name = pName;
    }

    public void setQuantity(Double pQuantity) {
        this.quantity = pQuantity;
    }

    @Override
    public int compareTo(CstObjValueStore o) {
        // Case-sensitive String ordering by name. A null name on either side throws
        // NullPointerException.
        return this.name.compareTo(o.name);
    }
}
