/*
 * An expandable panel that edits a set of VAT rates, kept as an insertion-ordered map from rate to
 * a selected flag. The expanded form has six radio buttons and five number inputs: the first
 * button has no input, and input i pairs with button i + 1. setVat keeps the map, colours the
 * icon, writes a summary of the selected rates into the header and fills the inputs and buttons in
 * map order. saveData rebuilds the map from the inputs and their buttons, notifies the saved
 * listener and toggles the panel. When no map is set at inflation, defaults come from UtilsStatic.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsStatic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ExpViewCompanyVat extends ExpView {

    /**
     * Raw map with Double keys and Boolean values; getVatString divides keys by 100 before percent
     * formatting, so a rate is held as a number such as 20.0.
     */
    private LinkedHashMap vatRates;

    private ImageView iconView;
    private TextView descriptionView;
    private RadioButton vatButton1;
    private RadioButton vatButton2;
    private RadioButton vatButton3;
    private RadioButton vatButton4;
    private RadioButton vatButton5;
    private RadioButton vatButton6;

    private EditText vatInput2;
    private EditText vatInput3;
    private EditText vatInput4;
    private EditText vatInput5;
    private EditText vatInput6;

    /**
     * Parallel lists in which vatInputs index i goes with vatButtons index i + 1; vatButtons index
     * 0 is the option with no rate input.
     */
    private ArrayList vatInputs = new ArrayList();
    private ArrayList vatButtons = new ArrayList();

    public ExpViewCompanyVat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void bindViews() {

        iconView = findViewById(R.id.col_iv_icon);
        descriptionView = findViewById(R.id.col_tv_description);
        vatButton1 = findViewById(R.id.rb_vatTemplate1);
        vatButton2 = findViewById(R.id.rb_vatTemplate2);
        vatButton3 = findViewById(R.id.rb_vatTemplate3);
        vatButton4 = findViewById(R.id.rb_vatTemplate4);
        vatButton5 = findViewById(R.id.rb_vatTemplate5);
        vatButton6 = findViewById(R.id.rb_vatTemplate6);
        vatInput2 = findViewById(R.id.et_vatTemplate2);
        vatInput3 = findViewById(R.id.et_vatTemplate3);
        vatInput4 = findViewById(R.id.et_vatTemplate4);
        vatInput5 = findViewById(R.id.et_vatTemplate5);
        vatInput6 = findViewById(R.id.et_vatTemplate6);

        // Fresh lists on every bind, so a second bindViews call does not append the same views
        // twice.
        vatInputs = new ArrayList();
        vatButtons = new ArrayList();

        vatInputs.add(vatInput2);
        vatInputs.add(vatInput3);
        vatInputs.add(vatInput4);
        vatInputs.add(vatInput5);
        vatInputs.add(vatInput6);
        vatButtons.add(vatButton1);
        vatButtons.add(vatButton2);
        vatButtons.add(vatButton3);
        vatButtons.add(vatButton4);
        vatButtons.add(vatButton5);
        vatButtons.add(vatButton6);
        initButtons();
    }

    public LinkedHashMap<Double, Boolean> getVat() {
        // Returns a new empty map when none is set, otherwise the live map itself, so changes made
        // by a caller also change this view's data.
        return (vatRates == null ? new LinkedHashMap() : vatRates);
    }

    /**
     * Appends each rate whose flag is true in map order, with no separator; for {20.0=true,
     * 10.0=false} only the 20 rate is formatted, and when none are true the without-VAT string is
     * returned.
     */
    public String getVatString() {
        StringBuilder sb = new StringBuilder();
        Set<Double> set = vatRates.keySet();
        for (Double d : set) {
            if ((boolean) vatRates.get(d)) {
                sb.append(UtilsConverter.formatPercent(d/100, 0));
            }
        }
        if (sb.length() == 0) {
            return App.getAppResources().getString(R.string.without_vat);
        } else {
            return sb.toString();
        }
    }

    @Override
    protected void saveData() {
        if (vatInputs != null && vatButtons != null) {
            // Clears the same map instance that setVat received, so anyone holding that map sees
            // the rebuilt contents.
            vatRates.clear();
            for (int i = 0; i < vatInputs.size(); i++) {
                try {
                    // Blank or non-numeric text throws here and that row is skipped, so an input
                    // of "abc" adds no entry.
                    Double charge = Double.parseDouble(((EditText)vatInputs.get(i)).getText().toString().trim());
                    // A repeated rate overwrites the earlier entry's flag but keeps that entry's
                    // original position in the LinkedHashMap.
                    vatRates.put(charge, ((RadioButton)vatButtons.get(i + 1)).isChecked());
                } catch (Exception e) {
                    continue;
                }
            }
        }
        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {

        if (expandedLayout.getChildCount() == 0) {
            View v = LayoutInflater.from(getContext()).inflate(
                    R.layout.exp_v_company_vat_open,
                    expandedLayout,
                    false
            );
            expandedLayout.addView(v);
            bindViews();
        }
        // Rewrites the inputs and buttons from the stored map, dropping edits that were not saved.
        setVat(vatRates);
        super.toggleExpanded();
        return expanded;
    }

    public void loadDefaultVat() {
        LinkedHashMap vatDefault = UtilsStatic.getVatRatesMap();
        setVat(vatDefault);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        // A map assigned before inflation is kept; otherwise the defaults are loaded.
        if (vatRates != null) {
            setVat(vatRates);
        } else {
            loadDefaultVat();
        }
    }

    public void setVat(LinkedHashMap<Double, Boolean> vatRates) {

        // The map is kept by reference, not copied.
        this.vatRates = vatRates;

        if (iconView != null) {
            iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
        }
        if (descriptionView != null) {
            String str = App.getAppResources().getString(R.string.dtl_vat_on) + " " + getVatString();
            descriptionView.setText(str);
            descriptionView.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
        }
        if (vatInputs != null && vatButtons != null) {
            // The no-input option is checked first; a later entry whose flag is true then checks
            // its own button.
            if (vatButtons.get(0) != null) {
                ((RadioButton)vatButtons.get(0)).setChecked(true);
            }
            int vatInputsCount = vatInputs.size();
            int i = 0;
            // Walks the map in insertion order and stops once all five inputs are filled, so
            // entries after the fifth are not shown.
            for (Map.Entry entry : (Set<Map.Entry>)this.vatRates.entrySet()) {
                if (i >= vatInputsCount) {
                    break;
                }
                if (vatInputs.get(i) != null) {

                    ((EditText)vatInputs.get(i)).setText(UtilsConverter.formatFixed((double)entry.getKey(), 2));
                }
                // The pre-increment moves i forward before the button lookup, so the first entry
                // fills input 0 and button 1, and the second fills input 1 and button 2.
                if (vatButtons.get(++i) != null) {
                    ((RadioButton)vatButtons.get(i)).setChecked((boolean)entry.getValue());
                }
            }
        }
    }
}
