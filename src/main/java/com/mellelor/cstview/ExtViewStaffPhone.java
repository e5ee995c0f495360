/*
 * Shows a staff member's phone number with an icon, or an edit prompt when no number is set. The
 * icon's tint and the text's content, colour and click handler are all picked in setStaff from
 * whether the phone is empty, and onFinishInflate re-applies a staff set before the views were
 * bound.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjStaff;

/**
 * The CstView displays the phone of the staff ({@link CstObjStaff#getPhone}),
 * or an edit prompt when no phone is set.
 */

public class ExtViewStaffPhone extends ExtViewStaff
{
    public interface OnPhoneCallListener {}
    public interface OnSendSmsListener {}

    private ImageView iconView;
    private TextView descriptionView;

    private View.OnClickListener callClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        }
    };

    private View.OnClickListener smsClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        }
    };

    //region listener setters and getters (no-ops)
    public void setOnPhoneCallListener(OnPhoneCallListener listener)
    {
    }

    public OnPhoneCallListener getOnPhoneCallListener()
    {
        return null;
    }

    public void setOnSendSmsListener(OnSendSmsListener listener)
    {
    }

    public OnSendSmsListener getOnSendSmsListener()
    {
        return null;
    }
    //endregion

    public ExtViewStaffPhone(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void bindViews()
    {
        iconView = findViewById(R.id.col_iv_icon);
        descriptionView = findViewById(R.id.col_tv_description);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        bindViews();
        if (staff != null) {
            setStaff(staff);
        }
    }

    @Override
    public void setStaff(CstObjStaff staff)
    {
        // Both views are updated independently, so either may be absent from the layout without
        // the other being skipped.
        this.staff = new CstObjStaff(staff);
        if (iconView != null) {
            // TextUtils.isEmpty treats both null and "" as empty, so a missing phone selects the
            // inactive tint and the edit prompt.
            if (!TextUtils.isEmpty(this.staff.getPhone()))  {
                iconView.setColorFilter(ContextCompat.getColor(
                        App.getAppContext(), R.color.clIndicatorActiveBlue
                ));
            } else {
                iconView.setColorFilter(ContextCompat.getColor(
                        App.getAppContext(), R.color.clIndicatorUnactive
                ));
            }
        }
        if (descriptionView != null) {
            if (!TextUtils.isEmpty(this.staff.getPhone())) {
                descriptionView.setText(this.staff.getPhone());
                // The phone string is kept as the view's tag next to the text.
                descriptionView.setTag(this.staff.getPhone());
                descriptionView.setOnClickListener(smsClickListener);
                descriptionView.setTextColor(ContextCompat.getColor(
                        getContext(), R.color.clTextSecondaryDark
                ));
            } else {
                descriptionView.setText(App.getAppResources().getString(R.string.dtl_phone_edit));
                // Removing the listener means the edit prompt no longer triggers the handler set
                // for a real number.
                descriptionView.setOnClickListener(null);
                descriptionView.setTextColor(ContextCompat.getColor(
                        getContext(), R.color.clBlackTrans_12
                ));
            }
        }
    }
}
