/*
 * An expandable panel for editing a staff member's phone number. It follows the same inflate, bind
 * and setStaff path as the email panel, but saveData first checks the text with
 * UtilsValidator.isPhoneCharacters. On failure it shows an error on the TextInputLayout and leaves
 * the panel as it is. On success it clears the error, stores the trimmed phone, notifies the saved
 * listener and toggles the panel.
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
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.utils.UtilsValidator;
import com.google.android.material.textfield.TextInputLayout;

public class ExpViewCreateStaffPhone extends ExpViewStaff{

    private ImageView iconView;
    private TextView descriptionView;

    private AppCompatEditText phoneEdit;
    private TextInputLayout phoneLayout;

    public ExpViewCreateStaffPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void bindViews() {
        iconView = findViewById(R.id.col_iv_icon);
        descriptionView = findViewById(R.id.col_tv_description);
        phoneLayout = findViewById(R.id.exp_til_phone);
        phoneEdit = findViewById(R.id.exp_et_phone);

        // Done and Next both try to save; other actions return false and keep the default
        // handling.
        if (phoneEdit != null) {
            phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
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

    public String getPhone() {
        // Returns an empty string while the field is unbound.
        return (phoneEdit != null ? phoneEdit.getText().toString().trim() : "");
    }

    @Override
    protected void saveData() {
        // Invalid text returns early, without changing the staff or toggling, so the user can
        // correct the number in place.
        if(!UtilsValidator.isPhoneCharacters(getPhone())) {
            if (phoneLayout != null) {
                phoneLayout.setError(App.getAppResources().getString(R.string.error_phone_incorrect));
            }
            return;
        }

        if (phoneLayout != null) {
            // Clears any error left from an earlier failed attempt.
            phoneLayout.setError(null);
        }
        staff.setPhone(getPhone());
        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {

        if (expandedLayout.getChildCount() == 0) {
            View v = LayoutInflater.from(getContext()).inflate(
                    R.layout.exp_v_create_staff_phone_open,
                    expandedLayout,
                    false
            );
            expandedLayout.addView(v);
            // Binding must follow addView so the phone layout and field can be found.
            bindViews();
        }
        // Reloads the field from the stored staff, which drops edits that were not saved.
        setStaff(staff);
        if (phoneEdit != null) {
            phoneEdit.clearFocus();
        }
        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        if (staff != null) {
            setStaff(staff);
        }
    }

    @Override
    public void setStaff(CstObjStaff staff) {

        // Later edits go to this new object rather than to the one passed in.
        this.staff = new CstObjStaff(staff);
        if (iconView != null) {
            // TextUtils.isEmpty treats both null and "" as empty but does not trim, so a phone of
            // " " counts as present here.
            if (!TextUtils.isEmpty(this.staff.getPhone())) {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            } else {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            }
        }
        if (descriptionView != null) {
            if (!TextUtils.isEmpty(this.staff.getPhone())) {
                descriptionView.setText(this.staff.getPhone());
                descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            }else {
                descriptionView.setText(App.getAppResources().getString(R.string.dtl_phone_edit));
                descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        }
        if (phoneEdit != null) {
            // A null or empty phone is shown as an empty field.
            phoneEdit.setText(TextUtils.isEmpty(this.staff.getPhone()) ? "" : this.staff.getPhone());
        }
    }
}
