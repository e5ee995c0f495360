/*
 * Adds a company slot to the editable row. The setter stores a copy made with the copy
 * constructor, so later changes to the caller's object do not appear here.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjCompany;

public abstract class EdtViewCompany extends EditableView {

    protected CstObjCompany company;

    public EdtViewCompany(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CstObjCompany getCompany() {
        return company;
    }

    public void setCompany(CstObjCompany company) {
        this.company = new CstObjCompany(company);
    }
}
