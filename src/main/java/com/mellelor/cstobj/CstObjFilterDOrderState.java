/*
 * Filter over order states, kept as a raw map set through the constructors or setOrderStates. The
 * shorter constructors default to the ORDER_STATE filter type, a disabled state and an empty map.
 * The getter returns that same map instance.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;

import java.util.TreeMap;

public class CstObjFilterDOrderState extends CstObjFilterParent {

    protected TreeMap orderStates;

    public CstObjFilterDOrderState() {
        this(new TreeMap());
    }

    public TreeMap getOrderStates() {
        return orderStates;
    }

    public void setOrderStates(TreeMap orderStates) {
        this.orderStates = orderStates;
    }

    public CstObjFilterDOrderState(TreeMap orderStates) {
        this(new TypeFilter(Enums.Filter.ORDER_STATE), orderStates);
    }

    public CstObjFilterDOrderState(TypeFilter filter, TreeMap orderStates) {
        this(filter, Boolean.FALSE, orderStates);
    }

    public CstObjFilterDOrderState(TypeFilter filter, Boolean enabled, TreeMap orderStates) {
        super(filter, enabled);
        this.orderStates = orderStates;
    }
}
