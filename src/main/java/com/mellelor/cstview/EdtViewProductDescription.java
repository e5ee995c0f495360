/*
 * Shows a product's description as the row title, or a prompt in inactive colours when it is
 * empty. setProduct stores a new product built from the argument, or from a blank CstObjProduct
 * when given null, and passes its description to setDesc. setDesc writes the text into the held
 * product, reads it back into the description field and redraws.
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

import com.mellelor.cstobj.CstObjProduct;

public class EdtViewProductDescription extends EdtViewProduct {

    /**
     * Text read back from the held product after setDesc; the view draws from this field rather
     * than from the product.
     */
    private String description;

    public EdtViewProductDescription(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateDescriptionView(){

        content.removeAllViews();
        content.setVisibility(View.GONE);

        Context context = getContext();

        if(TextUtils.isEmpty(description)){
            if(icon!=null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorUnactive));
            if(title!=null) {
                title.setText(R.string.dtl_description_edit);
                title.setTextColor(ContextCompat.getColor(context, R.color.clBlackTrans_12));
            }


        }else {
            if(icon!=null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveBlue));
            if(title!=null) {
                title.setText(description);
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
    public void setDesc(String description){
        // Does nothing until a product is held, so the text is neither stored nor shown;
        // setProduct always sets one before calling here.
        if(product!=null) {
            product.setDescription(description);
            // Reading back through the getter shows whatever the product keeps, not the raw
            // argument.
            this.description = product.getDescription();
            updateDescriptionView();
        }
    }

    @Override
    public void setProduct(CstObjProduct product){
        this.product = new CstObjProduct((product==null)?new CstObjProduct():product);
        setDesc(this.product.getDescription());
    }
}
