/*
 * Shows a product's Ua marking type in an editable form row. setProduct copies the product and
 * feeds its Ua marking type to setMarkingType, which saves it into the copy, caches the stored
 * value and calls updateView. Unlike the label-based rows, the title keeps the same base string in
 * both states and, when set, appends ": " and the raw stored value without any conversion.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjProduct;

public class EdtViewProductMarkingTypeUkr extends EdtViewProduct {
    
    private String markingType;

    public EdtViewProductMarkingTypeUkr(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (product != null) setProduct(product);
    }

    @Override
    public void setProduct(CstObjProduct product) {
        // Replacing null with an empty product keeps the guard in setMarkingType from skipping the
        // redraw.
        if (product == null) product = new CstObjProduct();
        this.product = new CstObjProduct(product);
        setMarkingType(this.product.getUaMarkingType());
    }

    public void setMarkingType(String markingType) {
        if (product == null) return;
        product.setUaMarkingType(markingType);
        // The cache holds the value as stored by the product, which is what the title prints
        // verbatim.
        this.markingType = product.getUaMarkingType();
        updateView();
    }

    private void updateView() {
        content.removeAllViews();
        content.setVisibility(View.GONE);
        Context context = getContext();
        if (TextUtils.isEmpty(markingType)) {
            if (icon != null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorUnactive));
            if (title != null) {
                title.setText(R.string.dtl_marking_type_ukr);
                title.setTextColor(ContextCompat.getColor(context, R.color.clBlackTrans_12));
            }
        } else {
            if (icon != null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveBlue));
            if (title != null) {
                // For example, a stored value of "X1" gives the base label, then ": X1".
                title.setText(App.getAppResources().getString(R.string.dtl_marking_type_ukr) + ": " + markingType);
                title.setTextColor(ContextCompat.getColor(context, R.color.clTextSecondaryDark));
            }
        }
    }
}
