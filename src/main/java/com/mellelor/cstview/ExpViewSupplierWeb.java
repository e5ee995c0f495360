/*
 * Shows a supplier's website in a collapsed row and edits it in an expanded form that is inflated
 * on the first expand. The icon is tinted blue and the description shows the site when one is set;
 * otherwise the description shows a grey placeholder. saveData stores the trimmed text with no
 * checks, notifies savedListener and toggles; setSupplier keeps a new supplier object and
 * refreshes the icon, description and edit field.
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

public class ExpViewSupplierWeb extends ExpViewSupplier {

    private TextView descriptionView;
    private ImageView iconView;
    private AppCompatEditText websiteEdit;

    public ExpViewSupplierWeb(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void bindViews() {
        iconView = (ImageView) findViewById(R.id.col_iv_icon);
        descriptionView = (TextView) findViewById(R.id.col_tv_description);
        websiteEdit = findViewById(R.id.exp_et_website);

        if (websiteEdit != null) {
            // Next or Done saves at once, and returning true consumes the keyboard action.
            websiteEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT ||
                            actionId == EditorInfo.IME_ACTION_DONE) {

                        saveData();
                        return true;
                    }
                    return false;
                }
            });
        }

        initButtons();

    }

    /**
     * Returns "" while the form is not bound, so a saveData before the first expand stores an
     * empty string.
     */
    public String getWebsite() {
        return websiteEdit != null ? websiteEdit.getText().toString().trim() : "";
    }

    /**
     * An empty entry is stored like any other value.
     */
    @Override
    protected void saveData() {
        supplier.setWeb(getWebsite());

        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        // Inflates the form only while the container is empty, then binds its views.
        if (expandedLayout.getChildCount() == 0) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View expandedView = inflater.inflate(
                    R.layout.exp_v_supplier_web_open,
                    expandedLayout, false);

            expandedLayout.addView(expandedView);
            bindViews();
        }

        // Refills the views from the supplier on every toggle, which discards unsaved typing.
        setSupplier(supplier);

        if (websiteEdit != null)
            websiteEdit.clearFocus();

        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        if (supplier != null) {
            setSupplier(supplier);
        }
    }

    @Override
    public void setSupplier(CstObjSupplier item) {
        // TextUtils.isEmpty treats null and "" alike, so either one shows the placeholder and the
        // grey icon.
        supplier = new CstObjSupplier(item);

        if (iconView != null) {
            if (!TextUtils.isEmpty(supplier.getWeb())) {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            } else {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            }
        }

        if (descriptionView != null) {
            if (!TextUtils.isEmpty(supplier.getWeb())) {
                descriptionView.setText(supplier.getWeb());
                descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            } else {
                descriptionView.setText(App.getAppResources().getString(R.string.dtl_site));
                descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        }

        if (websiteEdit != null) {
            websiteEdit.setText(supplier.getWeb());
        }
    }

}
