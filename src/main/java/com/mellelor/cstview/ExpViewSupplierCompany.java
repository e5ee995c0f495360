/*
 * Shows a supplier's company properties, a tax number plus ordered key/value details, as a
 * collapsed summary and an expandable editor. setSupplier stores a supplier and calls refresh.
 * refresh rebuilds the summary rows in colList, refills the fixed first key/value pair and the tax
 * field, and adds one editable row pair to expList for each further detail, recording every
 * editable pair in propertyInputs. toggleExpanded inflates the editor layout on its first call and
 * rebinds the view fields before refreshing. saveData reads propertyInputs back through
 * getDetails, writes the tax number, notifies savedListener and toggles again.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.cstview.bottomsheetaction.ShowActionsOnClick;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ExpViewSupplierCompany extends ExpViewSupplier implements ShowActionsOnClick {
    public ExpViewSupplierCompany(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    protected LinearLayout colList;
    protected LinearLayout expList;
    private EditText taxNumberInput;
    /**
     * Ordered map from each key input to its value input. getDetails walks it in insertion order,
     * so the fixed first pair comes before rows added by refresh or the add button. It is cleared
     * at the start of each refresh.
     */
    protected LinkedHashMap<EditText, EditText> propertyInputs = new LinkedHashMap<>();
    private ImageView iconView;
    private TextView descriptionView;

    private EditText keyInput;
    private EditText valueInput;
    private ImageButton addButton;

    /**
     * Rebuilds all rows from supplier. Rows and propertyInputs are cleared first so repeated calls
     * do not stack duplicate entries. The fixed keyInput/valueInput pair is registered again as
     * the first editable pair whenever both are bound.
     */
    private void refresh() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        propertyInputs.clear();
        if (null != colList) colList.removeAllViews();
        if (null != expList) expList.removeAllViews();

        if (null != keyInput && null != valueInput)
            propertyInputs.put(keyInput, valueInput);

        // With no details and no tax number, the indicator goes grey, the placeholder text shows
        // and the fixed inputs are blanked. Nothing else is built.
        if (supplier.getDetails().isEmpty() && supplier.getTaxNumber().isEmpty()) {
            if (null != iconView) iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            if (null != descriptionView) {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(R.string.dtl_company_property_off);
                descriptionView.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clBlackTrans_12));
            }
            if (null != keyInput && null != valueInput) {
                keyInput.setText("");
                valueInput.setText("");
            }
            if (null != taxNumberInput) taxNumberInput.setText("");
            return;
        }
        if (null != taxNumberInput) {
            taxNumberInput.setText(supplier.getTaxNumber());
            taxNumberInput.setOnClickListener(this::onTaxNumberClick);
        }
        // A non-empty tax number lights the indicator and gets its own summary row, captioned with
        // the tax-number label, ahead of any detail rows.
        if (!supplier.getTaxNumber().isEmpty()) {
            if (null != iconView) iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            if (null != descriptionView) {
                descriptionView.setVisibility(View.GONE);
            }
            // create twin for tax number
            addTwinRow(supplier.getTaxNumber(),
                    (String) App.getAppResources().getText(R.string.dtl_tax_number_key),
                    inflater);
        }
        // The first detail key fills the fixed inputs and later keys get extra rows. Example:
        // details {a=1, b=2} give summary rows for a and b, the fixed pair holds a/1, and expList
        // holds one row b/2.
        boolean bFirst = true;
        for (String key : ((Map<String, String>) supplier.getDetails()).keySet()) {
            if (bFirst) {
                bFirst = false;
                // An empty first key turns the indicator grey and shows the placeholder, even if a
                // tax number lit it above. The break then skips every remaining key.
                if (key.isEmpty()) {
                    // indicator off
                    if (null != iconView) iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
                    if (null != descriptionView) {
                        descriptionView.setVisibility(View.VISIBLE);
                        descriptionView.setText(R.string.dtl_company_property_off);
                        descriptionView.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clBlackTrans_12));
                    }
                    break;
                } else {
                    // indicator on
                    if (null != iconView) iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
                    // hide the placeholder description
                    if (null != descriptionView) {
                        descriptionView.setVisibility(View.GONE);
                    }
                    // create twin view
                    addTwinRow(((Map<String, String>) supplier.getDetails()).get(key), key, inflater);
                    if (null != keyInput) keyInput.setText(key);
                    if (null != valueInput) valueInput.setText(((Map<String, String>) supplier.getDetails()).get(key));
                }
            } else {
                // Every key after the first adds a summary row. When the editor is inflated, it
                // also adds an editable pair registered in propertyInputs, so getDetails reads it
                // back.
                addTwinRow(((Map<String, String>) supplier.getDetails()).get(key), key, inflater);
                // create view for full view
                if (null != expList) {
                    // set key and value in twin
                    View expTwin = inflater.inflate(R.layout.lay_twin_et_oneline_33_66,
                            expList, false);
                    AppCompatEditText inputKey = expTwin.findViewById(R.id.et_key);
                    inputKey.setText(key);
                    inputKey.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputKey.setHint(R.string.dtl_property_key);
                    AppCompatEditText inputValue = expTwin.findViewById(R.id.et_value);
                    inputValue.setText(((Map<String, String>) supplier.getDetails()).get(key));
                    inputValue.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputValue.setHint(R.string.dtl_property_value);
                    propertyInputs.put(inputKey, inputValue);
                    expList.addView(expTwin);
                }
            }
        }
    }

    /**
     * Adds one summary row to colList that shows value1 as the subhead and value2 as its caption;
     * callers pass the value first and the key second. Tapping the value opens actions for its
     * trimmed text. Does nothing while colList is not bound.
     */
    private void addTwinRow(String value1, String value2, LayoutInflater inflater) {
        if (null != colList) {
            final View twinView = inflater.inflate(R.layout.lay_twin_tv_twoline,
                    colList, false);
            TextView col1Subhead = twinView.findViewById(R.id.tv_subhead);
            TextView col1Caption = twinView.findViewById(R.id.tv_caption);
            col1Subhead.setText(value1);
            col1Subhead.setOnClickListener(v -> onSubheadClick(value1, v));
            col1Caption.setText(value2);
            colList.addView(twinView);
        }
    }

    /**
     * Looks up the view fields in the current view tree. It runs from onFinishInflate for the
     * collapsed layout and again after the editor is inflated, so fields the first pass left null
     * are filled then. Any lookup may return null, which the rest of the class checks before use.
     */
    private void bindViews() {
        colList = findViewById(R.id.col_ll_list);
        expList = findViewById(R.id.exp_ll_list);
        taxNumberInput = findViewById(R.id.et_tax_number);
        iconView = findViewById(R.id.col_iv_icon);
        descriptionView = findViewById(R.id.col_tv_description);
        keyInput = findViewById(R.id.et_key);
        valueInput = findViewById(R.id.et_value);
        addButton = findViewById(R.id.btn_add);

        // The add button appends an empty key/value row and registers it. A new pair is saved only
        // if its key is filled in before saveData, because getDetails drops empty keys.
        if (null != addButton) addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add key+value
                if (null != expList) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    View expTwin = inflater.inflate(R.layout.lay_twin_et_oneline_33_66,
                            expList, false);
                    AppCompatEditText inputKey = expTwin.findViewById(R.id.et_key);
                    inputKey.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputKey.setHint(R.string.dtl_property_key);
                    AppCompatEditText inputValue = expTwin.findViewById(R.id.et_value);
                    inputValue.setInputType(InputType.TYPE_CLASS_TEXT);
                    inputValue.setHint(R.string.dtl_property_value);
                    propertyInputs.put(inputKey, inputValue);
                    expList.addView(expTwin);
                }
            }
        });

        initButtons();
    }

    private void onSubheadClick(String value, View v) {
        showActions(v.getContext(), value.trim());
    }

    /**
     * Blank or whitespace-only tax numbers open no actions.
     */
    private void onTaxNumberClick(View v) {
        String taxNumber = taxNumberInput.getText().toString().trim();
        if (!taxNumber.isEmpty()) {
            showActions(v.getContext(), taxNumber);
        }
    }

    @Override
    public List getActions(String s) {
        return Collections.emptyList();
    }

    /**
     * Collects the edited pairs in propertyInputs order, trimming keys and values and dropping
     * pairs whose key is empty. A repeated key keeps its first position but takes the later value:
     * rows a/1, b/2, a/3 give {a=3, b=2}.
     */
    public LinkedHashMap<String, String> getDetails() {
        LinkedHashMap<String, String> details = new LinkedHashMap<>();
        for (Map.Entry<EditText, EditText> entry : propertyInputs.entrySet()) {
            String key = entry.getKey().getText().toString().trim();
            String value = entry.getValue().getText().toString().trim();
            if (!key.isEmpty()) {
                details.put(key, value);
            }
        }
        return details;
    }

    @Override
    protected void saveData() {
        supplier.setDetails(getDetails());
        supplier.setTaxNumber(taxNumberInput.getText().toString());
        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        // The editor layout is inflated only once, while expandedLayout still has no children.
        // Later calls reuse it.
        if (0 == expandedLayout.getChildCount()) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View viewExp = inflater.inflate(R.layout.exp_v_supplier_company_open,
                    expandedLayout, false);
            expandedLayout.addView(viewExp);
            try {
                // tax number field is shown only for the current client
                if (Objects.equals(supplier.getId(), App.getSetting("client_id"))) {
                    ((TextInputLayout) findViewById(R.id.til_tax_number)).setVisibility(VISIBLE);
                }
            } catch (Exception e) {
                Log.d("BottomSheetAction", "initViews: " + e.getMessage());
                e.printStackTrace();
            }
            bindViews();
            propertyInputs.put(keyInput, valueInput);
        }
        // refresh views & inputs
        setSupplier(supplier);
        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        // Before a supplier is assigned there is nothing to show, so the refresh is skipped.
        if (null != supplier) {
            setSupplier(supplier);
        }
    }

    public void showActions(Context context, String value) {
        ShowActionsOnClick.show(this, context, value);
    }

    @Override
    public void setSupplier(CstObjSupplier supplier) {
        // Stores a new CstObjSupplier built from the argument, then rebuilds all rows and inputs
        // from it.
        this.supplier = new CstObjSupplier(supplier);
        refresh();
    }
}
