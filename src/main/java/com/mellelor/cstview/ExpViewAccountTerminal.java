/*
 * Shows whether an account is used as a terminal and lets the user change it with a checkbox in an
 * expanded form inflated on the first toggle. Ticking the box only changes the box itself.
 * saveData copies the checked state into the account, notifies the saved listener and toggles.
 * setAccount colours the icon, sets the status text and syncs the box from the account's terminal
 * flag.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjAccount;

public class ExpViewAccountTerminal extends ExpViewAccount {

    private ImageView iconView;
    private TextView statusView;
    private CheckedTextView selectBox;

    public ExpViewAccountTerminal(Context context, AttributeSet attr) {
        super(context, attr);
    }

    private void bindViews() {
        /* Bind the layout component for in-depth manipulation */
        iconView = findViewById(R.id.col_iv_icon);
        statusView = findViewById(R.id.col_tv_description);
        selectBox = findViewById(R.id.exp_ctv_select);

        if (selectBox != null) {
            // Looks up the multiple-choice check indicator from AppTheme; a missing attribute
            // yields resource id 0. The TypedArray is recycled right after reading.
            TypedArray ta = getContext().getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{android.R.attr.listChoiceIndicatorMultiple});
            int drawableID = ta.getResourceId(0, 0);
            ta.recycle();

            selectBox.setClickable(true);
            selectBox.setCheckMarkDrawable(drawableID);

            // Clicks only flip the box; the account keeps its old value until saveData runs.
            selectBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckedTextView chekTextView = (CheckedTextView) v;
                    chekTextView.toggle();
                }
            });
        }

        initButtons();
    }

    @Override
    protected void saveData() {
        account.setTerminal(isTerminalChecked());
        savedListener.onSaved();
        toggleExpanded();
    }

    /**
     * Inflates the expanded form once, then resets the box from the account, so an unsaved tick is
     * undone on each toggle.
     */
    @Override
    protected boolean toggleExpanded() {
        if (expandedLayout.getChildCount() == 0) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_account_terminal_open, expandedLayout, false);

            expandedLayout.addView(view);

            bindViews();
        }

        setAccount(account);

        super.toggleExpanded();
        return this.expanded;
    }

    /**
     * Returns false while the checkbox is not bound.
     */
    public boolean isTerminalChecked() {
        boolean result = false;
        if (selectBox != null) {
            result = selectBox.isChecked();
        }
        return result;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();

        if (this.account != null) {
            setAccount(this.account);
        }
    }

    /**
     * Icon colour, status text and colour, and the checkbox state all follow isTerminal.
     */
    @Override
    public void setAccount(CstObjAccount data) {
        this.account = new CstObjAccount(data);

        if (iconView != null) {
            if (account.isTerminal()) {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            } else {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            }
        }
        if (statusView != null) {
            if (account.isTerminal()) {
                statusView.setText(App.getAppResources().getString(R.string.dtl_terminal_on));
                statusView.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            } else {
                statusView.setText(App.getAppResources().getString(R.string.dtl_terminal_off));
                statusView.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        }

        if (selectBox != null) {
            selectBox.setChecked(account.isTerminal());
        }
    }

}
