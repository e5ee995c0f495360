/*
 * Shows an order's status as a coloured icon and a description, with a check box in an expandable
 * panel that is inflated the first time it opens. Clicking the box only flips its mark; saveData
 * writes that mark into the order, notifies the saved listener and closes the panel. Each toggle
 * redraws the view from the stored order through setOrder.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjOrder;

public class ExpViewOrderStatus extends ExpViewOrder {

    private ImageView icon;
    private TextView description;

    private CheckedTextView selectBox;

    public ExpViewOrderStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs after inflation and again after the panel is added, so selectBox is found only on the
     * second run. Unlike the document status view, the click handler here does not call saveData,
     * so a tick changes the order only when saveData runs.
     */
    private void bindViews() {
        icon = findViewById(R.id.col_iv_icon);
        description = findViewById(R.id.col_tv_description);

        selectBox = findViewById(R.id.exp_ctv_select);
        if (selectBox != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{android.R.attr.listChoiceIndicatorMultiple});
            int attributeResourceId = a.getResourceId(0, 0);
            a.recycle();
            selectBox.setClickable(true);
            selectBox.setCheckMarkDrawable(attributeResourceId);
            selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckedTextView checkView = (CheckedTextView) v;
                    checkView.toggle();
                }
            });
        }

        initButtons();
    }

    @Override
    protected void saveData() {
        // The box is read only once the panel has been bound; before that, the stored status is
        // kept as it is.
        if (selectBox != null) order.setStatus(selectBox.isChecked());
        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        // The panel is inflated lazily, on the first toggle, when the expanded container still has
        // no children.
        if (expandedLayout.getChildCount() == 0) {
            View inflatedLayout = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_order_status_open, expandedLayout, false);
            expandedLayout.addView(inflatedLayout);
            bindViews();
        }

        // This redraws from the stored order, so a tick that was not saved is reset to the order's
        // status on every toggle.
        setOrder(order);

        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        // reapplyOrder skips the redraw while no order has been set, so inflation can finish
        // before setOrder is ever called.
        reapplyOrder();
    }

    /**
     * An active status gives the blue icon and the "on" text; an inactive one gives the grey
     * colours and the "off" text. Each view is updated only if it is bound.
     */
    @Override
    public void setOrder(CstObjOrder order) {
        this.order = new CstObjOrder(order);
        if (this.icon != null) {
            if (this.order.isStatus()) {
                this.icon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorActiveBlue));
            } else {
                this.icon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive));
            }
        }
        if (this.description != null) {
            if (this.order.isStatus()) {
                this.description.setText(App.getAppResources().getString(R.string.dtl_order_status_on));
                this.description.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            } else {
                this.description.setText(App.getAppResources().getString(R.string.dtl_order_status_off));
                this.description.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        }
        if (selectBox != null) selectBox.setChecked(this.order.isStatus());
    }
}
