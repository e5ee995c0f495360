/*
 * Filter with no data beyond its SHIFTS_OPEN filter type and enabled flag; it starts disabled by
 * default.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;

public class CstObjFilterDShiftsOpen extends CstObjFilterParent {
    public CstObjFilterDShiftsOpen() {
        this(new TypeFilter(Enums.Filter.SHIFTS_OPEN));
    }

    public CstObjFilterDShiftsOpen(TypeFilter filter) {
        this(filter, false);
    }

    public CstObjFilterDShiftsOpen(TypeFilter filter, boolean enabled) {
        super(filter, enabled);
    }
}
