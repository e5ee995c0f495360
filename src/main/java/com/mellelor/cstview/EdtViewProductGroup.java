/*
 * Shows the name of the group a product belongs to, looked up by id in the product map from
 * UtilsNetwork. An empty id or "0" counts as no group and shows a prompt in inactive colours. An
 * id found in the map shows that entry's name, and an id not found shows a notice in red.
 * setProduct stores a new product built from the argument and redraws.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.utils.UtilsNetwork;

public class EdtViewProductGroup extends EdtViewProduct {

    public EdtViewProductGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateGroupView(){

        content.removeAllViews();
        content.setVisibility(View.GONE);

        Context context = getContext();

        // getIdGroup must not return null; the empty check comes first, then the literal "0".
        if(product.getIdGroup().isEmpty() || product.getIdGroup().equals("0")){

            if(icon!=null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorUnactive));
            if(title!=null) {
                title.setText(R.string.dtl_group_product);
                title.setTextColor(ContextCompat.getColor(context, R.color.clBlackTrans_12));
            }

        }else{
            // A set id with no entry in the map takes the red branch below.
            if(UtilsNetwork.getProducts().get(product.getIdGroup())!=null) {
                if(icon!=null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveBlue));
                if(title!=null) {
                    title.setText(UtilsNetwork.getProducts().get(product.getIdGroup()).getName());
                    title.setTextColor(ContextCompat.getColor(context, R.color.clTextSecondaryDark));
                }

            }else{
                if(icon!=null) icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveRed));
                if(title!=null) {
                    title.setText(R.string.dtl_delete_group_product);
                    title.setTextColor(ContextCompat.getColor(context, R.color.clIndicatorActiveRed));
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Replays setProduct for a product assigned before inflation, so it is drawn once the
        // child views exist.
        if(product!=null) setProduct(product);
    }

    //////////////////////////
    // CST SETTERS
    /////////////////////////

    @Override
    public void setProduct(CstObjProduct product){
        this.product = new CstObjProduct(product);
        updateGroupView();
    }
}
