/*
 * Shows a client's bank account number and bank detail key/value pairs in a collapsible panel that
 * becomes an editor when expanded. setClient stores a copy of the client and calls populate.
 * populate rebuilds the read-only rows and the editable rows from that copy and registers each
 * editable key/value pair in fieldPairs. getAccountNumber and getBankDetails read the edited text
 * back. saveData writes it into the stored copy, notifies the saved listener and toggles the
 * panel. The expanded layout is inflated only on the first toggleExpanded, so the views it holds
 * are not found before that, and most uses of them are null-checked.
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
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstview.bottomsheetaction.ShowActionsOnClick;
import com.mellelor.types.Enums;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExpViewClientBank
        extends ExpViewClient
        implements ShowActionsOnClick {
    public ExpViewClientBank(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Callback for the bank-search button in the expanded layout; the panel only forwards the
     * click and leaves the search itself to the listener.
     */
    public interface OnSearchBankByBicListener {
        void onSearchClick(View v);
    }

    /**
     * Maps each key field to its value field in insertion order: the fixed pair first, then one
     * pair per editable row. getBankDetails and focusKey read the fields only through this map, so
     * a row that is not registered here is never saved.
     */
    protected LinkedHashMap<EditText, EditText> fieldPairs = new LinkedHashMap<>();
    /**
     * Read-only rows: the account number row, then one row per detail; rebuilt on every populate.
     */
    protected LinearLayout detailsList;
    /**
     * Editable rows for each detail after the first one, plus rows added with the add button.
     */
    protected LinearLayout propertyList;
    private ImageView iconView;
    private TextView descriptionView;
    private EditText accountNumberField, keyField, valueField;
    private ImageButton addButton;
    private ExpViewClientBank.OnSearchBankByBicListener searchListener;

    /**
     * Inflates the expanded layout once, then refills from the stored client on every toggle, so
     * unsaved edits in the fields are replaced by the stored values before the base class changes
     * the expanded state.
     */
    @Override
    protected boolean toggleExpanded() {
        // Inflate the expanded layout if it is not already inflated
        if (expandedLayout.getChildCount() == 0) {
            View view = LayoutInflater.from(getContext())
                    .inflate(
                            R.layout.exp_v_supplier_bank_open,
                            expandedLayout, false);

            Button searchByBicButton = view.findViewById(R.id.btn_searchBankByBic);
            searchByBicButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchListener != null) {
                        searchListener.onSearchClick(v);
                    }
                }
            });
            // The search button is shown for one white-label value only and is GONE, taking no
            // space, otherwise.
            searchByBicButton.setVisibility((App.getWhiteLabel() == Enums.WhiteLabel.MELLELOR) ? VISIBLE : GONE);
            expandedLayout.addView(view);
            // bindViews must run after addView, since findViewById only reaches the expanded
            // fields once they are inside this panel's hierarchy.
            bindViews();
            fieldPairs.put(keyField, valueField);
        }
        setClient(client);
        // populate only fills this field when the account number is non-empty, so setting it here
        // also clears text left over when the stored number is empty.
        if (accountNumberField != null) {
            accountNumberField.setText(client.getAccountNumber());
        }
        super.toggleExpanded();
        return expanded;
    }

    /**
     * Binds whatever views the collapsed layout already holds; a client set before inflation
     * finished is shown now.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        if (client != null) setClient(client);
    }

    /**
     * Rebuilds every row from the stored client. Clearing fieldPairs and both lists first keeps
     * repeated calls from stacking rows, and the fixed pair is registered again at once so it
     * stays first in iteration order.
     */
    private void populate() {
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        fieldPairs.clear();
        if (detailsList != null) {
            detailsList.removeAllViews();
        }
        if (propertyList != null) {
            propertyList.removeAllViews();
        }
        if (keyField != null && valueField != null) {
            keyField.setText("");
            valueField.setText("");
            fieldPairs.put(keyField, valueField);
        }
        // With no details and no account number there is nothing to show: grey indicator and
        // placeholder text.
        if (client.getBankDetails().isEmpty() && client.getAccountNumber().isEmpty()) {
            if (iconView != null) {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            }
            if (descriptionView != null) {
                descriptionView.setVisibility(VISIBLE);
                descriptionView.setText(R.string.dtl_bank_property_off);
                descriptionView.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clBlackTrans_12));
            }
            if (keyField != null && valueField != null) {
                keyField.setText("");
                valueField.setText("");
            }
        } else {
            if (iconView != null) {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            }
            if (descriptionView != null) {
                descriptionView.setVisibility(GONE);
            }
            // The account number row goes first in the read-only list; tapping it opens the
            // actions for the stored number.
            if (!client.getAccountNumber().isEmpty()) {
                if (detailsList != null) {
                    View element = layoutInflater.inflate(R.layout.lay_twin_tv_twoline, detailsList, false);
                    TextView subheadField = element.findViewById(R.id.tv_subhead);
                    TextView captionField = element.findViewById(R.id.tv_caption);
                    subheadField.setText(client.getAccountNumber());
                    captionField.setText(App.getAppResources().getString(R.string.dtl_account_number));
                    element.setOnClickListener(v -> onAccountClick(v));
                    detailsList.addView(element);
                }
                if (accountNumberField != null) {
                    accountNumberField.setText(client.getAccountNumber());
                }
            }
            // The first entry fills the fixed key/value fields, the others get their own rows
            boolean first = true;
            // Entries come in the map's iteration order. Example: details {Bank=X, City=Y} put
            // Bank/X in the fixed fields, add one editable row City/Y, and add read-only rows for
            // both.
            for (String el : ((Map<String, String>) client.getBankDetails()).keySet()) {
                if (first) {
                    if (el.isEmpty()) { // Don't add empty strings
                        // break ends the whole loop, so when the first key is empty no entry is
                        // shown, including later ones.
                        break;
                    }
                    // Every detail, first or not, also gets a read-only row whose tap opens
                    // actions for its value.
                    addInfoRow(((Map<String, String>) client.getBankDetails()).get(el), el, layoutInflater);
                    if (keyField != null) {
                        keyField.setText(el);
                    }
                    if (valueField != null) {
                        valueField.setText(((Map<String, String>) client.getBankDetails()).get(el));
                    }
                    first = false;
                } else {
                    addInfoRow(((Map<String, String>) client.getBankDetails()).get(el), el, layoutInflater);
                    if (propertyList != null) {
                        View row = layoutInflater.inflate(R.layout.lay_twin_et_oneline_33_66, propertyList, false);
                        AppCompatEditText elementKeyField = row.findViewById(R.id.et_key);
                        elementKeyField.setText(el);
                        elementKeyField.setInputType(InputType.TYPE_CLASS_TEXT);
                        elementKeyField.setHint(R.string.dtl_property_key);
                        AppCompatEditText elementValueField = row.findViewById(R.id.et_value);
                        elementValueField.setText(((Map<String, String>) client.getBankDetails()).get(el));
                        elementValueField.setInputType(InputType.TYPE_CLASS_TEXT);
                        elementValueField.setHint(R.string.dtl_property_value);
                        // Registering the row makes its edits part of getBankDetails.
                        fieldPairs.put(elementKeyField, elementValueField);
                        propertyList.addView(row);
                    }
                }
            }
        }
    }

    /**
     * The parameter named caption goes into tv_subhead and subhead into tv_caption. Callers pass
     * the value first and the key second, so the value appears in the subhead view with the key in
     * the caption view, and tapping the row opens actions for the value.
     */
    private void addInfoRow(String caption, String subhead, LayoutInflater layoutInflater) {
        if (detailsList != null) {
            View element = layoutInflater.inflate(R.layout.lay_twin_tv_twoline, detailsList, false);
            TextView subheadField = element.findViewById(R.id.tv_subhead);
            TextView captionField = element.findViewById(R.id.tv_caption);
            subheadField.setText(caption);
            captionField.setText(subhead);
            element.setOnClickListener(v -> onDetailClick(caption, v));
            detailsList.addView(element);
        }
    }

    /**
     * Looks views up in this panel's whole hierarchy, so it runs after inflation and again after
     * the expanded layout is added; a view not present stays null. Setting the add listener again
     * replaces the earlier one.
     */
    private void bindViews() {
        detailsList = (LinearLayout) findViewById(R.id.col_ll_list);
        propertyList = (LinearLayout) findViewById(R.id.exp_ll_list);
        iconView = (ImageView) findViewById(R.id.col_iv_icon);
        descriptionView = (TextView) findViewById(R.id.col_tv_description);
        accountNumberField = (EditText) findViewById(R.id.et_account_number);
        keyField = (EditText) findViewById(R.id.et_key);
        valueField = (EditText) findViewById(R.id.et_value);
        addButton = (ImageButton) findViewById(R.id.btn_add);
        if (addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Appends an empty editable row and registers it, so text typed there is
                    // picked up on save; a row whose key is left empty is dropped by
                    // getBankDetails.
                    if (propertyList != null) {
                        View row = LayoutInflater.from(getContext())
                                .inflate(
                                        R.layout.lay_twin_et_oneline_33_66, propertyList, false);
                        AppCompatEditText elementKeyField = row.findViewById(R.id.et_key);
                        elementKeyField.setInputType(InputType.TYPE_CLASS_TEXT);
                        elementKeyField.setHint(R.string.dtl_property_key);
                        AppCompatEditText elementValueField = row.findViewById(R.id.et_value);
                        elementValueField.setInputType(InputType.TYPE_CLASS_TEXT);
                        elementValueField.setHint(R.string.dtl_property_value);
                        fieldPairs.put(elementKeyField, elementValueField);
                        propertyList.addView(row);
                    }
                }
            });
        }
        initButtons();
    }

    private void onDetailClick(String what, View view) {
        Context context = getContext();
        openLink(context, what);
    }

    /**
     * Uses the stored client's account number, not the current text of the account field.
     */
    private void onAccountClick(View view) {
        Context context = view.getContext();
        openLink(context, client.getAccountNumber());
    }

    /**
     * No extra actions are offered for bank values, so the list is always empty.
     */
    @Override
    public List getActions(String link) {
        return Collections.emptyList();
    }

    /**
     * Trimmed field text, or an empty string while the field is not bound.
     */
    public String getAccountNumber() {
        return (accountNumberField != null) ?
                accountNumberField.getText().toString().trim() : "";
    }

    /**
     * Walks fieldPairs in order, trims both sides and skips pairs whose key is empty. A repeated
     * key keeps its first position but takes the later value: rows Bank/1 then Bank/2 give
     * {Bank=2}.
     */
    public LinkedHashMap<String, String> getBankDetails() {
        LinkedHashMap<String, String> details = new LinkedHashMap<>();
        for (Map.Entry<EditText, EditText> field : fieldPairs.entrySet()) {
            String key = field.getKey().getText().toString().trim();
            String value = field.getValue().getText().toString().trim();
            if (!key.isEmpty()) {
                details.put(key, value);
            }
        }
        return details;
    }

    public ExpViewClientBank.OnSearchBankByBicListener getOnSearchBankByBicListener() {
        return searchListener;
    }

    /**
     * Writes the edits into the stored copy, then calls savedListener, which must be set. It then
     * toggles again, and that toggle refills the views from the values just saved.
     */
    @Override
    protected void saveData() {
        client.setAccountNumber(getAccountNumber());
        client.setBankDetails(getBankDetails());
        savedListener.onSaved();
        toggleExpanded();
    }

    /**
     * Keeps a new CstObjClient built from the argument instead of the caller's instance, then
     * rebuilds the views from it straight away.
     */
    @Override
    public void setClient(CstObjClient client) {
        this.client = new CstObjClient(client);
        populate();
    }

    public void setOnSearchBankByBicListener(ExpViewClientBank.OnSearchBankByBicListener onSearchBankByBicListener) {
        searchListener = onSearchBankByBicListener;
    }

    /**
     * Focuses the value field of the first pair whose trimmed key equals the given key. With no
     * match, or a null key, nothing changes.
     */
    public void focusKey(String key) {
        for (Map.Entry<EditText, EditText> el : fieldPairs.entrySet()) {
            String currentKey = el.getKey().getText().toString().trim();
            if (TextUtils.equals(currentKey, key)) {
                EditText valueEditText = el.getValue();
                valueEditText.requestFocus();
                break;
            }
        }
    }

    /**
     * Hands the text to ShowActionsOnClick.show with this panel as the ShowActionsOnClick
     * implementation.
     */
    public void openLink(Context context, String what) {
        ShowActionsOnClick.show(this, context, what);
    }

}
