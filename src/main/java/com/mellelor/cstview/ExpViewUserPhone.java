/*
 * Expandable user-profile row for the phone number. The collapsed row shows the number with an
 * active icon, or placeholder text with an inactive icon when the number is empty. A tap goes
 * through clickListener to onPhoneClick, which shows the action list that getActions builds for
 * the number. The first expansion inflates an editor whose Done or Next action runs saveData,
 * which checks the characters, stores the trimmed number, notifies the saved listener and toggles
 * the row.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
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
import com.mellelor.utils.UtilsTextWatcher;
import com.mellelor.utils.UtilsValidator;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

public class ExpViewUserPhone extends ExpViewUser implements ShowActionsOnClick {

    private TextInputLayout phoneLayout;
    private TextView descriptionView;
    private ImageView iconView;
    private AppCompatEditText phoneEdit;
    public ExpViewUserPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void bindViews() {
        iconView = findViewById(R.id.col_iv_icon);
        descriptionView = findViewById(R.id.col_tv_description);
        phoneEdit = findViewById(R.id.exp_et_phone);
        phoneLayout = findViewById(R.id.exp_til_phone);
        if (null != phoneEdit) {
            phoneEdit.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    saveData();
                    return true;
                }
                return false;
            });
            phoneEdit.addTextChangedListener(UtilsTextWatcher.instance.getErrorTextWatcher(phoneLayout));
        }
        initButtons();
    }

    /**
     * Does nothing for a blank number, so an empty row offers no actions.
     */
    private void onPhoneClick(View view) {
        if (!getPhone().trim().isEmpty())
            dialPhone(getContext(), getPhone());
    }

    /**
     * Builds the action list for the given number from ActionIntents.
     */
    @Override
    public List getActions(String phone) {
        return ActionIntents.createPhoneIntents(phone);
    }

    public String getPhoneFromView() {
        return phoneEdit != null ? phoneEdit.getText().toString().trim() : "";
    }

    @Override
    protected void saveData() {
        Log.d("BottomSheetAction", "saveData: ");
        // Text that fails the phone-character check sets an error and leaves the stored number
        // unchanged.
        if (!UtilsValidator.isPhoneCharacters(getPhoneFromView())) {
            phoneLayout.setError(getContext().getString(R.string.error_phone_incorrect));
            return;
        }
        setPhone(getPhoneFromView());
        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        if (expandedLayout.getChildCount() == 0) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_user_phone_open, expandedLayout, false);
            expandedLayout.addView(v);
            bindViews();
        }
        // Re-applies the stored number to every view, discarding unsaved edits in the editor.
        setPhoneOnView(getPhone());
        if (null != phoneEdit) {
            phoneEdit.clearFocus();
        }

        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        setPhoneOnView(getPhone());
    }

    /**
     * Passes this view to ShowActionsOnClick.show together with the number; this view also
     * supplies the actions through getActions.
     */
    public void dialPhone(Context context, String phone) {
        ShowActionsOnClick.show(this, context, phone);
    }

    public void setPhoneOnView(String phone) {
        // Treats "0" and "null" in any letter case as no number: for example, "NULL" is stored as
        // an empty string, which then selects the inactive icon and the placeholder text below.
        setPhone((phone.equalsIgnoreCase("0") || phone.equalsIgnoreCase("null")) ? "" : phone);
        if (iconView != null) {
            if (!getPhone().trim().isEmpty()) {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
                // The icon is tagged with the trimmed number.
                iconView.setTag(String.valueOf(getPhone().trim()));
            } else {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
                iconView.setOnClickListener(null);
            }
        }
        if (descriptionView != null) {
            if (!getPhone().trim().isEmpty()) {
                descriptionView.setText(getPhone().trim());
                descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            } else {
                descriptionView.setText(App.getAppResources().getString(R.string.dtl_phone_edit));
                descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        }
        if (null != phoneEdit) {
            phoneEdit.setText(getPhone().trim());
        }
        // Reassigned on every call, and onPhoneClick reads the number stored at click time rather
        // than the value passed here.
        clickListener = this::onPhoneClick;
    }
}
