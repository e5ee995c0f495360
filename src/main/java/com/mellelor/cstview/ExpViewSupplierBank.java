/*
 * Shows a supplier's account number and bank detail properties as collapsed rows and edits them in
 * an expanded form inflated on first expand. The form has an account input, one fixed key/value
 * input pair from the layout, and extra key/value rows that come from later properties or from the
 * add button. propertyFields maps each key EditText to its value EditText in insertion order, and
 * getBankDetails reads that map back into a map of strings. setSupplier copies the supplier and
 * rebuilds all rows through renderBankDetails. saveData writes the account number and properties
 * back, notifies savedListener and toggles the section.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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
import com.mellelor.types.Enums;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ExpViewSupplierBank extends ExpViewSupplier implements ShowActionsOnClick {

    /**
     * Container for account number and bank detail rows
     */
    protected LinearLayout accountsList;
    /**
     * Container for bank detail's properties
     */
    protected LinearLayout propertiesList;
    private ImageView iconView;
    private TextView descriptionView;
    private EditText accountInput;
    private EditText keyInput;
    private EditText valueInput;
    private ImageButton addButton;
    /**
     * Receives clicks on the BIC search button, which is added in toggleExpanded. It may be null,
     * and then clicks do nothing.
     */
    private OnSearchBankByBicListener bicListener;
    /**
     * Input lists for bank detail's properties
     * KEY - EditText for property name
     * VALUE - EditText for entered value
     */
    protected LinkedHashMap<EditText, EditText> propertyFields = new LinkedHashMap<>();

    public ExpViewSupplierBank(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Rebuilds every row from the stored supplier, dropping rows that were added or typed but not
     * saved. The fixed key/value pair is re-registered first, so it always comes first when
     * getBankDetails reads the fields back.
     */
    private void renderBankDetails() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        propertyFields.clear();
        if (accountsList != null)
            accountsList.removeAllViews();
        if (propertiesList != null)
            propertiesList.removeAllViews();

        if (keyInput != null && valueInput != null) {
            keyInput.setText("");
            valueInput.setText("");
            propertyFields.put(keyInput, valueInput);
        }

        // The description placeholder shows only when the supplier has neither bank details nor an
        // account number.
        if (supplier.getBankDetails().isEmpty() && supplier.getAccountNumber().isEmpty()) {

            if (iconView != null)
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            if (descriptionView != null) {
                descriptionView.setVisibility(VISIBLE);
                descriptionView.setText(R.string.dtl_bank_property_off);
                descriptionView.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clBlackTrans_12));
            }
            if (keyInput != null && valueInput != null) {
                keyInput.setText("");
                valueInput.setText("");
            }

        } else {
            if (iconView != null)
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            if (descriptionView != null)
                descriptionView.setVisibility(GONE);


            // Only property keys change this flag. The account number row does not count as the
            // first property.
            boolean first = true;

            if (!supplier.getAccountNumber().isEmpty()) {
                if (accountsList != null) {
                    View item = inflater.inflate(R.layout.lay_twin_tv_twoline, accountsList, false);
                    TextView title = (TextView) item.findViewById(R.id.tv_subhead);
                    TextView subtitle = (TextView) item.findViewById(R.id.tv_caption);

                    title.setText(supplier.getAccountNumber());
                    subtitle.setText(App.getAppResources().getString(R.string.dtl_account_number));

                    item.setOnClickListener((View v) -> openAccountNumber(v));

                    accountsList.addView(item);
                }

                if (accountInput != null) {
                    accountInput.setText(supplier.getAccountNumber());
                }
            }

            // Example: details {"" : "x", "BIC" : "123", "Bank" : "Y"}. The empty key is skipped,
            // BIC fills the fixed inputs and gets a list row, and Bank gets a list row plus a new
            // editable row. propertyFields then holds the fixed pair and the Bank row.
            for (String propertyKey : ((Map<String, String>) supplier.getBankDetails()).keySet()) {

                if (first) {

                    // Empty keys are skipped only until the first non-empty key is found. An empty
                    // key after that still gets its own rows.
                    if (propertyKey.isEmpty()) {
                        continue;
                    } else {

                        if (accountsList != null) {
                            View item = inflater.inflate(R.layout.lay_twin_tv_twoline, accountsList, false);
                            TextView title = (TextView) item.findViewById(R.id.tv_subhead);
                            TextView subtitle = (TextView) item.findViewById(R.id.tv_caption);

                            title.setText(((Map<String, String>) supplier.getBankDetails()).get(propertyKey));
                            subtitle.setText(propertyKey);

                            // The first property's row opens its value directly. Later rows go
                            // through openPropertyKey, which also checks for an empty key.
                            item.setOnClickListener((View v) -> openPropertyValue(propertyKey, v));

                            accountsList.addView(item);
                        }

                        if (keyInput != null)
                            keyInput.setText(propertyKey);
                        if (valueInput != null)
                            valueInput.setText(((Map<String, String>) supplier.getBankDetails()).get(propertyKey));

                        first = false;
                    }

                } else {

                    if (accountsList != null) {
                        View item = inflater.inflate(R.layout.lay_twin_tv_twoline, accountsList, false);
                        TextView title = (TextView) item.findViewById(R.id.tv_subhead);
                        TextView subtitle = (TextView) item.findViewById(R.id.tv_caption);

                        title.setText(((Map<String, String>) supplier.getBankDetails()).get(propertyKey));
                        subtitle.setText(propertyKey);

                        item.setOnClickListener((View v) -> openPropertyKey(propertyKey, v));

                        accountsList.addView(item);
                    }

                    if (propertiesList != null) {
                        View rowView = inflater.inflate(R.layout.lay_twin_et_oneline_33_66, propertiesList, false);

                        EditText key = (AppCompatEditText) rowView.findViewById(R.id.et_key);
                        key.setText(propertyKey);
                        key.setInputType(InputType.TYPE_CLASS_TEXT);
                        key.setHint(R.string.dtl_property_key);

                        EditText value = (AppCompatEditText) rowView.findViewById(R.id.et_value);
                        value.setText(((Map<String, String>) supplier.getBankDetails()).get(propertyKey));
                        value.setInputType(InputType.TYPE_CLASS_TEXT);
                        value.setHint(R.string.dtl_property_value);

                        // Registering the new row's inputs lets getBankDetails and
                        // focusValueForKey see it.
                        propertyFields.put(key, value);

                        propertiesList.addView(rowView);
                    }
                }
            }
        }
    }

    private void bindViews() {
        accountsList = (LinearLayout) findViewById(R.id.col_ll_list);
        propertiesList = (LinearLayout) findViewById(R.id.exp_ll_list);
        iconView = (ImageView) findViewById(R.id.col_iv_icon);
        descriptionView = (TextView) findViewById(R.id.col_tv_description);
        accountInput = (EditText) findViewById(R.id.et_account_number);
        keyInput = (EditText) findViewById(R.id.et_key);
        valueInput = (EditText) findViewById(R.id.et_value);

        // Each tap appends an empty, registered key/value row. Until saveData runs, it exists only
        // in propertyFields and the layout.
        addButton = (ImageButton) findViewById(R.id.btn_add);
        if (addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (propertiesList != null) {
                        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.lay_twin_et_oneline_33_66, propertiesList, false);

                        EditText key = (AppCompatEditText) rowView.findViewById(R.id.et_key);
                        key.setInputType(InputType.TYPE_CLASS_TEXT);
                        key.setHint(R.string.dtl_property_key);

                        EditText value = (AppCompatEditText) rowView.findViewById(R.id.et_value);
                        value.setInputType(InputType.TYPE_CLASS_TEXT);
                        value.setHint(R.string.dtl_property_value);

                        propertyFields.put(key, value);

                        propertiesList.addView(rowView);
                    }

                }
            });
        }

        initButtons();
    }


    private void openAccountNumber(View v) {
        openLink(getContext(), supplier.getAccountNumber().trim());
    }


    private void openPropertyValue(String propertyKey, View v) {
        String value = ((Map<String, String>) supplier.getBankDetails()).get(propertyKey);
        // Throws NullPointerException if the stored details no longer map this key to a value.
        Objects.requireNonNull(value);
        openLink(getContext(), value.trim());
    }


    private void openPropertyKey(String propertyKey, View v) {
        // Rows for empty keys can exist once a non-empty key has been rendered, so an empty key is
        // ignored here instead of looked up.
        if (!propertyKey.isEmpty()) {
            String value = ((Map<String, String>) supplier.getBankDetails()).get(propertyKey);
            Objects.requireNonNull(value);
            openLink(getContext(), value.trim());
        }
    }


    private void onSearchBic(View v) {
        if (bicListener != null)
            bicListener.onSearch(v);
    }

    //  ======================================= PUBLIC SECTION ===========================================================================
    @Override
    public List getActions(String selectedText) {
        // No extra actions are offered for selected text in this section.
        return Collections.emptyList();
    }


    public String getAccountNumber() {
        // Returns an empty string while the expanded form has not been inflated.
        return accountInput != null ? accountInput.getText().toString().trim() : "";
    }


    /**
     * @return all entered properties, trimmed, without rows that have an empty key
     */
    public LinkedHashMap<String, String> getBankDetails() {
        // Result order follows propertyFields: the fixed pair first, then the rows in the order
        // they were added. A repeated key keeps its first position but takes the later value, so
        // rows ("BIC","1") and ("BIC","2") give {BIC=2}.
        LinkedHashMap<String, String> result = new LinkedHashMap<>();

        for (Map.Entry<EditText, EditText> property : propertyFields.entrySet()) {

            String key = property.getKey().getText().toString().trim();
            String value = property.getValue().getText().toString().trim();
            if (!key.isEmpty())
                result.put(key, value);
        }

        return result;
    }

    public OnSearchBankByBicListener getOnSearchBankByBicListener() {
        return bicListener;
    }


    @Override
    protected void saveData() {
        // The supplier is updated before onSaved so the listener sees the new values. The toggle
        // that follows rebuilds the rows from what was just saved.
        supplier.setAccountNumber(getAccountNumber());
        supplier.setBankDetails(getBankDetails());
        savedListener.onSaved();
        this.toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        // A child count of zero means the expanded form has not been added yet. It is inflated,
        // wired and bound once.
        if (expandedLayout.getChildCount() == 0) {
            View rowView = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_supplier_bank_open, expandedLayout, false);
            Button searchButton = (Button) rowView.findViewById(R.id.btn_searchBankByBic);
            searchButton.setOnClickListener((View v) -> onSearchBic(v));
            expandedLayout.addView(rowView);

            // The BIC search button is visible only for the MELLELOR white label.
            searchButton.setVisibility(App.getWhiteLabel() == Enums.WhiteLabel.MELLELOR ? VISIBLE : GONE);
            bindViews();
            propertyFields.put(keyInput, valueInput);
        }

        // Re-renders from the stored supplier, discarding edits that were not saved.
        setSupplier(supplier);
        if (accountInput != null)
            accountInput.setText(supplier.getAccountNumber());
        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        // The supplier may still be null after XML inflation. Rendering waits for the first
        // setSupplier call.
        if (supplier != null)
            setSupplier(supplier);
    }

    //======================================== MODEL SECTION ===========================================================================
    public void setOnSearchBankByBicListener(OnSearchBankByBicListener listener) {
        this.bicListener = listener;
    }

    @Override
    public void setSupplier(CstObjSupplier supplier) {
        this.supplier = new CstObjSupplier(supplier);
        // Every supplier change rebuilds the rows, which also discards rows that were not saved.
        renderBankDetails();
    }


    /**
     * @param key Key for which need to focus value input
     */
    public void focusValueForKey(String key) {
        // Compares the trimmed key text with the given key and focuses the value input of the
        // first match. If nothing matches, nothing happens.
        for (Map.Entry<EditText, EditText> property : propertyFields.entrySet()) {
            if (TextUtils.equals(property.getKey().getText().toString().trim(), key)) {
                property.getValue().requestFocus();
                break;
            }
        }
    }

    public void openLink(Context context, String url) {
        ShowActionsOnClick.show(this, context, url);
    }

    /**
     * Called with the search button view when the BIC search button is tapped.
     */
    public interface OnSearchBankByBicListener {
        void onSearch(View btnView);
    }
}
