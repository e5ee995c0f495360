/*
 * Shows a supplier's list of email addresses. The first address goes in the summary line and the
 * fixed input; the rest become extra summary rows and editable rows. setSupplier stores the
 * supplier and calls refresh, which rebuilds the rows and the ordered emailInputs list.
 * toggleExpanded inflates the editor once, rebinds views and refreshes. saveData reads emailInputs
 * back through getEmails, notifies savedListener and toggles again. Tapping an address opens email
 * actions for it through showActions and getActions.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.cstview.bottomsheetaction.ActionIntents;
import com.mellelor.cstview.bottomsheetaction.ShowActionsOnClick;

import java.util.ArrayList;
import java.util.List;

public class ExpViewSupplierEmail extends ExpViewSupplier implements ShowActionsOnClick {

    public ExpViewSupplierEmail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected LinearLayout colList;
    protected LinearLayout expList;
    private ImageView iconView;
    private TextView descriptionView;
    private EditText emailInput;
    private ArrayList<String> pendingEmails = new ArrayList<>();
    /**
     * Holds every editable email field in display order, with the fixed emailInput first.
     * getEmails reads exactly these fields. The list is cleared at the start of refresh.
     */
    protected ArrayList<EditText> emailInputs = new ArrayList<>();
    private ImageButton addButton;

    /**
     * Rebuilds everything from supplier.getEmails(). Clearing first keeps repeated calls from
     * stacking rows.
     */
    private void refresh() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        emailInputs.clear();
        if (null != colList) colList.removeAllViews();
        if (null != expList) expList.removeAllViews();
        boolean bFirst = true;
        // With no emails, the indicator is grey and tapping the placeholder text expands the view.
        // The fixed input is blanked but still registered, so an address typed into it is saved.
        if (supplier.getEmails().isEmpty()) {
            if (null != iconView) iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            if (null != descriptionView) {
                descriptionView.setText(R.string.dtl_email_edit);
                descriptionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleExpanded();
                    }
                });
                descriptionView.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clBlackTrans_12));
            }
            if (null != emailInput) {
                emailInput.setText("");
                emailInputs.add(emailInput);
            }
            return;
        }
        for (String email : (List<String>) supplier.getEmails()) {
            // The first address sets the indicator and the summary line. An empty first address is
            // treated like no address, and tapping it expands the view instead of offering
            // actions.
            if (bFirst) {
                bFirst = false;
                if (null != iconView) {
                    if (email.isEmpty()) {
                        iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
                    } else {
                        iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
                    }
                }
                // fill description view
                if (null != descriptionView) {
                    if (email.isEmpty()) {
                        descriptionView.setText(R.string.dtl_email_edit);
                        descriptionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                toggleExpanded();
                            }
                        });
                        descriptionView.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clBlackTrans_12));
                    } else {
                        descriptionView.setText(email);
                        descriptionView.setTag(email);
                        // A non-empty first address opens its actions when tapped.
                        descriptionView.setOnClickListener(v -> onEmailClick(email, v));
                        descriptionView.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
                    }
                }
                // fill first input
                if (null != emailInput) {
                    emailInput.setText(email);
                    emailInputs.add(emailInput);
                }
            } else {
                // create view col with email
                if (null != colList) {
                    // Each later address adds a summary row to colList and, once the editor is
                    // bound, an email-type input in expList. Example: [a@x, b@x] shows a@x in the
                    // summary line and fixed input, and b@x as one extra row in each list.
                    View rowView = inflater.inflate(R.layout.lay_single_tv_oneline, colList, false);
                    TextView singleTv = rowView.findViewById(R.id.tv_single);
                    singleTv.setText(email);
                    singleTv.setTag(email);
                    rowView.setOnClickListener(v -> onEmailItemClick(email, v));
                    colList.addView(rowView);
                }
                // create view input with email
                if (null != expList) {
                    View rowView = inflater.inflate(R.layout.lay_single_et_oneline, expList, false);
                    AppCompatEditText singleEt = rowView.findViewById(R.id.et_single);
                    singleEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    singleEt.setText(email);
                    singleEt.setHint(R.string.dtl_email_edit);
                    emailInputs.add(singleEt);
                    expList.addView(rowView);
                }
            }
        }
    }

    private void bindViews() {
        colList = findViewById(R.id.col_ll_list);
        expList = findViewById(R.id.exp_ll_list);
        iconView = findViewById(R.id.col_iv_icon);
        descriptionView = findViewById(R.id.col_tv_description);
        emailInput = findViewById(R.id.exp_et_email);
        addButton = findViewById(R.id.btn_add);

        // The add button appends an empty email input. Since getEmails drops blanks, it is saved
        // only if filled in before saveData.
        if (null != addButton) addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != expList) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    View rowView = inflater.inflate(R.layout.lay_single_et_oneline, expList, false);
                    AppCompatEditText singleEt = rowView.findViewById(R.id.et_single);
                    singleEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    singleEt.setHint(R.string.dtl_email_edit);
                    emailInputs.add(singleEt);
                    expList.addView(rowView);
                }
            }
        });

        initButtons();
    }

    private void onEmailClick(String email, View v) {
        showActions(getContext(), email);
    }

    /**
     * Row taps skip empty addresses. The summary-line tap in onEmailClick needs no such check,
     * because refresh attaches it only for a non-empty address.
     */
    private void onEmailItemClick(String email, View v) {
        if (!email.isEmpty()) {
            showActions(getContext(), email);
        }
    }

    @Override
    public List getActions(String s) {
        return ActionIntents.createEmailIntents(s);
    }

    /**
     * Collects trimmed addresses in emailInputs order and drops blank ones: inputs " a@x ", "" and
     * "b@x" yield [a@x, b@x]. Duplicate addresses are kept.
     */
    public ArrayList<String> getEmails() {
        ArrayList<String> emails = new ArrayList<>();
        for (EditText input : emailInputs) {
            String email = input.getText().toString().trim();
            if (!email.isEmpty()) {
                emails.add(email);
            }
        }
        return emails;
    }

    @Override
    protected void saveData() {
        // Stores the list before notifying. The following toggleExpanded then rebuilds the rows
        // from the saved list.
        supplier.setEmails(getEmails());
        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        // Inflates the editor only on the first toggle. bindViews then binds its fixed input, its
        // list and its add button.
        if (0 == expandedLayout.getChildCount()) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View viewExp = inflater.inflate(R.layout.exp_v_supplier_email_open,
                    expandedLayout, false);
            expandedLayout.addView(viewExp);
            bindViews();
        }
        // refresh views & inputs
        setSupplier(supplier);

        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();

        // Skipped until a supplier has been assigned.
        if (null != supplier) {
            setSupplier(supplier);
        }
    }

    public void showActions(Context context, String value) {
        ShowActionsOnClick.show(this, context, value);
    }

    @Override
    public void setSupplier(CstObjSupplier supplier) {
        // Stores a new CstObjSupplier built from the argument and rebuilds the rows from it.
        this.supplier = new CstObjSupplier(supplier);
        pendingEmails.clear();
        refresh();
    }
}
