/*
 * Shows and edits an account's bank properties: an account number plus an ordered set of key/value
 * details. The collapsed part lists one two-line row per filled value. The expanded form is
 * inflated on the first toggle. In it, the first detail fills a fixed key/value pair, and each
 * later detail, or each press of the add button, gets its own editable row. detailFields links
 * every key EditText to its value EditText, and getBankDetails reads them back. saveData writes
 * the number and details into the account, notifies the saved listener and toggles, while
 * setAccount rebuilds every row from the account.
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

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.types.Enums;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExpViewAccountBank extends ExpViewAccount {

    /**
     * Callback for the bank-search button of the expanded form; it receives the button view that
     * was clicked.
     */
    public interface OnSearchBankByBicListener {
        void onBankSearch(View iv);
    }

    protected LinearLayout colList, expList;
    /**
     * Raw map from each key EditText to its paired value EditText, kept in the order rows were
     * added; entries are cast back to EditText when read.
     */
    protected LinkedHashMap detailFields = new LinkedHashMap();
    private ImageView iconView;
    private TextView descriptionView;
    private EditText accountNumberField, keyField, valueField;
    private ImageButton addButton;
    private OnSearchBankByBicListener bicListener;

    public ExpViewAccountBank(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Rebuilds both lists from account, so it drops any edits not yet saved; detailFields is
     * emptied together with the row views so no stale pair is read later.
     */
    private void populateDetails() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        detailFields.clear();
        if (colList != null)
            colList.removeAllViews();
        if (expList != null)
            expList.removeAllViews();

        // The fixed pair is registered first, even when empty, so getBankDetails always reads it
        // before any extra rows.
        if (keyField != null && valueField != null) {
            keyField.setText("");
            valueField.setText("");
            detailFields.put(keyField, valueField);
        }

        // With no details and no number, the icon is greyed, the "off" text is shown and no rows
        // are added at all.
        if (account.getBankDetails().isEmpty() && account.getAccountNumber().isEmpty()) {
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
            if (accountNumberField != null) {
                accountNumberField.setText("");
            }
            return;
        }

        if (iconView != null) {
            iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
        }
        if (descriptionView != null) {
            descriptionView.setVisibility(GONE);
        }

        // An empty number adds no row and leaves accountNumberField as it was; toggleExpanded sets
        // that field afterwards in every case.
        if (!account.getAccountNumber().isEmpty()) {
            if (colList != null) {
                View view = inflater.inflate(R.layout.lay_twin_tv_twoline, colList, false);

                TextView subhead = view.findViewById(R.id.tv_subhead);
                TextView caption = view.findViewById(R.id.tv_caption);

                subhead.setText(account.getAccountNumber());
                caption.setText(App.getAppResources().getString(R.string.dtl_account_number));

                colList.addView(view);
            }

            if (accountNumberField != null) {
                accountNumberField.setText(account.getAccountNumber());
            }
        }

        // The first detail fills the fixed pair and every later one gets a new editable row; e.g.
        // details {BIC=X, Bank=Y} give two collapsed rows, keyField "BIC" with valueField "X", and
        // one expanded row "Bank"/"Y".
        boolean firstKey = true;
        for (String key : account.getBankDetails().keySet()) {
            if (firstKey) {
                // An empty first key ends the loop, so no detail at all is listed in that case.
                if (key.isEmpty()) {
                    break;
                }

                if (colList != null) {
                    View view = inflater.inflate(R.layout.lay_twin_tv_twoline, colList, false);

                    TextView subhead = view.findViewById(R.id.tv_subhead);
                    TextView caption = view.findViewById(R.id.tv_caption);

                    subhead.setText(account.getBankDetails().get(key));
                    caption.setText(key);

                    colList.addView(view);
                }

                if (keyField != null) {
                    keyField.setText(key);
                }
                if (valueField != null) {
                    valueField.setText(account.getBankDetails().get(key));
                }

                firstKey = false;
            } else {
                if (colList != null) {
                    View view = inflater.inflate(R.layout.lay_twin_tv_twoline, colList, false);

                    TextView subhead = view.findViewById(R.id.tv_subhead);
                    TextView caption = view.findViewById(R.id.tv_caption);

                    subhead.setText(account.getBankDetails().get(key));
                    caption.setText(key);

                    colList.addView(view);
                }

                // Rows inflated here are registered in detailFields so their edits are read back
                // on save.
                if (expList != null) {
                    View view = inflater.inflate(R.layout.lay_twin_et_oneline_33_66, expList, false);

                    EditText et_key = view.findViewById(R.id.et_key);
                    et_key.setText(key);
                    et_key.setInputType(InputType.TYPE_CLASS_TEXT);
                    et_key.setHint(R.string.dtl_property_key);
                    EditText et_value = view.findViewById(R.id.et_value);
                    et_value.setText(account.getBankDetails().get(key));
                    et_value.setInputType(InputType.TYPE_CLASS_TEXT);
                    et_value.setHint(R.string.dtl_property_value);

                    detailFields.put(et_key, et_value);

                    expList.addView(view);
                }
            }
        }
    }

    /**
     * Runs after inflation and again after the expanded layout is added, because the expanded
     * widgets only exist from then on; views not present yet stay null, hence the null checks
     * everywhere.
     */
    private void bindViews() {
        /* Bind the layout component for in-depth manipulation */
        colList = findViewById(R.id.col_ll_list);
        expList = findViewById(R.id.exp_ll_list);
        iconView = findViewById(R.id.col_iv_icon);
        descriptionView = findViewById(R.id.col_tv_description);
        accountNumberField = findViewById(R.id.et_account_number);
        keyField = findViewById(R.id.et_key);
        valueField = findViewById(R.id.et_value);
        addButton = findViewById(R.id.btn_add);

        // Each press appends a blank key/value row; a row whose key is left blank is dropped by
        // getBankDetails.
        if (addButton != null) {
            addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expList != null) {
                        View view = LayoutInflater.from(getContext()).inflate(R.layout.lay_twin_et_oneline_33_66, expList, false);

                        EditText et_key = view.findViewById(R.id.et_key);
                        et_key.setInputType(InputType.TYPE_CLASS_TEXT);
                        et_key.setHint(R.string.dtl_property_key);
                        EditText et_value = view.findViewById(R.id.et_value);
                        et_value.setInputType(InputType.TYPE_CLASS_TEXT);
                        et_value.setHint(R.string.dtl_property_value);

                        detailFields.put(et_key, et_value);

                        expList.addView(view);
                    }
                }
            });
        }

        initButtons();
    }

    /**
     * Returns the trimmed number, or an empty string while the form is not bound.
     */
    public String getAccountNumber() {
        String result = "";
        if (accountNumberField != null) {
            result = accountNumberField.getText().toString().trim();
        }
        return result;
    }

    /**
     * Walks the pairs in insertion order and trims both texts; a blank key is skipped, and a
     * repeated key keeps its first position but takes the later value, e.g. (" BIC ","X"),
     * ("","Z"), ("BIC","W") give {BIC=W}.
     */
    public LinkedHashMap<String, String> getBankDetails() {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (Object o : detailFields.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String key = ((EditText) entry.getKey()).getText().toString().trim();
            String value = ((EditText) entry.getValue()).getText().toString().trim();
            if (!key.isEmpty()) result.put(key, value);
        }
        return result;
    }

    public OnSearchBankByBicListener getOnSearchBankByBicListener() {
        return this.bicListener;
    }

    /**
     * Reads the form into the account before notifying, so the listener sees the new values.
     */
    @Override
    protected void saveData() {
        account.setAccountNumber(getAccountNumber());
        account.setBankDetails(getBankDetails());
        savedListener.onSaved();
        toggleExpanded();
    }

    /**
     * Inflates the expanded form only once, when the container is still empty; the BIC search
     * button is shown only for the MELLELOR white label.
     */
    @Override
    protected boolean toggleExpanded() {
        if (expandedLayout.getChildCount() == 0) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_supplier_bank_open, expandedLayout, false);

            Button btn_add = view.findViewById(R.id.btn_searchBankByBic);
            btn_add.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (bicListener != null) {
                        bicListener.onBankSearch(v);
                    }
                }
            });
            btn_add.setVisibility(App.getWhiteLabel() == Enums.WhiteLabel.MELLELOR ? VISIBLE : GONE);

            expandedLayout.addView(view);

            bindViews();

            detailFields.put(keyField, valueField);
        }

        // Resets every field from the saved account before the base toggle, so unsaved edits are
        // discarded on each open or close.
        setAccount(account);
        // Needed because populateDetails leaves this field untouched when the number is empty but
        // details exist.
        if (accountNumberField != null) {
            accountNumberField.setText(account.getAccountNumber());
        }

        super.toggleExpanded();
        return this.expanded;
    }

    /** The field of the bank detail with that key was filled in: it takes the focus. */
    public void updateField(String keyName) {
        focusKey(keyName);
    }

    /**
     * Focuses the value field of the first row whose trimmed key equals keyName; with no match
     * nothing changes.
     */
    public void focusKey(String keyName) {
        for (Object obj : detailFields.entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            String key = ((EditText) entry.getKey()).getText().toString().trim();
            if (TextUtils.equals(key, keyName)) {
                EditText valueField = (EditText) entry.getValue();
                valueField.requestFocus();
                break;
            }
        }
    }

    /**
     * Binds whatever views the collapsed layout already holds, and shows the account only if one
     * was set before inflation finished.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();

        if (this.account != null) {
            setAccount(this.account);
        }
    }

    /**
     * Stores a new CstObjAccount built from data, then rebuilds all rows from it.
     */
    @Override
    public void setAccount(CstObjAccount data) {
        this.account = new CstObjAccount(data);

        populateDetails();
    }

    public void setOnSearchBankByBicListener(OnSearchBankByBicListener listener) {
        this.bicListener = listener;
    }

}
