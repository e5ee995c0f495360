/*
 * Shows a supplier's head position, head name and accountant name as up to three summary labels
 * and, when expanded, as three inputs. setSupplier stores the supplier, picks the indicator colour
 * and which labels show, and fills the inputs with trimmed values. toggleExpanded inflates the
 * editor once, binds it and refreshes. saveData writes the three trimmed inputs back, notifies
 * savedListener and toggles again.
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
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjSupplier;

public class ExpViewSupplierHeadPerson extends ExpViewSupplier {
    public ExpViewSupplierHeadPerson(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private TextView positionLabel;
    private TextView nameLabel;
    private TextView accountantLabel;
    private ImageView iconView;

    private AppCompatEditText positionInput;
    private AppCompatEditText nameInput;
    private AppCompatEditText accountantInput;

    private void bindViews() {
        iconView = findViewById(R.id.col_iv_icon);
        positionLabel = findViewById(R.id.col_tv_head_position);
        positionInput = findViewById(R.id.exp_et_head_position);
        nameLabel = findViewById(R.id.col_tv_head_name);
        nameInput = findViewById(R.id.exp_et_head_name);
        accountantLabel = findViewById(R.id.col_tv_accountant_name);
        accountantInput = findViewById(R.id.exp_et_accountant_name);

        // Only the accountant field saves on next or done. The other two inputs keep default
        // keyboard handling, and other actions return false so default handling still runs.
        if (null != accountantInput) { // save on next/done
            accountantInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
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
     * Each of the three getters returns trimmed text, or an empty string while its input is not
     * bound.
     */
    public String getAccountantName() {
        return accountantInput != null ? accountantInput.getText().toString().trim() : "";
    }

    public String getHeadName() {
        return nameInput != null ? nameInput.getText().toString().trim() : "";
    }

    public String getHeadPosition() {
        return positionInput != null ? positionInput.getText().toString().trim() : "";
    }

    @Override
    protected void saveData() {
        // All three values are written before savedListener runs. toggleExpanded then refreshes
        // the labels from them.
        supplier.setHeadPosition(getHeadPosition());
        supplier.setHeadName(getHeadName());
        supplier.setAccountantName(getAccountantName());
        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        // The editor layout is inflated on the first toggle only. bindViews then binds its three
        // inputs and the accountant field's editor listener.
        if (0 == expandedLayout.getChildCount()) {
            // inflate expanded layout without saving
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View viewExp = inflater.inflate(R.layout.exp_v_supplier_head_person_open,
                    expandedLayout, false);
            expandedLayout.addView(viewExp);
            bindViews();
        }
        // fill expanded layout with data
        setSupplier(supplier);


        // Clears focus from the position input so it is not left focused while the view toggles.
        if (null != positionInput) positionInput.clearFocus();

        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        if (null != supplier) {
            setSupplier(supplier);
        }
    }

    @Override
    public void setSupplier(CstObjSupplier supplier) {
        this.supplier = new CstObjSupplier(supplier);

        // TextUtils.isEmpty is true for null or zero length. Only when all three values are null
        // or empty does this branch show the placeholder in the position label and hide the other
        // two labels.
        if (TextUtils.isEmpty(this.supplier.getHeadPosition()) &&
                TextUtils.isEmpty(this.supplier.getHeadName()) &&
                TextUtils.isEmpty(this.supplier.getAccountantName())) {
            if (null != iconView) iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            if (null != positionLabel) {
                positionLabel.setText(App.getAppResources().getString(R.string.dtl_head_person));
                positionLabel.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clBlackTrans_12));
                positionLabel.setVisibility(View.VISIBLE);
            }
            if (null != nameLabel) nameLabel.setVisibility(View.GONE);
            if (null != accountantLabel) accountantLabel.setVisibility(View.GONE);
        } else {
            // Here at least one value is non-empty, yet each label shows only if its trimmed value
            // is non-empty. For example, a head name of "  " alone lights the indicator while
            // every label stays hidden.
            if (null != iconView) iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));

            if (null != positionLabel) {
                if (this.supplier.getHeadPosition().trim().isEmpty()) {
                    positionLabel.setVisibility(View.GONE);
                } else {
                    positionLabel.setVisibility(View.VISIBLE);
                    positionLabel.setText(this.supplier.getHeadPosition());
                    positionLabel.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
                }
            }
            if (null != nameLabel) {
                if (this.supplier.getHeadName().trim().isEmpty()) {
                    nameLabel.setVisibility(View.GONE);
                } else {
                    nameLabel.setVisibility(View.VISIBLE);
                    nameLabel.setText(this.supplier.getHeadName());
                    nameLabel.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
                }
            }
            if (null != accountantLabel) {
                if (this.supplier.getAccountantName().trim().isEmpty()) {
                    accountantLabel.setVisibility(View.GONE);
                } else {
                    accountantLabel.setVisibility(View.VISIBLE);
                    accountantLabel.setText(this.supplier.getAccountantName());
                    accountantLabel.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
                }
            }
        }

        // Inputs receive trimmed values, so saving unchanged fields also strips leading and
        // trailing spaces from the stored values.
        if (null != positionInput) positionInput.setText(this.supplier.getHeadPosition().trim());
        if (null != nameInput) nameInput.setText(this.supplier.getHeadName().trim());
        if (null != accountantInput) accountantInput.setText(this.supplier.getAccountantName().trim());
    }
}
