/*
 * Shows a product's supplier by name in an editable form row. setProduct copies the product and
 * discards the cached supplier when its id differs from the product's supplier id. It then looks
 * that id up in UtilsNetwork's supplier map, stores a copy of any match through setSupplier, and
 * redraws. updateView chooses between the edit prompt and the supplier name from the cached
 * supplier's name alone.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjCntr;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.utils.UtilsNetwork;

public class EdtViewProductSupplier extends EdtViewProduct {

    /**
     * Starts as an empty supplier so getId and getName can be called before any product is set.
     */
    private CstObjCntr supplier = new CstObjSupplier();
    
    public EdtViewProductSupplier(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (product != null) setProduct(product);
    }

    @Override
    public void setProduct(CstObjProduct product) {
        this.product = new CstObjProduct(product);
        // keep a supplier just handed in by setSupplier for this product; drop one left from another supplier id
        if (!TextUtils.equals(this.supplier.getId(), this.product.getSupplier())) this.supplier = new CstObjSupplier();
        // When the map has no entry for the id, setSupplier gets null and leaves the cache as is,
        // which after the id check is a matching supplier or an empty one.
        if (!TextUtils.isEmpty(this.product.getSupplier()))
            setSupplier((CstObjCntr) UtilsNetwork.getSupplierMap().get(this.product.getSupplier()));
        updateView();
    }

    /**
     * Null is ignored and anything else is stored as a copy; no redraw happens here, so the title
     * updates on the next setProduct.
     */
    public void setSupplier(CstObjCntr supplier) {
        if (supplier != null) this.supplier = new CstObjCntr(supplier);
    }

    private void updateView() {
        content.removeAllViews();
        content.setVisibility(View.GONE);
        Context context = getContext();
        // A null or empty name shows the unset look even when a supplier id is cached.
        if (TextUtils.isEmpty(supplier.getName())) {
            if (icon != null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorUnactive));
            if (title != null) {
                title.setText(R.string.dtl_supplier_edit);
                title.setTextColor(ContextCompat.getColor(context, R.color.clBlackTrans_12));
            }
        } else {
            if (icon != null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveBlue));
            if (title != null) {
                title.setText(App.getAppResources().getString(R.string.dtl_supplier_on) + " " + supplier.getName());
                title.setTextColor(ContextCompat.getColor(context, R.color.clTextSecondaryDark));
            }
        }
    }
}
