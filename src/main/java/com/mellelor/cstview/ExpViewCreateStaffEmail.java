/*
 * An expandable panel for editing a staff member's email address. setStaff stores a new staff
 * object, colours the icon, shows either the trimmed email or a hint in the header, and fills the
 * edit field. Pressing Done or Next in the field calls saveData, which stores the trimmed text,
 * notifies the saved listener and toggles the panel. The edit layout is inflated on the first
 * toggle, and then bindViews looks up the views again.
 */
package com.mellelor.cstview;

import android.content.Context;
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

public class ExpViewCreateStaffEmail extends ExpViewStaff{

    private ImageView iconView;
    private TextView descriptionView;

    private AppCompatEditText emailEdit;

    public ExpViewCreateStaffEmail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void bindViews() {
        iconView = findViewById(R.id.col_iv_icon);
        descriptionView = findViewById(R.id.col_tv_description);
        emailEdit = findViewById(R.id.exp_et_email);

        // Done and Next both commit the email; other actions return false and keep the default
        // handling.
        if (emailEdit != null) {
            emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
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

    public String getEmail() {
        // Returns an empty string while the field is unbound.
        return (emailEdit != null ? emailEdit.getText().toString().trim() : "");
    }

    @Override
    protected void saveData() {
        // No format check is made here, so any text, including an empty string, is stored.
        staff.setEmail(getEmail());
        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {

        // The form is inflated only on the first expansion, when the container is still empty.
        if (expandedLayout.getChildCount() == 0) {
            View v = LayoutInflater.from(getContext()).inflate(
                    R.layout.exp_v_create_staff_email_open,
                    expandedLayout,
                    false
            );
            expandedLayout.addView(v);
            bindViews();
        }
        // Reloads the header and field from the stored staff, which discards text typed but not
        // saved.
        setStaff(staff);
        if (emailEdit != null) {
            emailEdit.clearFocus();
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
            // The email is trimmed before the check, so an email of only spaces counts as missing
            // and shows the hint with the inactive icon colour.
            if (!this.staff.getEmail().trim().isEmpty()) {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            } else {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            }
        }
        if (descriptionView != null) {
            if (!this.staff.getEmail().trim().isEmpty()) {
                descriptionView.setText(this.staff.getEmail().trim());
                descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            }else {
                descriptionView.setText(App.getAppResources().getString(R.string.dtl_email_edit));
                descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        }
        if (emailEdit != null) {
            // The field shows the trimmed email, so stray spaces disappear on the next save.
            emailEdit.setText(this.staff.getEmail().trim());
        }
    }
}
