/*
 * Shows a staff member's email in a description text view next to an icon tinted by whether an
 * email is present. onFinishInflate binds both children and reapplies any staff already held.
 * setStaff stores the staff and restyles whichever views are bound, so it can run before or after
 * inflation without failing.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjStaff;

public class ExtViewStaffEmail extends ExtViewStaff {

    private TextView emailView;
    private ImageView iconView;
//--------------------------------------------------------------------------------------------------

    public interface OnSendMessageListener {

    }
//--------------------------------------------------------------------------------------------------

    public ExtViewStaffEmail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
//--------------------------------------------------------------------------------------------------

    private void bindViews() {
        // Neither lookup is checked. setStaff skips any view that is absent, so a layout without
        // these ids shows nothing instead of throwing.
        iconView = findViewById(R.id.col_iv_icon);
        emailView = findViewById(R.id.col_tv_description);
    }
//--------------------------------------------------------------------------------------------------

    private View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        }
    };
//--------------------------------------------------------------------------------------------------

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        bindViews();

        // Reapplies a staff member set before inflation, now that the icon and text view are
        // bound.
        if ( staff != null ) setStaff(staff);
    }
//--------------------------------------------------------------------------------------------------

    @Override
    public void setStaff(CstObjStaff staff) {
        this.staff = new CstObjStaff(staff);

        if( iconView != null ) {
            // getEmail must not return null. An empty string counts as no email and gets the
            // inactive tint; any other value gets the blue tint.
            if( !this.staff.getEmail().isEmpty() ) {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            } else iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
        }

        if( emailView != null ) {
            // With an email, the text view shows it, stores it as the tag, takes the click
            // listener and uses the secondary text colour. Without one, it shows the
            // dtl_email_edit placeholder, drops the click listener and uses the faint
            // clBlackTrans_12 colour.
            if( ! this.staff.getEmail().isEmpty() ) {
                emailView.setText(this.staff.getEmail());
                emailView.setTag(this.staff.getEmail());
                emailView.setOnClickListener(emailClickListener);
                emailView.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            } else {
                emailView.setText(App.getRes().getString(R.string.dtl_email_edit));
                emailView.setOnClickListener(null);
                emailView.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        }
    }
//--------------------------------------------------------------------------------------------------

    public void setOnSendMessageListener(OnSendMessageListener l) {

    }
//--------------------------------------------------------------------------------------------------

    public OnSendMessageListener getOnSendMessageListener() {
        return null;
    }
//--------------------------------------------------------------------------------------------------

}
