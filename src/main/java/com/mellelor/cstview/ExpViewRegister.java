/*
 * Base for expandable views that edit a register, holding the register object that subclasses show
 * and save.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjRegister;

public abstract class ExpViewRegister extends ExpView {
    protected CstObjRegister register;

    public ExpViewRegister(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CstObjRegister getRegister() {
        return this.register;
    }

    public void setRegister(CstObjRegister register) {
        // Stores a new CstObjRegister built from the argument, so edits in the view apply to this
        // object until the caller reads it back.
        this.register = new CstObjRegister(register);
    }

}
