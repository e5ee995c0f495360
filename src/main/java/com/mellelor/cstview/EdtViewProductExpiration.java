/*
 * Shows a product's expiration date in the row title: in red when it lies before now, in the
 * active colours otherwise, or as a prompt when no date is set. Dates are held in seconds and
 * multiplied by 1000 before formatting. setDate stores the date in the field and, when a product
 * is held, also in the product, then redraws. setProduct stores a new product built from the
 * argument and passes that product's date through setDate.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsTimeProvider;

public class EdtViewProductExpiration extends EdtViewProduct {

    /**
     * Expiration time in seconds, compared directly with UtilsTimeProvider.getNowSeconds; null
     * means unset.
     */
    private Long expirationDate;

    public EdtViewProductExpiration(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateExpirationView(){
        content.removeAllViews();
        content.setVisibility(View.GONE);

        Context context = getContext();

        if(expirationDate==null){
            if(icon!=null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorUnactive));
            if(title!=null) {
                title.setText(R.string.dtl_expiration_edit);
                title.setTextColor(ContextCompat.getColor(context, R.color.clBlackTrans_12));
            }

        }else if(expirationDate < UtilsTimeProvider.getNowSeconds()){
            if(icon!=null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveRed));
            if(title!=null) {
                // Example: 1,000 seconds is passed as 1,000,000 milliseconds, together with format
                // selector 1.
                title.setText(App.getAppResources().getString(R.string.dtl_expiration_on)+" "+UtilsConverter.formatDate(1,(expirationDate*1000)));
                title.setTextColor(ContextCompat.getColor(context, R.color.clIndicatorActiveRed));
            }
        }else{
            if(icon!=null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveBlue));
            if(title!=null) {
                title.setText(App.getAppResources().getString(R.string.dtl_expiration_on)+" "+UtilsConverter.formatDate(1,(expirationDate*1000)));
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

    public void setDate(Long date){
        // Unlike the other setters in these rows, this updates the field and redraws even when no
        // product is held, so getDate returns the last value passed in.
        expirationDate = date;
        if(product!=null) product.setExpirationDate(date);
        updateExpirationView();
    }

    /**
     * Can return null when no date is set.
     */
    public Long getDate(){
        return expirationDate;
    }

    @Override
    public void setProduct(CstObjProduct product){
        this.product = new CstObjProduct(product);
        setDate(this.product.getExpirationDate());
        updateExpirationView();
    }

}
