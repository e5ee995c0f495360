/*
 * Shows the company's discount templates as the row title: a localized prefix followed by the
 * non-zero percentages. With an empty list it shows an edit prompt with the inactive tint. At
 * inflation the content area is hidden, and if no list was set, defaults from UtilsStatic are
 * loaded. setDiscounts keeps the given list and redraws the icon and title from it.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsStatic;

import java.util.ArrayList;

public class EdtViewCompanyDiscountTemplate extends EditableView {

    /**
     * Percentages in display order; null until setDiscounts runs, and kept by reference rather
     * than copied.
     */
    private ArrayList discounts;

    public EdtViewCompanyDiscountTemplate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void hideContent() {
        content.removeAllViews();
        content.setVisibility(GONE);
    }

    private String getDiscountString() {

        StringBuilder res = new StringBuilder();

        UtilsStatic.getDiscountTemplates();

        if (! this.discounts.isEmpty()) {
            // Zero entries are skipped, so a list holding only zeros yields an empty string after
            // the prefix.
            if ((Double) this.discounts.get(0) != 0) {
                res.append(String.format("%s%%",
                        UtilsConverter.formatDecimal((Double) this.discounts.get(0), 2)));
            }
        }

        for (int i = 1; i < this.discounts.size();i++) {
            if ((Double) this.discounts.get(i) != 0) {
                // The separator is added only once text exists, so with [0, 5, 10] the result is 5
                // then ", " then 10. Each is formatted to 2 decimals with a % sign, and no comma
                // leads.
                res.append(String.format(res.length() > 0 ? ", %s%%" : "%s%%",
                        UtilsConverter.formatDecimal((Double) this.discounts.get(i), 2)));
            }
        }

        return String.format("%s", res);
    }

    /**
     * Loads the default discounts.
     */
    public void loadDefaultDiscounts() {
        setDiscounts(
                UtilsStatic.getDiscountTemplates());
    }

    public ArrayList<Double> getDiscounts() {
        // Before any list is set this returns a new empty list that is not stored, so changes made
        // to it are lost.
        return discounts == null ? new ArrayList<Double>() : discounts;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        hideContent();

        // A list set before inflation is applied again now that the icon and title are found;
        // otherwise the defaults are loaded.
        if (discounts != null) {
            setDiscounts(discounts);
        } else {
            loadDefaultDiscounts();
        }
    }

    public void setDiscounts(ArrayList<Double> discounts) {
        this.discounts = discounts;

        // An empty list shows the edit prompt in the faded colour; otherwise the title lists the
        // non-zero discounts.
        if (this.discounts.isEmpty()) {
            if (icon != null)
                icon.setColorFilter(ContextCompat.getColor(
                        App.getAppContext(), R.color.clIndicatorUnactive));

            if (title != null) {
                title.setText(App.getAppResources().getString(R.string.dtl_discount_template_edit));
                title.setTextColor(ContextCompat.getColor(
                        getContext(), R.color.clBlackTrans_12));
            }
        } else {
            if (icon != null)
                icon.setColorFilter(ContextCompat.getColor(
                        App.getAppContext(), R.color.clIndicatorActiveBlue));

            if (title != null) {
                title.setText(App.getAppResources().getString(R.string.dtl_discount_template_on) +
                        " " + getDiscountString());
                title.setTextColor(ContextCompat.getColor(
                        App.getAppContext(), R.color.clTextSecondaryDark));
            }
        }
    }
}
