/*
 * Shows the company's currency in the title, or an edit prompt with the inactive icon tint when
 * none is set. setCompany stores a copy through the base class and then redraws.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjCompany;

public class EdtViewCompanyCurrency extends EdtViewCompany {

    public EdtViewCompanyCurrency(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateView() {
        content.removeAllViews();
        content.setVisibility(GONE);

        Context context = getContext();

        // Both null and "" count as no currency and show the prompt.
        if (TextUtils.isEmpty(company.getCurrency())) {
            if (icon != null)
                icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorUnactive));

            if (title != null) {
                title.setText(R.string.dtl_currency_edit);
                title.setTextColor(ContextCompat.getColor(context, R.color.clBlackTrans_12));
            }
        } else {
            if (icon != null)
                icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveBlue));

            if (title != null) {
                // The title is the localized prefix, a space, then the raw currency value, with no
                // name lookup.
                title.setText(App.getAppResources().getString(R.string.dtl_currency_on) +
                        " " + company.getCurrency());
                title.setTextColor(ContextCompat.getColor(context, R.color.clTextSecondaryDark));
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Re-applies a company held before inflation, copying it again and redrawing now that the
        // icon and title are found.
        if (company != null)
            setCompany(company);
    }

    @Override
    public void setCompany(CstObjCompany company) {
        super.setCompany(company);
        this.updateView();
    }
}
