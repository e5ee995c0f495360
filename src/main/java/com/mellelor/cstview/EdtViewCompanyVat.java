/*
 * Shows which VAT rates a company has switched on, as a one-line summary in the title of an
 * editable row. The rates are held in an ordered map from percent value to an on/off flag. setVat
 * stores that map, tints the icon and rebuilds the title from getVatString. onFinishInflate clears
 * the content area and then reapplies a map set before inflation, or else loads the default rates
 * from UtilsStatic.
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

import java.util.LinkedHashMap;
import java.util.Set;

public class EdtViewCompanyVat extends EditableView {

    /**
     * Raw-typed map from VAT percent to its enabled flag; the LinkedHashMap insertion order sets
     * the order of rates in the summary.
     */
    private LinkedHashMap vat;

    public EdtViewCompanyVat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    private void clearContent() {
        content.removeAllViews();
        content.setVisibility(GONE);
    }
    public void loadDefaultVat() {
        setVat(UtilsStatic.getVatRatesMap());
    }

    //   public functions

    public LinkedHashMap<Double, Boolean> getVat() {
        // An empty map is returned in place of null so callers can iterate without a check;
        // entries put into that empty map are not stored.
        return vat == null ? new LinkedHashMap<>() : vat;
    }

    public String getVatString() {
        StringBuilder sb = new StringBuilder();
        // Only enabled rates are listed, joined by ", "; a rate is divided by 100 because
        // formatPercent takes a fraction, so 20.0 becomes 0.2, shown with zero decimals.
        for (Double vatRate : (Set<Double>) vat.keySet()) {
            if ((boolean) vat.get(vatRate)) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(UtilsConverter.formatPercent(vatRate / 100, 0));
            }
        }
        // When no rate is enabled, the summary falls back to the without_vat label instead of an
        // empty string.
        if (sb.length() == 0) {
            return App.getRes().getString(R.string.without_vat);
        }
        return sb.toString();
    }

    //   overrides

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        clearContent();
        if (vat != null) {
            setVat(vat);
        } else {
            loadDefaultVat();
        }
    }

    //   setters & getters

    public void setVat(LinkedHashMap<Double, Boolean> vat) {
        this.vat = vat;
        if (icon != null) {
            icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
        }
        if (title != null) {
            title.setText(App.getRes().getString(R.string.dtl_vat_on) + ": " + getVatString());
            title.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
        }
    }

}
