/*
 * Edits a product's minimum stock quantity in an expandable panel that is inflated the first time
 * it opens. Pressing Done or Next in the input field runs saveData, which stores the parsed whole
 * number on the product, or -1 if parsing fails, then notifies the saved listener and closes the
 * panel. setProduct draws the icon and the description in one of four states: unset, create mode,
 * at or below the minimum, or above it. createMode decides whether stock is compared at all.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.utils.UtilsConverter;

public class ExpViewProductMinqty extends ExpViewProduct {

    private AppCompatEditText inputField;
    private ImageView icon;
    private TextView description;

    /**
     * Read only by setProduct: when true and a minimum is set, the view shows the minimum without
     * comparing it to stock. setCreateMode does not redraw, so a change shows only on the next
     * setProduct, for example through toggleExpanded.
     */
    private boolean createMode = false;

    public ExpViewProductMinqty(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs after inflation and again once the panel is added, so the input field is found only on
     * the second run.
     */
    private void bindViews() {
        icon = findViewById(R.id.col_iv_icon);
        description = findViewById(R.id.col_tv_description);

        inputField = findViewById(R.id.exp_et_minqty);
        if (inputField != null) {
            inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        saveData();
                        return true;
                    }
                    return false;
                }
            });
        }

        initButtons();
    }

    public String getMinQtyString() {
        return inputField != null ? inputField.getText().toString().trim() : "";
    }

    @Override
    protected void saveData() {
        int minQtyInt;
        try {
            // Integer.valueOf accepts only a whole number, so an empty field, text such as "2.5"
            // or a value outside int range throws and is stored as -1. A typed "-3" parses and is
            // stored as -3, and setProduct shows it as unset as well.
            minQtyInt = Integer.valueOf(String.valueOf(inputField.getText()));
        } catch (Exception e) {
            e.printStackTrace();
            minQtyInt = -1;
        }
        product.setMinQty(minQtyInt);
        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        // The panel is inflated only on the first toggle, detected by the expanded container
        // having no children.
        if (expandedLayout.getChildCount() == 0) {
            View inflatedLayout = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_product_minqty_open, expandedLayout, false);
            expandedLayout.addView(inflatedLayout);
            bindViews();
        }

        // Redraws from the stored product, which also rewrites the field, then clears the field's
        // focus.
        setProduct(product);

        if (inputField != null) inputField.clearFocus();

        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        // The guard is needed because no product may have been set yet when inflation finishes.
        if (product != null) setProduct(product);
    }

    public void setCreateMode(boolean createMode) {
        this.createMode = createMode;
    }

    @Override
    public void setProduct(CstObjProduct product) {
        this.product = new CstObjProduct(product);
        // The branches are checked in order: a negative minimum gives the grey icon and the edit
        // prompt; otherwise create mode gives blue with the minimum; otherwise stock is compared
        // with the minimum.
        if (this.product.getMinQty() < 0) {
            if (this.icon != null) {
                this.icon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive));
                this.icon.setImageResource(R.drawable.goods_qty_full);
            }
            if (this.description != null) {
                this.description.setText(App.getAppResources().getString(R.string.dtl_min_qty_edit));
                this.description.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        } else if (createMode) {
            if (this.icon != null) {
                this.icon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorActiveBlue));
                this.icon.setImageResource(R.drawable.goods_qty_full);
            }
            if (this.description != null) {
                this.description.setText(App.getAppResources().getString(R.string.dtl_min_qty_on) + " " + UtilsConverter.formatNumberWithUnit(this.product.getMinQty(), 0, this.product.getUnit()));
                this.description.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            }
        } else if (this.product.getStoreTotal() <= this.product.getMinQty()) {
            if (this.icon != null) {
                this.icon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorActiveRed));
                this.icon.setImageResource(R.drawable.goods_qty_empty);
            }
            if (this.description != null) {
                this.description.setText(App.getAppResources().getString(R.string.dtl_min_qty_no_more) + " " + UtilsConverter.formatNumberWithUnit(this.product.getMinQty(), 0, this.product.getUnit()));
                this.description.setTextColor(ContextCompat.getColor(getContext(), R.color.clIndicatorActiveRed));
            }
        } else {
            if (this.icon != null) {
                this.icon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorActiveGreen));
                this.icon.setImageResource(R.drawable.goods_qty_full);
            }
            if (this.description != null) {
                this.description.setText(App.getAppResources().getString(R.string.dtl_min_qty_more) + " " + UtilsConverter.formatNumberWithUnit(this.product.getMinQty(), 0, this.product.getUnit()));
                this.description.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            }
        }
        if (inputField != null) {
            // A negative minimum leaves the field blank, so saving again without typing parses ""
            // and stores -1 again.
            inputField.setText(this.product.getMinQty() < 0 ? "" : String.valueOf(this.product.getMinQty()));
        }
    }
}
