/*
 * Expandable row for switching an account's balance tracking on or off. The collapsed row shows an
 * icon and a description coloured from isBalanceOn. The expanded part, inflated on the first
 * toggle, holds a checkbox. saveData copies the checkbox into the account, reports the save start
 * and toggles back. Each toggle re-runs setAccount so the icon, text and checkbox match the held
 * account.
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

public class ExpViewAccountAllBalance extends ExpViewAccount {
	private ImageView icon;
	private TextView description;
	private CheckedTextView selectCheck;

	public ExpViewAccountAllBalance(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initViews() {
		icon = findViewById(R.id.col_iv_icon);
		description = findViewById(R.id.col_tv_description);
		
		selectCheck = findViewById(R.id.exp_ctv_select);
		if (selectCheck != null) {
			// Reads the theme's multiple-choice indicator drawable so the CheckedTextView shows a
			// checkbox mark. 0 is the fallback id when the attribute is missing, and the
			// TypedArray is recycled right after this single read.
			TypedArray a = getContext().getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] {android.R.attr.listChoiceIndicatorMultiple});
			int attributeResourceId = a.getResourceId(0, 0);
			a.recycle();
			
			selectCheck.setClickable(true);
			selectCheck.setCheckMarkDrawable(attributeResourceId);
			// CheckedTextView does not flip its own state on click, so the listener toggles it.
			selectCheck.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					((CheckedTextView)view).toggle();
				}
			});
		}
		
		// Binds cancel and save in whatever content is inflated at this point; it runs again after
		// the expanded layout is added.
		initButtons();
	}
	
	@Override
	protected void saveData() {
		// With no bound checkbox, isBalanceSelected reports false and balance tracking is switched
		// off.
		account.setBalanceOn(isBalanceSelected());
		savedListener.onSaveStarted();
		toggleExpanded();
	}
	
	@Override
	protected boolean toggleExpanded() {
		// The expanded content is inflated only while the container is empty, so it happens once,
		// and the new views are bound right after.
		if (expandedLayout.getChildCount() == 0) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_account_all_balance_open, expandedLayout, false);
			expandedLayout.addView(view);
			
			initViews();
		}
		// Reapplying the held account resets an unsaved checkbox change to the stored value on
		// every toggle.
		setAccount(account);
		
		super.toggleExpanded();
		return expanded;
	}
	
	public boolean isBalanceSelected() {
		return selectCheck != null && selectCheck.isChecked();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
		// An account set before inflation is applied now that the collapsed views are bound.
		if (account != null) setAccount(account);
	}

	@Override
	public void setAccount(CstObjAccount account) {
		this.account = new CstObjAccount(account);

		if (icon != null) {
			if (this.account.isBalanceOn()) {
				icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
			} else {
				icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
			}
		}
		if (description != null) {
			if (this.account.isBalanceOn()) {
				description.setText(App.getAppResources().getString(R.string.dtl_balance_on));
				description.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
			} else {
				description.setText(App.getAppResources().getString(R.string.dtl_balance_off));
				description.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
			}
		}
		
		if (selectCheck != null) {
			selectCheck.setChecked(this.account.isBalanceOn());
		}
	}
}
