/*
 * Base for form rows that draw part of a register; it holds the copy that subclasses read,
 * starting as an empty register.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjRegister;

public abstract class EdtViewRegister extends EditableView {

    protected CstObjRegister register = new CstObjRegister();
    
    public EdtViewRegister(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CstObjRegister getRegister() {
        return register;
    }

    public void setRegister(CstObjRegister register) {
        // Stores a copy, so later edits to the caller's object do not reach this view.
        this.register = new CstObjRegister(register);
    }
}
