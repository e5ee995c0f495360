/*
 * Shows a product's enterprise id in the row title after its label, or the label alone in inactive
 * colours when the id is zero. setProduct stores a new product built from the argument, or from a
 * blank one when given null, and passes its id to setEdrpou. setEdrpou writes the id into the held
 * product, turns it into display text and redraws.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjProduct;

public class EdtViewProductEnterpriceUkr extends EdtViewProduct {

    /**
     * Display text of the id; an empty string stands for an id of zero.
     */
    private String edrpou;

    public EdtViewProductEnterpriceUkr(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateEdrpouView(){
        content.removeAllViews();
        content.setVisibility(View.GONE);

        Context context = getContext();

        if(TextUtils.isEmpty(edrpou)){
            if(icon!=null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorUnactive));
            if(title!=null) {
                title.setText(R.string.dtl_edrpou_ua);
                title.setTextColor(ContextCompat.getColor(context, R.color.clBlackTrans_12));
            }

        }else{
            if(icon!=null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveBlue));
            if(title!=null) {
                // A set id shows as the label, a colon, a space and then the digits.
                title.setText(App.getAppResources().getString(R.string.dtl_edrpou_ua)+": "+edrpou);
                title.setTextColor(ContextCompat.getColor(context, R.color.clTextSecondaryDark));
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if(product!=null) setProduct(product);
    }

    //////////////////////////
    // CST SETTERS
    /////////////////////////

    public void setEdrpou(long ukrEdrpou){
        // Nothing happens until a product is held.
        if(product!=null) {
            product.setUaEnterpriseId(ukrEdrpou);

            // Zero maps to an empty string so that updateEdrpouView treats it as unset; for
            // example, 12345678 becomes "12345678" while 0 becomes "".
            edrpou = (product.getUaEnterpriseId()==0)?"":String.valueOf(product.getUaEnterpriseId());
            updateEdrpouView();
        }
    }

    @Override
    public void setProduct(CstObjProduct product){
        this.product = new CstObjProduct((product==null)?new CstObjProduct():product);
        setEdrpou(this.product.getUaEnterpriseId());
    }

}
