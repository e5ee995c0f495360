/*
 * Expandable user-profile row for changing the password. The first expansion inflates old and new
 * password fields, and the IME Done or Next action on the new field runs saveData. saveData
 * checks, in order, that the old password is filled, that the new one is filled, and that the new
 * one has at least four characters, marking only the first failing field. On success it stores
 * both trimmed values, notifies the saved listener and toggles the row. Every toggle, and the
 * initial inflation, clears both fields.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

import app.posservice.app.R;

import com.mellelor.App;
import com.google.android.material.textfield.TextInputLayout;

public class ExpViewUserPassword extends ExpViewUser {

    private TextInputLayout oldPasLayout;
    private TextInputLayout newPasLayout;
    private AppCompatEditText oldPasEdit;
    private AppCompatEditText newPasEdit;

    public ExpViewUserPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void bindViews() {
        oldPasLayout = findViewById(R.id.exp_til_old_pas);
        newPasLayout = findViewById(R.id.exp_til_new_pas);
        oldPasEdit = findViewById(R.id.exp_et_old_pas);
        newPasEdit = findViewById(R.id.exp_et_new_pas);
        if (null != newPasEdit) {
            newPasEdit.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    saveData();
                    return true;
                }
                return false;
            });
        }
        initButtons();
    }

    public String getNewPasFromView() {
        return newPasEdit != null ? newPasEdit.getText().toString().trim() : "";
    }

    public String getOldPasFromView() {
        return oldPasEdit != null ? oldPasEdit.getText().toString().trim() : "";
    }

    @Override
    protected void saveData() {
        // Errors from an earlier attempt are cleared first, so only the field that fails this time
        // shows one.
        if (oldPasLayout != null) {
            oldPasLayout.setError(null);
        }
        if (newPasLayout != null) {
            newPasLayout.setError(null);
        }
        String oldPassword = oldPasEdit != null ? oldPasEdit.getText().toString().trim() : "";
        String newPassword = newPasEdit != null ? newPasEdit.getText().toString().trim() : "";
        if (TextUtils.isEmpty(oldPassword)) {
            if (null != oldPasEdit) {
                oldPasEdit.clearFocus();
                // Clearing and then requesting focus moves the cursor onto the failing field.
                oldPasEdit.requestFocus();
            }
            if (oldPasLayout != null) {
                oldPasLayout.setError(App.getAppResources().getString(R.string.er_field_required));
            }
            return;
        }
        if (TextUtils.isEmpty(newPassword)) {
            if (null != newPasEdit) {
                newPasEdit.clearFocus();
                newPasEdit.requestFocus();
            }
            if (newPasLayout != null) {
                newPasLayout.setError(App.getAppResources().getString(R.string.er_field_required));
            }
            return;
        }
        // Length is measured after trimming: a new password typed as " 12 " becomes "12", length
        // 2, and is rejected with the length error.
        if (newPassword.length() < 4) {
            if (null != newPasEdit) {
                newPasEdit.clearFocus();
                newPasEdit.requestFocus();
            }
            if (newPasLayout != null) {
                newPasLayout.setError(App.getAppResources().getString(R.string.error_length_password));
            }
            return;
        }
        // The getters trim the same way as the values checked above, so the stored passwords match
        // what passed validation.
        setOldPas(getOldPasFromView());
        setNewPas(getNewPasFromView());
        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        if (expandedLayout.getChildCount() == 0) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_user_password_open, expandedLayout, false);
            expandedLayout.addView(v);
            bindViews();
        }
        // Wipes both fields and their errors on every toggle, so typed passwords never survive a
        // collapse and re-expand.
        clearFields();
        if (null != oldPasEdit) {
            oldPasEdit.clearFocus();
        }
        super.toggleExpanded();
        return expanded;
    }

    /**
     * Each reference is null-checked because the fields exist only after the first expansion.
     */
    public void clearFields() {
        if (null != oldPasEdit) {
            oldPasEdit.setText("");
        }
        if (null != newPasEdit) {
            newPasEdit.setText("");
        }
        if ((null != oldPasLayout)) {
            oldPasLayout.setError(null);
        }
        if ((null != newPasLayout)) {
            newPasLayout.setError(null);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        clearFields();
    }
}
