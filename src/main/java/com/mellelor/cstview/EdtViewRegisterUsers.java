/*
 * Shows the staff assigned to a register as a title followed by a list. setRegister copies the
 * register through the base class and redraws. updateView takes the values of the register's user
 * map: the first staff member's name becomes the title and each later one gets a one-line row
 * under it. A null or empty map gives the inactive colours and a fixed label. Staff order follows
 * the HashMap's iteration order, so it is not sorted.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjRegister;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.utils.UtilsLog;

import java.util.ArrayList;
import java.util.HashMap;

public class EdtViewRegisterUsers extends EdtViewRegister {

    public EdtViewRegisterUsers(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (register != null) setRegister(register);
    }

    @Override
    public void setRegister(CstObjRegister register) {
        super.setRegister(register);
        // The redraw follows super so updateView reads the freshly copied register.
        updateView();
    }

    private void updateView() {
        content.removeAllViews();
        content.setVisibility(View.GONE);
        // The map is read from the copy, not the caller's register.
        HashMap map = this.register.getUserMap();
        if (map == null || map.isEmpty()) {
            if (icon != null) icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            if (title != null) {
                title.setText(R.string.dtl_register_staffs);
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        } else {
            // Copying the values into a list allows indexed access for the title and the rows
            // below.
            ArrayList staffs = new ArrayList(map.values());
            // Each entry is written to the verbose log, cast to CstObjStaff, before any drawing.
            for (Object staff : staffs) UtilsLog.logVerbose("AAA", "ST IS -> " + (CstObjStaff) staff);
            if (icon != null) icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            if (title != null) {
                if (!staffs.isEmpty()) {
                    CstObjParrent st = (CstObjStaff) staffs.get(0);
                    // A null entry is shown as "-" instead of calling getName on it.
                    title.setText(st != null ? st.getName() : "-");
                } else {
                    title.setText(R.string.smb_em_dash);
                }
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            }
            // The first staff member is shown in the title, the rest are listed below it
            if (staffs.size() > 1) {
                content.setVisibility(View.VISIBLE);
                // The inflater comes from the application context; rows are added with addView
                // because attachToRoot is false.
                LayoutInflater inflater = (LayoutInflater) App.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Index 0 is skipped because it is already the title; four staff give a title plus
                // three rows.
                for (int i = 1; i < staffs.size(); i++) {
                    View edtView = inflater.inflate(R.layout.lay_single_tv_oneline, content, false);
                    TextView textView = edtView.findViewById(R.id.tv_single);
                    CstObjParrent st = (CstObjStaff) staffs.get(i);
                    textView.setText(st != null ? st.getName() : "-");
                    content.addView(edtView);
                }
            }
        }
    }
}
