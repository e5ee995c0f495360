/*
 * Shows per-store price overrides for a product and lets the user edit one price per store. The
 * store list is read from UtilsNetwork.getStoreMap() once, in the constructor, and sorted by name.
 * refreshStores rebuilds two lists from the working copy: a summary with only the stores whose
 * price differs from the base price, and an editor row for every store. Edits collect in
 * storePrices, keyed by store id, and saveData copies them into the product's store price map
 * before notifying savedListener and collapsing.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.lib.LibSort;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ExpViewProductPriceStores extends ExpViewProduct {

    private ImageView iconView;
    private TextView descriptionView;
    protected LinearLayout listLayout;
    protected LinearLayout editListLayout;

    /**
     * Stores sorted by name, or null when the store map was empty; in that case refreshStores
     * builds no rows.
     */
    private ArrayList stores;
    /**
     * Maps store id to the price being edited. refreshStores seeds it with each store's current
     * price, every keystroke in an edit row updates it, and setProduct clears it.
     */
    private HashMap storePrices = new HashMap();

    public ExpViewProductPriceStores(Context context, AttributeSet attrs) {
        super(context, attrs);

        stores = new ArrayList(UtilsNetwork.getStoreMap().values());

        if (!stores.isEmpty()) {
            Collections.sort(stores, LibSort.storeNameAscending);
        } else {
            stores = null;
        }
    }

    /**
     * Rebuilds both lists from scratch each time so rows never duplicate. A store whose price
     * equals the base price, both 10.0 for example, gets no summary row and an empty editor with
     * the base price as hint. A store at 12.0 gets a summary row and an editor holding 12.00. The
     * exact != comparison counts any difference as an override.
     */
    private void refreshStores() {

        LayoutInflater inflater = LayoutInflater.from(getContext());

        if (listLayout != null) {
            listLayout.removeAllViews();
        }
        if (editListLayout != null) {
            editListLayout.removeAllViews();
        }

        if (stores != null) {
            for (Object ob : stores) {
                CstObjStore store = (CstObjStore) ob;

                double storePrice = product.getStorePrice(store.getId());

                storePrices.put(store.getId(), storePrice);

                boolean isStorePriceDif = (storePrice != product.getPrice());

                TextView tvName, tvValue;
                View item;

                // Prices

                if (listLayout != null && isStorePriceDif) {
                    item = inflater.inflate(R.layout.cst_list_item_price_stores, listLayout, false);

                    tvName = (TextView) item.findViewById(R.id.tv_name);
                    tvValue = (TextView) item.findViewById(R.id.tv_value);

                    tvName.setText(store.getName());
                    tvValue.setText(UtilsConverter.formatCurrency(storePrice));

                    listLayout.addView(item);
                }

                // Prices Edit

                if (editListLayout != null) {
                    item = inflater.inflate(R.layout.cst_list_item_price_stores_edit, editListLayout, false);

                    tvName = (TextView) item.findViewById(R.id.tv_store);
                    EditText priceInput = (EditText) item.findViewById(R.id.et_price);

                    tvName.setText(store.getName());
                    priceInput.setText(isStorePriceDif ? UtilsConverter.formatFixedBoxed(storePrice, 2) : "");
                    priceInput.setTag(store.getId());
                    priceInput.setHint(UtilsConverter.formatFixedBoxed(product.getPrice(), 2));

                    // Each keystroke stores the parsed text under the row's store id tag, with the
                    // base price as parseDouble's second argument. Partial input is therefore
                    // recorded as it stands until saveData copies it.
                    priceInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (priceInput.getTag() == null) {
                                return;
                            }
                            String storeId = (String) priceInput.getTag();

                            storePrices.put(storeId, UtilsStatic.parseDouble(s.toString(), product.getPrice()));
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    editListLayout.addView(item);
                }
            }
        }

        // The icon and description get the active colours only when at least one store's price
        // differs from the base price.
        if (listLayout != null && listLayout.getChildCount() > 0) {

            listLayout.setVisibility(VISIBLE);

            if (iconView != null) {
                iconView.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorActiveBlue));
            }

            if (descriptionView != null) {
                descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            }

        } else {

            listLayout.setVisibility(GONE);


            if (iconView != null) {
                iconView.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive));
            }

            if (descriptionView != null) {
                descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }

        }
    }

    private void initViews() {

        iconView = (ImageView) findViewById(R.id.col_iv_icon);
        descriptionView = (TextView) findViewById(R.id.col_tv_description);

        listLayout = (LinearLayout) findViewById(R.id.col_ll_list);
        editListLayout = (LinearLayout) findViewById(R.id.exp_ll_list);

        initButtons();
    }

    /**
     * Returns the map itself, not a copy, so changes made by the caller affect what saveData
     * writes.
     */
    public HashMap<String, Double> getHmData() {
        return storePrices;
    }

    /**
     * Copies every entry into the product's store price map, including unchanged ones seeded by
     * refreshStores, then notifies and collapses. The setProduct call inside toggleExpanded then
     * reseeds storePrices from the updated copy.
     */
    @Override
    protected void saveData() {
        for (Object ob: storePrices.keySet()) {
            product.getStorePricesMap().put((String) ob, (Double) storePrices.get((String) ob));
        }

        savedListener.onSaved();
        toggleExpanded();
    }

    /**
     * Inflates the editor rows layout only on the first call, then rebinds. setProduct rebuilds
     * both lists on every call, which drops unsaved edits.
     */
    @Override
    protected boolean toggleExpanded() {

        if (expandedLayout.getChildCount() == 0) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            View view = inflater.inflate(R.layout.exp_v_product_price_stores_open, expandedLayout, false);
            expandedLayout.addView(view);

            initViews();
        }

        setProduct(product);

        super.toggleExpanded();

        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();
        if (product != null) {
            setProduct(product);
        }
    }

    /**
     * Clears storePrices before rebuilding, so entries from a previous product or from unsaved
     * edits do not carry into the next save.
     */
    @Override
    public void setProduct(CstObjProduct product) {
        this.product = new CstObjProduct(product);
        this.storePrices.clear();

        refreshStores();
    }

}
