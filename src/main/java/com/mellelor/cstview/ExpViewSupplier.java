/*
 * Holds the supplier that a detail section shows and edits, and lets that supplier be set either
 * directly or from a company record. Each setter stores a new CstObjSupplier rather than the
 * instance passed in, so edits made through this view reach the caller's object only through the
 * save callback.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjCompany;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeCntr;

import java.util.ArrayList;

/**
 * Subclasses read and write the protected supplier field and override setSupplier(CstObjSupplier)
 * to refresh their own views.
 */
public abstract class ExpViewSupplier extends ExpView {

    protected CstObjSupplier supplier;

    public ExpViewSupplier(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public CstObjSupplier getSupplier() {
        return this.supplier;
    }

    public void setSupplier(CstObjSupplier supplier) {
        // Wraps the argument in a new CstObjSupplier instead of keeping the caller's reference.
        this.supplier = new CstObjSupplier(supplier);
    }

    public void setSupplier(CstObjCompany company) {
        // Copies the company's fields into a supplier with counterparty type COMPANY, an empty
        // list and an empty string where the company has no matching value. It goes through the
        // overridable setSupplier(CstObjSupplier), so a subclass that redraws in that override
        // also redraws here.
        this.setSupplier(
                new CstObjSupplier(
                        company.getId(),
                        company.getName(),
                        new TypeCntr(Enums.Cntrs.COMPANY),
                        company.getActualAddress(),
                        company.getLegalAddress(),
                        company.getWeb(),
                        company.getDescription(),
                        company.getTimezone(),
                        company.isDailyEmailReport(),
                        company.getPhones(),
                        company.getEmails(),
                        company.getDetails(),
                        company.getBankDetails(),
                        new ArrayList<>(),
                        company.isDefault(),
                        company.getLegalName(),
                        company.getLegalFullName(),
                        company.getHeadPosition(),
                        company.getHeadName(),
                        company.getAccountantName(),
                        "",
                        company.getTaxNumber()));
    }

}
