/*
 * Base for expandable views that edit a staff member, holding the CstObjStaff that subclasses work
 * on.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjStaff;

public abstract class ExpViewStaff extends ExpView {
    protected CstObjStaff staff;

    public ExpViewStaff(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CstObjStaff getStaff() {
        return this.staff;
    }

    public void setStaff(CstObjStaff staff) {
        // Keeps a new CstObjStaff built from the argument. getStaff returns that held object
        // itself.
        this.staff = new CstObjStaff(staff);
    }

}
