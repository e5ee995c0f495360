/*
 * Filter over order types, kept as a raw map from order type to a selected flag. The shorter
 * constructors default to the ORDER filter type, a disabled state and an empty map.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;
import com.mellelor.types.TypeOrder;

import java.util.TreeMap;

public class CstObjFilterDOrderType extends CstObjFilterParent {

    protected TreeMap orderTypes;

    public CstObjFilterDOrderType() {
        this(new TreeMap());
    }

    /**
     * An unchecked typed view that returns the same instance, so edits change this filter.
     */
    public TreeMap<TypeOrder, Boolean> getOrderTypes() {
        return orderTypes;
    }

    public void setOrderTypes(TreeMap orderTypes) {
        this.orderTypes = orderTypes;
    }

    public CstObjFilterDOrderType(TreeMap orderTypes) {
        this(new TypeFilter(Enums.Filter.ORDER), orderTypes);
    }

    public CstObjFilterDOrderType(TypeFilter filter, TreeMap orderTypes) {
        this(filter, Boolean.FALSE, orderTypes);
    }

    public CstObjFilterDOrderType(TypeFilter filter, Boolean enabled, TreeMap orderTypes) {
        super(filter, enabled);
        this.orderTypes = orderTypes;
    }
}
