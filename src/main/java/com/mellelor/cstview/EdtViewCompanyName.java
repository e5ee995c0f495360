/*
 * Shows the company name as the title with the active icon tint. When the name is empty it shows
 * the default company label with the inactive tint. setCompany stores a copy through the base
 * class and then redraws.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjCompany;

public class EdtViewCompanyName extends EdtViewCompany {

    public EdtViewCompanyName(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateView() {
        content.removeAllViews();
        content.setVisibility(GONE);

        Context context = getContext();

        // isEmpty is called directly on the name, so the copy's name must not be null; an empty
        // name selects the label.
        if (company.getName().isEmpty()) {
            if (icon != null)
                icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorUnactive));

            if (title != null) {
                title.setText(R.string.lbl_my_company);
                title.setTextColor(ContextCompat.getColor(context, R.color.clBlackTrans_12));
            }
        } else {
            if (icon != null)
                icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveBlue));

            if (title != null) {
                title.setText(company.getName());
                title.setTextColor(ContextCompat.getColor(context, R.color.clTextSecondaryDark));
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Re-applies a company held before inflation so the found views show it.
        if (company != null) {
            setCompany(company);
        }
    }

    @Override
    public void setCompany(CstObjCompany company) {
        super.setCompany(company);
        this.updateView();
    }
}
