/*
 * Expandable row for entering a new staff password, with its open panel inflated on the first
 * toggle. saveData validates the trimmed text and shows an error on the input layout when it is
 * empty or shorter than four characters. Otherwise it passes the text to setNewPas, notifies the
 * saved listener and collapses. Each toggle empties the field and clears any error, so a typed
 * password never survives closing and reopening.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import app.posservice.app.R;

import com.mellelor.App;
import com.google.android.material.textfield.TextInputLayout;

public class ExpViewStaffPassword extends ExpViewUser {

    private AppCompatEditText passwordField;
    private TextInputLayout passwordLayout;


    public ExpViewStaffPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    private void initViews(){
        passwordLayout = findViewById(R.id.exp_til_new_pas);
        passwordField = findViewById(R.id.exp_et_new_pas);
        if(passwordField != null)
        {
            // Both the next and done keyboard actions submit, so the user can save without
            // pressing the button.
            passwordField.setOnEditorActionListener((v, actionId, event) -> handleEditorAction2 (v, actionId, event));
        }

        initButtons();

    }

    /**
     * Returns true only for next or done, so other editor actions keep their default handling.
     */
    private boolean handleEditorAction2(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)
        {
            saveData();
            return true;
        }
        return false;
    }

    /**
     * Falls back to an empty string while the field is not bound yet.
     */
    public String getNewPasFromView(){
        return passwordField != null ? passwordField.getText().toString().trim() : "";
    }

    @Override
    protected void saveData(){

        if(passwordLayout != null)
            passwordLayout.setError(null);

        String newPas = passwordField != null ? passwordField.getText().toString().trim() : "";
        // clearFocus followed by requestFocus moves focus back onto the field, so the error
        // appears with the cursor there.
        if (TextUtils.isEmpty(newPas)) {
            if(passwordField != null)
            {
                passwordField.clearFocus();
                passwordField.requestFocus();
            }
            if(passwordLayout != null)
                passwordLayout.setError(App.getAppResources().getString(R.string.er_field_required));

            return;
        }
        // Length is checked after trimming, so "  abc  " counts as 3 and is rejected.
        if (newPas.length() < 4) {
            if(passwordField != null) {
                passwordField.clearFocus();
                passwordField.requestFocus();
            }
            if(passwordLayout != null)
                passwordLayout.setError(App.getAppResources().getString(R.string.error_length_password));

            return;
        }

        // Rereads the field instead of reusing newPas; both give the same trimmed text at this
        // point.
        setNewPas(getNewPasFromView());

        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded(){

        if(expandedLayout.getChildCount() == 0) {
            View inflatedLayout = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_staff_password_open, expandedLayout, false);
            expandedLayout.addView(inflatedLayout);
            initViews();
        }

        // Clearing runs before the base toggle on both opening and closing, including right after
        // a successful save.
        clearInputs();

        if(passwordField != null)
            passwordField.clearFocus();

        super.toggleExpanded();
        return expanded;
    }


    public void clearInputs(){
        if(passwordField != null)
            passwordField.setText("");
        if (passwordLayout != null)
            passwordLayout.setError(null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
        clearInputs();
    }

}
