/*
 * Shows the product's SNO value, read from getRuTaxSystem, as a titled row in an editable form.
 * setProduct copies the product and passes that value to setSNO, which stores it back into the
 * copy, caches what the copy returns and redraws. updateView shows an edit prompt with inactive
 * colours when the value is empty. Otherwise it shows a prefix plus the label
 * UtilsConverter.getSnoLabel gives for the value, in active colours.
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
import com.mellelor.utils.UtilsConverter;

public class EdtViewProductSNO extends EdtViewProduct {
    
    /**
     * Cached value taken from the product copy; the only input updateView uses to choose the look.
     */
    private String sno;

    public EdtViewProductSNO(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (product != null) setProduct(product);
    }

    @Override
    public void setProduct(CstObjProduct product) {
        // An empty product stands in for null, so setSNO does not return early and the row is
        // always drawn.
        if (product == null) product = new CstObjProduct();
        this.product = new CstObjProduct(product);
        setSNO(this.product.getRuTaxSystem());
    }

    public void setSNO(String sno) {
        if (product == null) return;
        product.setRuTaxSystem(sno);
        this.sno = product.getRuTaxSystem();
        updateView();
    }

    private void updateView() {
        content.removeAllViews();
        content.setVisibility(View.GONE);
        Context context = getContext();
        // Null or "" both count as unset; content is emptied and hidden in every case, since only
        // the title carries information.
        if (TextUtils.isEmpty(sno)) {
            if (icon != null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorUnactive));
            if (title != null) {
                title.setText(R.string.dtl_sno_edit);
                title.setTextColor(ContextCompat.getColor(context, R.color.clBlackTrans_12));
            }
        } else {
            if (icon != null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveBlue));
            if (title != null) {
                title.setText(App.getAppResources().getString(R.string.dtl_sno_on) + " " + UtilsConverter.getSnoLabel(sno));
                title.setTextColor(ContextCompat.getColor(context, R.color.clTextSecondaryDark));
            }
        }
    }
}
