/*
 * Shows a product's discount as a percentage in the row title, or a prompt in inactive colours
 * when there is no positive discount. setProduct stores a new product built from the argument, or
 * from a blank one when given null, and passes its discount to setDiscount. setDiscount writes the
 * value into the held product, reads it back into the discount field and redraws.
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

public class EdtViewProductDiscount extends EdtViewProduct {

    private Double discount;

    public EdtViewProductDiscount(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateDiscountView(){
        content.removeAllViews();
        content.setVisibility(View.GONE);

        Context context = getContext();

        // Null, zero and negative values all show the prompt.
        if(discount==null || discount<=0){
            if(icon!=null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorUnactive));

            if(title!=null) {
                title.setText(R.string.dtl_discount_edit);
                title.setTextColor(ContextCompat.getColor(context, R.color.clBlackTrans_12));
            }

        }else{
            if(icon!=null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveBlue));
            if(title!=null) {
                // The stored value is a percent number and is divided by 100 for the formatter, so
                // 15.0 is passed as 0.15, with 2 as the second argument.
                title.setText(App.getAppResources().getString(R.string.dtl_discount_on)+" "+UtilsConverter.formatPercent(discount/100,2));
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

    public void setDiscount(Double discount){
        // Ignored until a product is held; setProduct always sets one before calling here.
        if(product!=null) {
            product.setDiscount(discount);
            this.discount = product.getDiscount();
            updateDiscountView();
        }
    }

    @Override
    public void setProduct(CstObjProduct product){
        this.product = new CstObjProduct((product==null)?new CstObjProduct():product);
        setDiscount(this.product.getDiscount());
    }

}
