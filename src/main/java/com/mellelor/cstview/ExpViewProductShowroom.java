/*
 * Shows whether a product is in the showroom and lets the user change that flag in an expandable
 * panel. The panel's views are inflated only when it is first expanded, so every view lookup may
 * return null and each use is guarded. The checkbox only edits the screen state. saveData writes
 * it into the held product copy, notifies savedListener and collapses the panel. setProduct
 * repaints the collapsed summary (icon tint, label text and colour) and the checkbox from that
 * copy.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjProduct;

public class ExpViewProductShowroom extends ExpViewProduct {

    private ImageView showroomIcon;
    private TextView showroomLabel;
    private CheckedTextView showroomCheck;

    public ExpViewProductShowroom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds whatever views are currently attached. It runs once from onFinishInflate and again
     * after toggleExpanded inflates the open layout, so views that were absent the first time get
     * picked up then.
     */
    private void initViews() {

        showroomIcon = findViewById(R.id.col_iv_showroom);
        showroomLabel = findViewById(R.id.col_tv_showroom);
        showroomCheck = findViewById(R.id.exp_tv_check);

        if (showroomCheck != null) {
            // The checkbox does not toggle itself on click, so this listener flips its state by
            // hand.
            showroomCheck.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (showroomCheck.isChecked()) {
                        showroomCheck.setChecked(false);
                    } else {
                        showroomCheck.setChecked(true);
                    }
                }
            });
        }

        initButtons();
    }

    /**
     * Copies the checkbox state into the product only if the expanded views exist; otherwise the
     * stored flag is left as it was. savedListener must be set before this runs.
     */
    @Override
    protected void saveData() {
        if (showroomCheck != null) {
            product.setShowroom(showroomCheck.isChecked());
        }
        savedListener.onSaved();
        toggleExpanded();
    }

    /**
     * On the first call expandedLayout has no children, so the open layout is inflated and
     * initViews binds its views. setProduct then runs on every toggle, so an unsaved checkbox
     * change is reset to the stored value when the panel opens or closes.
     */
    @Override
    protected boolean toggleExpanded() {

        if (expandedLayout.getChildCount() == 0) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_product_showroom_open, expandedLayout, false);
            expandedLayout.addView(view);
            initViews();
        }

        setProduct(product);
        super.toggleExpanded();
        return expanded;
    }

    /**
     * A product may be assigned before inflation finishes, so it is applied again here once the
     * views are bound.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();

        if (product != null) {
            setProduct(product);
        }
    }

    /**
     * Keeps its own CstObjProduct built from the argument, so later edits to the caller's object
     * do not reach this view until setProduct is called again.
     */
    @Override
    public void setProduct(CstObjProduct product) {
        this.product = new CstObjProduct(product);

        if (this.product.isShowroom()) {
            if (showroomIcon != null) {
                showroomIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.clIndicatorActiveBlue));
            }

            if (showroomLabel != null) {
                showroomLabel.setText(App.getLocalized().getString(R.string.lbl_have));
                showroomLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            }
        } else {
            if (showroomIcon != null) {
                showroomIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.clIndicatorUnactive));
            }

            if (showroomLabel != null) {
                showroomLabel.setText(App.getLocalized().getString(R.string.lbl_no));
                showroomLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_38));
            }
        }

        // Keeps the checkbox in step with the stored flag, so reopening the panel shows the saved
        // state.
        if (showroomCheck != null) {
            showroomCheck.setChecked(this.product.isShowroom());
        }
    }
}
