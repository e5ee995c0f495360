/*
 * Shows a register's store name in an editable form row. setRegister stores a copy through the
 * base class and then redraws, and onFinishInflate replays it once child views exist. The title is
 * the plain store label when no name is set, and the label, ": " and the name otherwise.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjRegister;

public class EdtViewRegisterStore extends EdtViewRegister {

    public EdtViewRegisterStore(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The base field starts as an empty register, so this redraw normally runs even when no
        // register was supplied.
        if (register != null) setRegister(register);
    }

    @Override
    public void setRegister(CstObjRegister register) {
        super.setRegister(register);
        // Redraw comes after super so updateView reads the new copy rather than the previous
        // register.
        updateView();
    }

    private void updateView() {
        content.removeAllViews();
        content.setVisibility(View.GONE);
        String storeName = register.getStoreName();
        // Null and empty names both give the inactive colours and the bare label.
        if (TextUtils.isEmpty(storeName)) {
            if (icon != null)
                icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            if (title != null) {
                title.setText(R.string.lbl_store);
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        } else {
            if (icon != null)
                icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            if (title != null) {
                title.setText(App.getAppResources().getString(R.string.lbl_store) + ": " + storeName);
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            }
        }
    }
}
