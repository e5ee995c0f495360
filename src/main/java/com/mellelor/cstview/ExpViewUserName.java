/*
 * Expandable user-profile row for the user's name. The collapsed row shows the stored name. The
 * first expansion inflates an editor whose IME Done or Next action validates the field as
 * non-empty, stores the trimmed text, notifies the saved listener and toggles the row again.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import app.posservice.app.R;

import com.mellelor.utils.ValidationType;
import com.google.android.material.textfield.TextInputLayout;

public class ExpViewUserName extends ExpViewUser {

    private TextInputLayout nameLayout;
    private TextView nameView;
    private AppCompatEditText nameEdit;

    public ExpViewUserName(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs both after inflation and after the editor is lazily added to expandedLayout. Before
     * that, the editor views resolve to null, so the listener and validation are attached only
     * once the edit is found.
     */
    private void bindViews() {
        nameLayout = findViewById(R.id.exp_til_name);
        nameView = findViewById(R.id.col_tv_name);
        nameEdit = findViewById(R.id.exp_et_name);
        if (null != nameEdit) {
            nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        saveData();
                        return true;
                    }
                    return false;
                }
            });
            getFieldsValidator().addValidation(nameEdit, nameLayout, ValidationType.EMPTY);
        }

        initButtons();

    }


    /**
     * Returns an empty string while the editor has not been inflated.
     */
    public String getNameFromView() {
        return nameEdit != null ? nameEdit.getText().toString().trim() : "";
    }

    @Override
    protected void saveData() {
        // An empty name fails here, so nothing is stored and the saved listener is not called.
        if (!getFieldsValidator().validateAll()) {
            return;
        }
        setName(getNameFromView());
        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        // The editor is inflated only on the first toggle; later toggles reuse the child already
        // in expandedLayout.
        if (expandedLayout.getChildCount() == 0) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_user_name_open, expandedLayout, false);
            expandedLayout.addView(v);
            bindViews();
        }
        // Resets the row text and the editor to the stored name, so unsaved edits are discarded on
        // every toggle.
        setNameOnView(getName());
        if (null != nameEdit) {
            nameEdit.clearFocus();
        }

        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        setNameOnView(getName());
    }

    public void setNameOnView(String name) {
        setName(name);
        if (null != nameView) {
            nameView.setText(getName());
        }
        if (null != nameEdit) {
            nameEdit.setText(getName());
        }
    }
}
