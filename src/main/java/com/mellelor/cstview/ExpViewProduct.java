/*
 * Abstract base for expandable views that edit a CstObjProduct. It holds the product that
 * subclasses redraw from in their setProduct overrides.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjProduct;

public abstract class ExpViewProduct extends ExpView {

    protected CstObjProduct product;

    public ExpViewProduct(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CstObjProduct getProduct() {
        return product;
    }

    public void setProduct(CstObjProduct product) {
        this.product = new CstObjProduct(product);
    }
}
