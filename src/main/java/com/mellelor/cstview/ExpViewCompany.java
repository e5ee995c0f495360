/*
 * Abstract base for expandable company views that holds the company on display: setCompany stores
 * a new CstObjCompany built from its argument, and getCompany returns it.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.mellelor.cstobj.CstObjCompany;

public abstract class ExpViewCompany extends ExpView {

    protected CstObjCompany company;

    public ExpViewCompany(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CstObjCompany getCompany() {
        return company;
    }

    public void setCompany(CstObjCompany company) {
        this.company = new CstObjCompany(company);
    }
}
