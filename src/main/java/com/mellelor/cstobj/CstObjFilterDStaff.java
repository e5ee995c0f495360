/*
 * Filter entry of the STAFF kind that holds at most one CstObjStaff; the shorter constructors
 * chain to a disabled filter with no staff.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;

public class CstObjFilterDStaff extends CstObjFilterParent {

    protected CstObjStaff staff;

    public CstObjFilterDStaff(){
        this(new TypeFilter(Enums.Filter.STAFF));
    }

    public CstObjStaff getStaff() {
        return staff;
    }

    /**
     * Gives the selected staff's id, or null while no staff is set.
     */
    public String getStaffName() {
        return staff != null ? staff.getId() : null;
    }

    public void setStaff(CstObjStaff staff) {
        this.staff = staff;
    }

    public CstObjFilterDStaff(TypeFilter filter){
        this(filter, false, null);
    }

    public CstObjFilterDStaff(TypeFilter filter, boolean enabled, CstObjStaff staff){
        super(filter,enabled);

        this.staff = staff;
    }
}
