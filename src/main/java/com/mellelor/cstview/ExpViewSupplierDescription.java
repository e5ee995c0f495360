/*
 * Shows a supplier's free-text description as a one-line summary with an indicator and, when
 * expanded, as an editable field. setSupplier stores the supplier and updates the indicator
 * colour, the summary text and the input. toggleExpanded inflates the editor once, binds its field
 * and refreshes. saveData writes the trimmed input back, notifies savedListener and toggles again.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.TextUtils;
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
import com.mellelor.cstobj.CstObjSupplier;

public class ExpViewSupplierDescription extends ExpViewSupplier {
    private ImageView iconView;
    private TextView descriptionView;

    private AppCompatEditText descriptionInput;

    public ExpViewSupplierDescription(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void bindViews() {
        iconView = findViewById(R.id.col_iv_icon);
        descriptionView = findViewById(R.id.col_tv_description);
        descriptionInput = findViewById(R.id.exp_et_description);

        // Pressing next or done on the keyboard saves at once. Other actions return false, so
        // default handling still runs.
        if (null != descriptionInput) { // save on next/done
            descriptionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        saveData();
                        return true;
                    }
                    return false;
                }
            });
        }

        initButtons();
    }

    public String getDescription() {
        // Returns the trimmed text of the editor field, or an empty string while that field is not
        // bound.
        return descriptionInput != null ? descriptionInput.getText().toString().trim() : "";
    }

    @Override
    protected void saveData() {
        supplier.setDescription(getDescription());
        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        // The editor layout is inflated on the first toggle only. bindViews then picks up its
        // input field and editor listener.
        if (0 == expandedLayout.getChildCount()) {
            // inflate expanded layout without saving
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View viewExp = inflater.inflate(R.layout.exp_v_any_description_open, expandedLayout, false);
            expandedLayout.addView(viewExp);
            bindViews();
        }
        // fill expanded layout with data
        setSupplier(supplier);


        // Clears focus so the input is not left focused while the view toggles.
        if (null != descriptionInput) descriptionInput.clearFocus();

        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        if (null != supplier) {
            setSupplier(supplier);
        }
    }

    @Override
    public void setSupplier(CstObjSupplier supplier) {
        this.supplier = new CstObjSupplier(supplier);

        if (null != iconView) {
            // TextUtils.isEmpty treats null and zero length alike. Either one leaves the indicator
            // grey and shows the placeholder in faint text.
            if (!TextUtils.isEmpty(this.supplier.getDescription())) {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            } else {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            }
        }

        if (null != descriptionView) {
            if(!TextUtils.isEmpty(this.supplier.getDescription())) {
                descriptionView.setText(this.supplier.getDescription());
                descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            } else {
                descriptionView.setText(App.getAppResources().getString(R.string.dtl_description_edit));
                descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        }

        if (null != descriptionInput) descriptionInput.setText(this.supplier.getDescription());
    }
}
