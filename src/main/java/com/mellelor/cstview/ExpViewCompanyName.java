/*
 * An expandable row that edits a company's name. setCompany stores its own CstObjCompany built
 * from the given one and shows the name in both the header and the edit field. saveData trims and
 * validates the input: an empty name sets a required-field error and focuses the field, otherwise
 * the name goes into the stored company, savedListener is notified and the row collapses. Pressing
 * Next or Done on the keyboard triggers the same save.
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
import com.mellelor.cstobj.CstObjCompany;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.google.android.material.textfield.TextInputLayout;

public class ExpViewCompanyName extends ExpViewCompany {
    private TextInputLayout nameLayout;
    private TextView nameView;
    private AppCompatEditText nameEdit;
    protected IntrButtonClickListener buttonListener;

    public ExpViewCompanyName(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Before expansion only the header exists, so nameLayout and nameEdit may be null.
     * toggleExpanded calls this again after inflating the edit layout.
     */
    private void initViews() {
        nameLayout = (TextInputLayout) findViewById(R.id.exp_til_name);
        nameView = (TextView) findViewById(R.id.col_tv_name);
        nameEdit = (AppCompatEditText) findViewById(R.id.exp_et_name);
        if (nameEdit != null) {
            nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Both Next and Done save, and returning true marks the action as handled, so
                    // the default keyboard handling is skipped. Other actions return false and
                    // keep the default behaviour.
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        saveData();
                        return true;
                    }
                    return false;
                }
            });
        }
        initButtons();
    }

    /**
     * Returns "" when the edit field is not bound, so saveData then fails validation.
     */
    public String getName() {
        return nameEdit != null ? nameEdit.getText().toString().trim() : "";
    }

    @Override
    protected void saveData() {
        // Clears any earlier error first, so a successful save leaves no stale message behind.
        if (nameLayout != null) {
            nameLayout.setError(null);
        }
        String name = getName();
        // A whitespace-only name is empty after trimming and is rejected.
        if (TextUtils.isEmpty(name)) {
            if (nameLayout != null) {
                nameLayout.setError(App.getAppContext().getString(R.string.er_field_required));
            }
            if (nameEdit != null) {
                nameEdit.requestFocus();
            }
            return;
        }
        // Updates the instance built in setCompany, not the object the caller passed in.
        company.setName(name);
        savedListener.onSaved();
        toggleExpanded();
    }

    /**
     * Inflates the edit layout only on the first call. Each toggle then calls setCompany again,
     * which rebuilds the stored copy and resets both views, so unsaved typing is discarded. Focus
     * is cleared before the base class flips the state.
     */
    @Override
    protected boolean toggleExpanded() {
        if (expandedLayout.getChildCount() == 0) {
            View expandedView = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_company_name_open, expandedLayout, false);
            expandedLayout.addView(expandedView);
            initViews();
        }
        setCompany(company);
        if (nameEdit != null) {
            nameEdit.clearFocus();
        }
        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
        // Without a company the name views are left as the layout defines them.
        if (company != null) {
            setCompany(company);
        }
    }

    /**
     * Builds a new CstObjCompany from the argument, so later setName calls change this view's
     * instance rather than the caller's object.
     */
    @Override
    public void setCompany(CstObjCompany company) {
        this.company = new CstObjCompany(company);
        if (nameView != null) {
            nameView.setText(this.company.getName());
        }
        if (nameEdit != null) {
            nameEdit.setText(this.company.getName());
        }
    }

    public void setOnButtonClickListener(IntrButtonClickListener listener) {
        buttonListener = listener;
    }
}
