/*
 * Lists a product's properties as rows of name and value, one per entry of the map returned by
 * getProperties. setProduct stores the product and calls refreshProperties. refreshProperties
 * clears ll_property and inflates one row per entry, or hides the view when the map is null or
 * empty. onFinishInflate binds ll_property first and reapplies any product already held, because
 * refreshProperties needs that layout.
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

import java.util.Map;

public class ExtViewProductProperty extends ExtViewProduct {

    protected LinearLayout propertyLayout;
//--------------------------------------------------------------------------------------------------

    public ExtViewProductProperty(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
//-------------------------------------------------------------------------------------------

    private void refreshProperties() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        propertyLayout.removeAllViews();

        //Refresh Properties
        Map<String, String> props = product.getProperties();
        // A null map and an empty map both hide the view with GONE; rows follow the map's
        // iteration order.
        if(props != null && props.size() > 0) {
            setVisibility(View.VISIBLE);
            for (Map.Entry<String, String> prop : props.entrySet()) {
                View view = inflater.inflate(R.layout.cst_list_item_50_50, propertyLayout, false);
                TextView tv_name = view.findViewById(R.id.tv_name);
                TextView tv_value = view.findViewById(R.id.tv_value);

                // The property key is the label and its value is the displayed text.
                tv_name.setText(prop.getKey());
                tv_value.setText(prop.getValue());

                propertyLayout.addView(view);
            }
        } else setVisibility(View.GONE);

    }
//-------------------------------------------------------------------------------------------

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        propertyLayout = findViewById(R.id.ll_property);
        // The layout is required; a missing ll_property fails here at inflation.
        if( propertyLayout == null ) throw new IllegalArgumentException("The LinearLayout for ll_property is NULL");

        if( product != null ) setProduct(product);
    }
//-------------------------------------------------------------------------------------------

    @Override
    public void setProduct(CstObjProduct product) {
        this.product = new CstObjProduct(product);
        refreshProperties();
    }

}
