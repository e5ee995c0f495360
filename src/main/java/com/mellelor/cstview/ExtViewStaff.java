/*
 * Abstract base for views that show a staff member. It keeps the staff field that subclasses
 * render, and setStaff only stores a new CstObjStaff built from the argument. ExtViewStaffEmail
 * overrides setStaff to also update its widgets.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjStaff;

public abstract class ExtViewStaff extends ExtendedView {

    protected CstObjStaff staff;
//--------------------------------------------------------------------------------------------------

    public ExtViewStaff(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
//--------------------------------------------------------------------------------------------------

    public CstObjStaff getStaff() {
        return staff;
    }
//--------------------------------------------------------------------------------------------------

    public void setStaff(CstObjStaff staff) {
        this.staff = new CstObjStaff(staff);
    }
//--------------------------------------------------------------------------------------------------

}
