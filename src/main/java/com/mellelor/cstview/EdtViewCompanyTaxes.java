/*
 * Shows a taxes row whose icon tint tells whether any active tax exists. Taxes are parsed from a
 * JSON string held by UtilsStatic, and only entries not marked deleted are kept. Inflation hides
 * the content and loads the list, then sets the tint from it. getTaxesString joins the kept tax
 * names for display, or gives a default text when there are none.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobjv4.V4ItemTax;
import com.mellelor.cstobjv4.V4Parent;
import com.mellelor.utils.UtilsStatic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class EdtViewCompanyTaxes extends EditableView {

    /**
     * Taxes not marked deleted from the last load. Each load replaces it with a new list.
     */
    private ArrayList taxes;

    public EdtViewCompanyTaxes(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void resetView() {
        content.removeAllViews();
        content.setVisibility(GONE);
        loadTaxes();
    }

    private void loadTaxes() {
        taxes = new ArrayList();

        try {
            // If the stored string is not a JSON array, the exception is printed and taxes stays
            // an empty list.
            JSONArray jsa = new JSONArray(UtilsStatic.getTaxesJson());

            for (int i = 0, leni = jsa.length(); i < leni; i++) {

                V4Parent tax = V4ItemTax.JSON_PARSER.fromJSON(jsa.optJSONObject(i));

                // Deleted entries are dropped, so they neither make the tint active nor appear in
                // getTaxesString.
                if (! tax.isDeleted())
                    taxes.add(tax);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void reloadTaxes() {
        loadTaxes();
        // Active tint when at least one non-deleted tax was loaded, inactive when none.
        setVat(! taxes.isEmpty());
    }

    public String getTaxesString() {
        StringBuilder row = new StringBuilder();

        for (V4ItemTax tax: (ArrayList<V4ItemTax>) taxes) {
            if (row.length() > 0)
                row.append(", ");
            row.append(tax.getName());
        }

        // No taxes gives the localized default text; taxes named A and B give "A, B".
        return (row.length() == 0) ?
                App.getAppResources().getString(R.string.dtl_taxes_default) :
                row.toString();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        resetView();

        // resetView has just loaded taxes, so it is never null here and this branch always runs.
        if (taxes != null) {
            setVat(! taxes.isEmpty());
        } else {
            reloadTaxes();
        }
    }

    public void setVat(Boolean vat) {
        // The branches differ only in the icon tint and title colour; the title text is the same.
        if (vat) {
            if (icon != null)
                icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));

            if (title != null) {
                title.setText(App.getAppResources().getString(R.string.dtl_taxes_title));
                title.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
            }
        } else {
            if (icon != null)
                icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));

            if (title != null) {
                title.setText(App.getAppResources().getString(R.string.dtl_taxes_title));
                title.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clBlackTrans_12));
            }
        }
    }
}
