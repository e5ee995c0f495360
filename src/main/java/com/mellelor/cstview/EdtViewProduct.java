/*
 * Base for editable rows tied to one product; setProduct keeps a new CstObjProduct built from the
 * argument, and subclasses draw from that held object.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjProduct;

public abstract class EdtViewProduct extends EditableView {

    protected CstObjProduct product;

    public EdtViewProduct(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CstObjProduct getProduct(){
        return product;
    }

    public void setProduct(CstObjProduct product){
        this.product = new CstObjProduct(product);
    }
}
