/*
 * Shows the staff member's name in a single text view, refreshing it whenever a staff is set or
 * inflation completes.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjStaff;

/**
 * The CstView displays the name of {@link #staff}.
 */

public class ExtViewStaffName extends ExtViewStaff
{
    private TextView nameView;

    public ExtViewStaffName(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void bindViews()
    {
        nameView = findViewById(R.id.col_tv_name);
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
        // The name is only written once nameView is bound; a staff set earlier is applied again by
        // onFinishInflate.
        this.staff = new CstObjStaff(staff);
        if (nameView != null) {
            nameView.setText(this.staff.getName());
        }
    }
}
