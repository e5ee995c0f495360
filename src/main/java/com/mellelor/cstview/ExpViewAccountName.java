/*
 * Shows an account's name and type icon in a collapsed row and lets the user edit the name in an
 * expanded form. The form is inflated on the first toggle, then bound. Pressing Next or Done on
 * the keyboard saves. saveData refuses an empty name and shows an error. Otherwise it stores the
 * name, notifies the saved listener and collapses the view. setAccount refreshes icon, label and
 * field from the account.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjAccount;
import com.google.android.material.textfield.TextInputLayout;

public class ExpViewAccountName extends ExpViewAccount {

    private ImageView iconView;
    private TextView nameLabel;
    private TextInputLayout nameLayout;
    private AppCompatEditText nameField;

    public ExpViewAccountName(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Called after inflation and again once the expanded form exists, since the name field and its
     * layout are only present then.
     */
    private void bindViews() {
        /* Bind the layout component for in-depth manipulation */
        nameLayout = findViewById(R.id.exp_til_name);
        iconView = findViewById(R.id.col_iv_icon);
        nameLabel = findViewById(R.id.col_tv_name);
        nameField = findViewById(R.id.exp_et_name);

        if (nameField != null) {
            nameField.setOnEditorActionListener(new AppCompatEditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Next and Done both save; returning true consumes the action, while other
                    // actions fall through to default handling.
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        saveData();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        initButtons();
    }

    /**
     * Clears an earlier error first so a valid retry does not keep showing it.
     */
    @Override
    protected void saveData() {
        String result = "";

        if (nameLayout != null) {
            nameLayout.setError(null);
        }

        if (nameField != null) {
            result = nameField.getText().toString().trim();
        }

        // A blank or whitespace-only name, e.g. "  " trimmed to "", shows the required-field error
        // and keeps the form open without touching the account.
        if (TextUtils.isEmpty(result)) {
            if (nameLayout != null) {
                nameLayout.setError(App.getAppContext().getString(R.string.er_field_required));
            }
            if (nameField != null) {
                nameField.requestFocus();
            }
            return;
        }

        account.setName(result);
        savedListener.onSaved();
        toggleExpanded();
    }

    /**
     * Inflates the expanded form once, then resets the field from the account, so unsaved typing
     * is discarded on every toggle.
     */
    @Override
    protected boolean toggleExpanded() {
        if (expandedLayout.getChildCount() == 0) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_account_name_open, expandedLayout, false);

            expandedLayout.addView(view);

            bindViews();
        }

        setAccount(account);

        // Dropping focus keeps the field from holding the keyboard while the view toggles.
        if (nameField != null) {
            nameField.clearFocus();
        }

        super.toggleExpanded();
        return this.expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();

        if (this.account != null) {
            setAccount(this.account);
        }
    }

    /**
     * The icon follows the account type; any type other than wallet, bank account or card gets the
     * cashbox icon.
     */
    @Override
    public void setAccount(CstObjAccount data) {
        this.account = new CstObjAccount(data);

        if (iconView != null) {
            switch (account.getAccountType().getType()) {
                case WALLET:
                    iconView.setImageResource(R.drawable.ic_acc_cash);
                    break;
                case BANK_ACCOUNT:
                    iconView.setImageResource(R.drawable.ic_acc_bank);
                    break;
                case BANK_CARD:
                    iconView.setImageResource(R.drawable.ic_acc_card);
                    break;
                default:
                    iconView.setImageResource(R.drawable.ic_acc_cashbox);
            }
        }
        if (nameLabel != null) {
            nameLabel.setText(account.getName());
        }
        if (nameField != null) {
            nameField.setText(account.getName());
        }
    }

}
