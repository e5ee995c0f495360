/*
 * Lists a product's kit components as rows of name and quantity. setProduct stores the product and
 * calls refreshKits. refreshKits clears ll_consist and inflates one row per component, or hides
 * the whole view when there are no components. onFinishInflate binds ll_consist and reapplies any
 * product already held, because refreshKits needs that layout.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToKit;
import com.mellelor.utils.UtilsConverter;

public class ExtViewProductConsist extends ExtViewProduct {

    protected LinearLayout consistLayout;
//--------------------------------------------------------------------------------------------------

    public ExtViewProductConsist(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
//-------------------------------------------------------------------------------------------

    private void refreshKits() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        consistLayout.removeAllViews();

        //Refresh Consist
        if( !product.getComponents().isEmpty() ) {
            setVisibility(View.VISIBLE);
            // The components are cast to a Map and only its values are read; a collection that is
            // not a Map would throw ClassCastException here. Rows follow the map's iteration
            // order.
            for (CstObjProductToKit kit : ((java.util.Map<?, CstObjProductToKit>) product.getComponents()).values()) {
                View view = inflater.inflate(R.layout.cst_list_item_50_50, consistLayout, false);
                TextView tv_name = view.findViewById(R.id.tv_name);
                TextView tv_value = view.findViewById(R.id.tv_value);

                tv_name.setText(kit.getName());
                // The quantity is converted to a double and formatted with three decimals plus the
                // component's own unit.
                tv_value.setText(UtilsConverter.formatNumberWithUnit(kit.getQty().doubleValue(), 3, kit.getUnit()));

                consistLayout.addView(view);
            }
        } else setVisibility(View.GONE);

    }
//-------------------------------------------------------------------------------------------

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        consistLayout = findViewById(R.id.ll_consist);
        if( consistLayout == null ) throw new IllegalArgumentException("The LinearLayout for ll_consist is NULL");

        if( product != null ) setProduct(product);
    }
//-------------------------------------------------------------------------------------------

    @Override
    public void setProduct(CstObjProduct product) {
        this.product = new CstObjProduct(product);
        refreshKits();
    }
//--------------------------------------------------------------------------------------------------

}
