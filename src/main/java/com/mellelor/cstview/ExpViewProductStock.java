/*
 * Shows a product's stock for every known store and lets the user edit each store's quantity. The
 * store list is taken once in the constructor and sorted by name. Edits in the expanded rows are
 * not written to the product right away; each one is kept as a delta per store id in
 * pendingChanges. populateRows adds these deltas when it draws the rows, and saveData adds them to
 * the product's stock map. setProduct recomputes the summary totals, clears the pending deltas and
 * rebuilds both row lists, so toggling the panel without saving discards the edits.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.lib.LibSort;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsNetwork;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class ExpViewProductStock extends ExpViewProduct {

    protected LinearLayout infoList2;
    protected LinearLayout editList;
    private ImageView infoList;
    private TextView qtyTotal;
    private TextView costTotal;
    private TextView priceTotal;
    /**
     * Sorted CstObjStore list, or null when no stores were known at construction. A null list
     * makes populateRows draw no rows.
     */
    private ArrayList stores;
    // stock deltas per store id, applied on save
    private HashMap pendingChanges = new HashMap();

    public ExpViewProductStock(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Copies the store map values into a list so they can be sorted by name.
        stores = new ArrayList<>(UtilsNetwork.getStoreMap().values());

        if (!stores.isEmpty()) {
            Collections.sort(stores, LibSort.storeNameAscending);
        } else {
            stores = null;
        }
    }

    /**
     * Rebuilds both lists from scratch: read-only rows in infoList2 and editable rows in editList.
     * Each shows the product's stock plus any pending delta for that store. For example, stored 10
     * with a pending -3 shows 7 and marks the value red.
     */
    private void populateRows() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        if (infoList2 != null) {
            infoList2.removeAllViews();
        }

        if (editList != null) {
            editList.removeAllViews();
        }

        if (stores != null) {
            for (Iterator it = stores.iterator(); it.hasNext(); ) {
                final CstObjStore cstObjStore = (CstObjStore) it.next();
                Double qty = product.getStockFor(cstObjStore.getId());

                boolean changed = false;

                // A store counts as changed whenever it has an entry in pendingChanges, even when
                // that entry is 0.0.
                if (pendingChanges.get(cstObjStore.getId()) != null) {
                    changed = true;
                    qty = qty + (Double) pendingChanges.get(cstObjStore.getId());
                }

                if (infoList2 != null) {
                    View view = inflater.inflate(R.layout.cst_list_item_50_50, infoList2, false);
                    TextView name = ((TextView) view.findViewById(R.id.tv_name));
                    TextView value = ((TextView) view.findViewById(R.id.tv_value));

                    name.setText(cstObjStore.getName());
                    // For a product where isSet() is true, a negative quantity is shown as the
                    // infinity symbol instead of a number.
                    value.setText(product.isSet() && qty < 0 ? App.getLocalized().getString(R.string.smb_infinity) : UtilsConverter.formatNumberWithUnit(qty, 3, product.getUnit()));

                    if (changed) value.setTextColor(ContextCompat.getColor(getContext(), R.color.clIndicatorActiveRed));

                    infoList2.addView(view);
                }

                if (editList != null) {
                    View view = inflater.inflate(R.layout.cst_list_item_edit, editList, false);
                    final AppCompatEditText edit = view.findViewById(R.id.et_edit);
                    final TextInputLayout layout = view.findViewById(R.id.til_edit);

                    // The text is set before the watcher is added, so filling in the current
                    // quantity does not record a delta.
                    edit.setText(UtilsConverter.formatTrimmed(qty));
                    // The watcher reads the store id back from the tag, so the tag must hold the
                    // id as a String.
                    edit.setTag(cstObjStore.getId());

                    edit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            if (edit.getTag() == null) {
                                return;
                            }

                            String id = (String) edit.getTag();
                            Double update = 0.0;

                            // The delta is measured against the stored stock, not the previous
                            // text. If stored is 10 and the user types 7, the delta is -3.
                            // Unparsable text such as an empty field leaves the delta at 0.0.
                            try {
                                update = Double.parseDouble(s.toString()) - product.getStockFor(id);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            pendingChanges.put(id, update);
                        }

                        @Override
                        public void afterTextChanged(Editable s) { }
                    });

                    layout.setHint(cstObjStore.getName());

                    editList.addView(view);
                }
            }
        }
    }

    private void initViews() {

        infoList = findViewById(R.id.iv_icon);
        qtyTotal = findViewById(R.id.col_tv_qty_all);
        costTotal = findViewById(R.id.col_tv_cost);
        priceTotal = findViewById(R.id.col_tv_price);
        infoList2 = findViewById(R.id.col_ll_list);
        editList = findViewById(R.id.exp_ll_list);

        initButtons();
    }

    /**
     * Adds each pending delta to the product's per-store stock, for example stock 10 plus delta -3
     * gives 7. It then recomputes the total and notifies savedListener. Collapsing afterwards
     * calls setProduct, which clears the applied deltas.
     */
    @Override
    protected void saveData() {

        for (Iterator it = pendingChanges.keySet().iterator(); it.hasNext(); ) {
            String id = (String) it.next();
            Double stock = product.getStockFor(id);
            product.getStock().put(id, stock + (Double) pendingChanges.get(id));
        }

        product.computeStockTotal();
        savedListener.onSaved();
        toggleExpanded();
    }

    /**
     * The open layout is inflated only on the first call, when expandedLayout is empty. setProduct
     * runs on every toggle, which redraws the rows and drops unsaved deltas.
     */
    @Override
    protected boolean toggleExpanded() {

        if (expandedLayout.getChildCount() == 0) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_product_stock_open, expandedLayout, false);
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
     * Computes the summary from the copied product. The quantity total follows the same infinity
     * rule as the rows.
     */
    @Override
    public void setProduct(CstObjProduct product) {
        this.product = new CstObjProduct(product);

        if (infoList != null) {
            infoList.setColorFilter(ContextCompat.getColor(getContext(), R.color.clIndicatorActiveBlue));
        }

        if (qtyTotal != null) {
            qtyTotal.setText(this.product.isSet() && this.product.getStoreTotal() < 0 ? App.getLocalized().getString(R.string.smb_infinity) : UtilsConverter.formatNumberWithUnit(this.product.getStoreTotal(), 3, this.product.getUnit()));
        }

        if (costTotal != null) {
            // Cost and price totals are the unit value multiplied by the store total, for example
            // cost 2.5 times total 4 gives 10.0 before currency formatting.
            costTotal.setText(UtilsConverter.formatCurrency(this.product.getCost() * this.product.getStoreTotal()));
        }

        if (priceTotal != null) {
            priceTotal.setText(UtilsConverter.formatCurrency(this.product.getPrice() * this.product.getStoreTotal()));
        }

        // Deltas are cleared before the rows are rebuilt, so the new rows show only stored stock.
        pendingChanges.clear();

        populateRows();
    }
}
