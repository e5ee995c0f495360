/*
 * Lists a product's per-store prices under a section header. The constructor sorts a snapshot of
 * UtilsNetwork's stores by name. setProduct copies the product, fills in a zero base price and an
 * empty store-price map where absent, and calls showStorePrices. showStorePrices adds one name and
 * price row for each store whose id is a key in that map. When no row is added, the section
 * collapses and the icon and title take the inactive colours.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.lib.LibSort;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class EdtViewProductPriceStores extends EdtViewProduct {
    
    /**
     * Copied into a new list when the view is built, so stores added to the map later do not
     * appear in this view.
     */
    private ArrayList stores = new ArrayList(UtilsNetwork.getStoreMap().values());
    
    public EdtViewProductPriceStores(Context context, AttributeSet attrs) {
        super(context, attrs);
        //Sort stores arraylist
        Collections.sort(stores, LibSort.storeNameAscending);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (product != null) setProduct(product);
    }

    @Override
    public void setProduct(CstObjProduct product) {
        this.product = new CstObjProduct(product);
        // These defaults let showStorePrices call containsKey on the map without a null check.
        if (this.product.getPrice() == null) this.product.setPrice(0D);
        if (this.product.getStorePricesMap() == null) this.product.setStorePrices(new HashMap<>());
        showStorePrices();
    }

    private void showStorePrices() {
        content.removeAllViews();
        content.setVisibility(View.VISIBLE);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Set once any row is added; decides the active or inactive look below.
        boolean flag = false;
        //Check if product has prices per store, and show list with only stores that has prices
        for (Object item : stores) {
            CstObjStore store = (CstObjStore) item;
            // The price value does not decide listing; only the key check below does, so a store
            // whose id maps to zero still gets a row.
            double price = product.getStorePrice(store.getId());
            if (product.getStorePricesMap().containsKey(store.getId())) {
                // Rows follow the sorted store order, not the map's order; attachToRoot is false,
                // so addView is what attaches each row.
                View edtView = inflater.inflate(R.layout.cst_list_item_50_50, content, false);
                TextView textView1 = edtView.findViewById(R.id.tv_name);
                TextView textView2 = edtView.findViewById(R.id.tv_value);
                textView1.setText(store.getName());
                textView2.setText(UtilsConverter.formatCurrency(price));
                content.addView(edtView);
                flag = true;
            }
        }

        // content was made visible at the start and is hidden again here when no store had a price
        // entry.
        if (!flag) {
            content.setVisibility(View.GONE);
            if (icon != null) icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            if (title != null) title.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
        } else {
            if (icon != null) icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            if (title != null) title.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
        }
    }
}
