/*
 * Edits a register's name in an expandable panel. The open layout is inflated on the first
 * toggleExpanded, so view lookups may return null and are guarded. saveData rejects an empty
 * trimmed name by showing an error and keeping focus in the field, and otherwise stores the name,
 * notifies savedListener and collapses. setRegister refreshes both the collapsed label and the
 * input from the held copy.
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
import com.mellelor.cstobj.CstObjRegister;
import com.google.android.material.textfield.TextInputLayout;

public class ExpViewRegisterName extends ExpViewRegister {

    protected TextView nameLabel;
    protected AppCompatEditText nameInput;
    protected TextInputLayout nameLayout;

    public ExpViewRegisterName(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initViews() {

        nameLayout = findViewById(R.id.exp_til_name);
        nameLabel = findViewById(R.id.col_tv_name);
        nameInput = findViewById(R.id.exp_et_name);

        if (nameInput != null) {
            // The Done or Next IME action goes through the same validation as the save button.
            nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_NEXT) {
                        saveData();
                        return true;
                    }

                    return false;
                }
            });
        }

        initButtons();
    }

    @Override
    protected void saveData() {

        // A previous error is cleared first, so it disappears once a valid name is saved.
        if (nameLayout != null) {
            nameLayout.setError(null);
        }

        String name = "";

        if (nameInput != null) {
            name = nameInput.getText().toString().trim();
        }

        // An empty or blank name stops the save here. The register is not changed, the listener is
        // not called and the panel stays open.
        if (TextUtils.isEmpty(name)) {
            if (nameLayout != null) {
                nameLayout.setError(App.getContext().getString(R.string.er_field_required));
            }

            if (nameInput != null) {
                nameInput.requestFocus();
            }

            return;
        }

        register.setName(name);
        savedListener.onSaved();
        toggleExpanded();
    }

    /**
     * The open layout is inflated only when expandedLayout is empty. setRegister then resets the
     * input to the stored name on every toggle, so unsaved typing is discarded.
     */
    @Override
    protected boolean toggleExpanded() {

        if (expandedLayout.getChildCount() == 0) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_register_name_open, expandedLayout, false);
            expandedLayout.addView(view);
            initViews();
        }

        setRegister(register);

        if (nameInput != null) {
            nameInput.clearFocus();
        }

        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();

        // A register may be assigned before inflation finishes, so it is applied again once the
        // views are bound.
        if (register != null) {
            setRegister(register);
        }
    }

    @Override
    public void setRegister(CstObjRegister register) {
        // The parent stores the copy first, so the lines below read this.register and not the
        // argument.
        super.setRegister(register);

        if (nameLabel != null) {
            nameLabel.setText(this.register.getName());
        }

        if (nameInput != null) {
            nameInput.setText(this.register.getName());
        }
    }
}
