/*
 * Shows the user's email in a collapsed row and edits it in an expanded form whose field the
 * fields validator checks as EMAIL. setEmailOnView stores an address and refreshes the icon,
 * description and edit field; while an address is set, tapping the description opens a sheet of
 * email intents. saveData packs the typed address into a JSON object for the validator's network
 * request. With validate off it stores the address, notifies savedListener and toggles at once;
 * with it on, it runs validateAll, and the network listener attached in setEmailOnView stores the
 * address.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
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
import com.mellelor.cstview.bottomsheetaction.ActionIntents;
import com.mellelor.cstview.bottomsheetaction.ShowActionsOnClick;
import com.mellelor.utils.NetworkValidationListener;
import com.mellelor.utils.ValidationType;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import org.json.JSONObject;

public class ExpViewUserEmail extends ExpViewUser implements ShowActionsOnClick {

    /**
     * Log tag taken from the runtime class name.
     */
    private final String tag = getClass().getName();

    private TextView descriptionView;
    private AppCompatEditText emailEdit;
    private ImageView iconView;

    /**
     * Chooses between saving directly and validating first; read by saveData and setEmailOnView,
     * set through setValidate.
     */
    private boolean validate = false;

    public ExpViewUserEmail(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void bindViews() {

        iconView = (ImageView) findViewById(R.id.col_iv_icon);
        descriptionView = findViewById(R.id.col_tv_description);

        emailEdit = findViewById(R.id.exp_et_email);
        if (emailEdit != null) {
            // Registers the email field with its layout for EMAIL checks; the layout is looked up
            // again here rather than kept in a field.
            getFieldsValidator().addValidation(emailEdit, (TextInputLayout) findViewById(R.id.exp_til_email),
                    ValidationType.EMAIL, true);
            emailEdit.setOnEditorActionListener(this::onEditorAction);
        }
        initButtons();

    }

    /**
     * Next or Done saves; other actions return false so the keyboard handles them.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_DONE) {

            saveData();
            return true;
        }
        return false;
    }

    /**
     * Uses the stored email, not the edit field, so the sheet offers the last saved address.
     */
    private void onEmailClick(View view) {
        showActions(this.getContext(), getEmail().trim());
    }


    @Override
    public List getActions(String email) {
        return ActionIntents.createEmailIntents(email);
    }

    /**
     * Returns "" while the form is not bound.
     */
    public String getEmailFromView() {
        return this.emailEdit != null ? this.emailEdit.getText().toString().trim() : "";
    }

    @Override
    protected void saveData() {
        // put declares a checked JSONException; a failure is only logged, and the request is
        // updated with whatever jo holds.
        JSONObject jo = new JSONObject();
        try {
            jo.put("email", getEmailFromView());
        } catch (Exception e) {
            Log.e(tag, "saveData: ", e);
        }

        // Check for a valid email address.
        getFieldsValidator().updateNetworkRequest(jo);
        // With validation on, nothing is stored here; the outcome comes back through the network
        // listener.
        if (validate) {
            getFieldsValidator().validateAll();
        } else {
            // The address is stored before savedListener runs, so the listener reads the new
            // value.
            setEmail(getEmailFromView());

            savedListener.onSaved();
            toggleExpanded();
        }
    }

    @Override
    protected boolean toggleExpanded() {
        if (expandedLayout.getChildCount() == 0) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View expandedView = inflater.inflate(
                    R.layout.exp_v_user_email_open,
                    expandedLayout, false);

            expandedLayout.addView(expandedView);
            bindViews();
        }

        // Refills the views from the stored email on every toggle, dropping unsaved typing.
        setEmailOnView(getEmail());

        if (emailEdit != null)
            emailEdit.clearFocus();

        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        setEmailOnView(getEmail());
    }

    /**
     * Shows the action sheet for the given email.
     */
    public void showActions(Context context, String email) {
        ShowActionsOnClick.show(this, context, email);
    }

    /**
     * Stores the address first, so every check below uses the trimmed stored value; the icon's tag
     * is set to that address when it is non-empty.
     */
    public void setEmailOnView(String email) {
        setEmail(email);
        if (iconView != null) {
            if (!getEmail().trim().isEmpty()) {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
                iconView.setTag(getEmail().trim());

            } else {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
                // With no address, the click listeners are removed and the description is made
                // non-clickable, so an empty row opens no sheet.
                iconView.setOnClickListener(null);
            }
        }

        if (descriptionView != null) {
            if (!getEmail().trim().isEmpty()) {
                descriptionView.setText(getEmail().trim());
                descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
                descriptionView.setOnClickListener(view -> onEmailClick(view));

            } else {
                descriptionView.setText(App.getAppResources().getString(R.string.dtl_email_edit));
                descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
                descriptionView.setOnClickListener(null);
                descriptionView.setClickable(false);
            }
        }

        if (emailEdit != null) {
            emailEdit.setText(getEmail().trim());
            // With validate on, a network validation is attached to the field. Its onResult puts
            // the server error text on the layout when the Integer result is 600. Its onError
            // stores the typed address, calls savedListener and toggles, as the direct save path
            // does.
            if (validate) {
                TextInputLayout l = (TextInputLayout) findViewById(R.id.exp_til_email);
                getFieldsValidator().addNetworkValidation(emailEdit, l, null, null, new NetworkValidationListener() {
                    @Override
                    public void onResult(Object t) {
                        if (t instanceof Integer) {
                            int code = (int) t;
                            if (code == 600)
                                l.setError(getContext().getString(R.string.toast_error_server_600));
                        }
                    }

                    @Override
                    public void onError() {
                        setEmail(getEmailFromView());

                        savedListener.onSaved();
                        toggleExpanded();

                    }
                });
            }
        }
    }

    /**
     * Takes effect on the next saveData and the next setEmailOnView.
     */
    public void setValidate(boolean validate) {
        this.validate = validate;
    }

}
