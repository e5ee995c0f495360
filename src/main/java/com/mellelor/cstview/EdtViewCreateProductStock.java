/*
 * Lists, for one product, the stock held in each store as name/amount rows, skipping stores with
 * zero stock. The store list is taken from UtilsNetwork's store map once per instance and sorted
 * by name in the constructor. setProduct copies the product and calls populateStores, which
 * rebuilds the rows. populateStores then sets the icon and title colours to active when at least
 * one row was added, or to inactive when none was.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.lib.LibSort;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class EdtViewCreateProductStock extends EdtViewProduct {

    /**
     * The field initialiser runs before the constructor body, so the list is already filled when
     * it is sorted; stores added to the map later are not picked up.
     */
    private ArrayList stores = new ArrayList(UtilsNetwork.getStoreMap().values());

    public EdtViewCreateProductStock(Context context, AttributeSet attrs) {
        super(context, attrs);
        Collections.sort(stores, LibSort.storeNameAscending);
    }

    private void populateStores() {
        content.removeAllViews();
        content.setVisibility(VISIBLE);
        boolean isVisible = false;
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (CstObjParrent iStore : (ArrayList<CstObjStore>) stores) {
            double stock = product.getStockFor(iStore.getId());
            // Only an exact zero is skipped, so negative stock such as -2 still gets a row.
            if (stock != 0) {
                View v = vi.inflate(R.layout.cst_list_item_50_50, content, false);
                TextView tvName = (TextView) v.findViewById(R.id.tv_name);
                TextView tvStock = (TextView) v.findViewById(R.id.tv_value);
                tvName.setText(iStore.getName());
                tvStock.setText(UtilsConverter.formatNumberWithUnit(stock, 3, null));
                content.addView(v);
                isVisible = true;
            }
        }
        // With no rows the content area is hidden so an empty container takes no space.
        if (!isVisible) {
            content.setVisibility(GONE);
        }

        if (isVisible) {
            if (icon != null) {
                icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.clIndicatorActiveBlue));
            }
            if (title != null) {
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            }
        } else {
            if (icon != null) {
                icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.clIndicatorUnactive));
            }
            if (title != null) {
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A product set before inflation finished is applied again now that the inflated views
        // exist.
        if (product != null) {
            setProduct(product);
        }
    }

    @Override
    public void setProduct(CstObjProduct i) {
        // The product is copied, so later edits to the caller's object do not change this view.
        product = new CstObjProduct(i);
        populateStores();
    }
}
