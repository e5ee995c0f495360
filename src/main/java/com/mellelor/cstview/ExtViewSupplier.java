/*
 * Abstract base view holding a supplier for subclasses; setSupplier stores a new CstObjSupplier
 * built from the argument rather than the argument itself.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjSupplier;

public abstract class ExtViewSupplier extends ExtendedView {

    protected CstObjSupplier supplier;

    public ExtViewSupplier(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    public CstObjSupplier getSupplier() {
        return supplier;
    }

    public void setSupplier(CstObjSupplier supplier) {
        this.supplier = new CstObjSupplier(supplier);
    }
}
