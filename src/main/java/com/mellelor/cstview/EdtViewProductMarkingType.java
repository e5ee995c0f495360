/*
 * Shows a product's marking type in the row title, as a fixed prefix followed by the label from
 * UtilsConverter.getMarkingLabel, or a prompt in inactive colours when the type is empty.
 * setProduct stores a new product built from the argument, or from a blank one when given null,
 * and passes its type to setMarkingType. setMarkingType writes the type into the held product,
 * reads it back and redraws.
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
import com.mellelor.utils.UtilsConverter;

public class EdtViewProductMarkingType extends EdtViewProduct {

    /**
     * Value read back from the held product; the view draws from this field rather than from the
     * product.
     */
    private String markingType;

    public EdtViewProductMarkingType(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateMarkingTypeView(){
        content.removeAllViews();
        content.setVisibility(View.GONE);

        Context context = getContext();

        if(TextUtils.isEmpty(markingType)){
            if(icon!=null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorUnactive));
            if(title!=null) {
                title.setText(R.string.dtl_marking_type_edit);
                title.setTextColor(ContextCompat.getColor(context, R.color.clBlackTrans_12));
            }

        }else{
            if(icon!=null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveBlue));
            if(title!=null) {
                // Only the raw type value is passed to getMarkingLabel; the prefix comes from a
                // string resource.
                title.setText(App.getAppResources().getString(R.string.dtl_marking_type_on)+" "+ UtilsConverter.getMarkingLabel(markingType));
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

    public void setMarkingType(String markingType){
        // Ignored until a product is held; setProduct always sets one before calling here.
        if(product!=null) {
            product.setMarkingType(markingType);
            this.markingType = product.getMarkingType();
            updateMarkingTypeView();
        }
    }

    @Override
    public void setProduct(CstObjProduct product){
        this.product = new CstObjProduct((product==null)?new CstObjProduct():product);
        setMarkingType(this.product.getMarkingType());
    }

}
