/*
 * An expandable panel that shows a company's legal name and full legal name in its header and lets
 * the user edit both in an expanded form. The form layout is inflated the first time the panel is
 * toggled, and then bindViews looks up the labels and edit fields again. setCompany stores a new
 * company object and copies its names into whichever of those views exist. Pressing Done or Next
 * on the full-name field calls saveData, which writes the trimmed text into that stored object,
 * notifies the saved listener and toggles the panel again.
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

import com.mellelor.cstobj.CstObjCompany;
import com.mellelor.interfaces.IntrButtonClickListener;

public class ExpViewCompanyNameLegal extends ExpViewCompany{

    private TextView legalNameLabel;
    private TextView fullNameLabel;

    private AppCompatEditText legalNameEdit;
    private AppCompatEditText fullNameEdit;
    /**
     * Set through setOnButtonClickListener and protected so subclasses can reach it.
     */
    protected IntrButtonClickListener buttonClickListener;

    public ExpViewCompanyNameLegal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any of these views can be null while the expanded layout is not yet inflated, which is why
     * every use is null-checked; this runs from onFinishInflate and again after inflation in
     * toggleExpanded.
     */
    private void bindViews() {
        legalNameLabel = findViewById(R.id.col_tv_name_legal);
        fullNameLabel = findViewById(R.id.col_tv_name_full);
        legalNameEdit = findViewById(R.id.exp_et_name_legal);
        fullNameEdit = findViewById(R.id.exp_et_name_full);

        if (fullNameEdit != null) {
            fullNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done and Next both commit the form; any other action returns false so the
                    // default IME handling still happens.
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_NEXT) {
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

    public String getNameFull() {
        // Returns an empty string while the field is unbound; the text is trimmed, so "  Acme  "
        // becomes "Acme".
        return (fullNameEdit != null ? fullNameEdit.getText().toString().trim() : "");
    }

    public String getNameLegal() {
        return (legalNameEdit != null ? legalNameEdit.getText().toString().trim() : "");
    }

    @Override
    protected void saveData() {
        // company is the object created in setCompany, so edits land on that object rather than on
        // the one originally passed in.
        company.setLegalName(getNameLegal());
        company.setLegalFullName(getNameFull());
        // The listener is notified before the toggle, so it sees the new names on this view's
        // company.
        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {

        // No children means this is the first expansion, so the form is inflated and added only
        // once.
        if (expandedLayout.getChildCount() == 0) {
            View v = LayoutInflater.from(getContext()).inflate(
                    R.layout.exp_v_company_name_legal_open,
                    expandedLayout,
                    false
            );
            expandedLayout.addView(v);
            // Binding must follow addView, because findViewById only finds the edits once they are
            // in this view's tree.
            bindViews();
        }
        // Reloads the labels and fields from the stored company, which also discards text typed
        // but not saved.
        setCompany(company);
        if (legalNameEdit != null) {
            legalNameEdit.clearFocus();
        }
        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        // setCompany is only called once a company has been assigned before inflation finished.
        if (company != null) {
            setCompany(company);
        }
    }

    @Override
    public void setCompany(CstObjCompany company) {

        this.company = new CstObjCompany(company);

        if (legalNameLabel != null) {
            // The header falls back to the plain name when the legal name is empty: legal name ""
            // and name "Acme" shows "Acme", while the edit field stays empty.
            legalNameLabel.setText(
                    TextUtils.isEmpty(this.company.getLegalName())
                    ? this.company.getName()
                    : this.company.getLegalName());
        }
        if (fullNameLabel != null) {
            fullNameLabel.setText(this.company.getLegalFullName());
        }
        if (legalNameEdit != null) {
            legalNameEdit.setText(this.company.getLegalName());
        }
        if (fullNameEdit != null) {
            fullNameEdit.setText(this.company.getLegalFullName());
        }
    }

    public void setOnButtonClickListener(IntrButtonClickListener listener) {
        this.buttonClickListener = listener;
    }
}
