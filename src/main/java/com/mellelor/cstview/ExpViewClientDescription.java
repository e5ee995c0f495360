/*
 * Shows a client's free-text description as a collapsed summary line and, once expanded, as an
 * editable field that writes back to the client. The summary views are bound when the view is
 * inflated from XML. The editor layout is inflated into expandedLayout only on the first
 * toggleExpanded, and bindViews then runs again to pick up the new field. setClient repaints the
 * icon, summary and editor from the view's own CstObjClient. saveData copies the trimmed text into
 * that object, notifies savedListener and collapses.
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
import com.mellelor.cstobj.CstObjClient;

public class ExpViewClientDescription extends ExpViewClient {

	private ImageView icon;
	private TextView description;
	private AppCompatEditText editText;

	public ExpViewClientDescription(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void bindViews() {
		icon = (ImageView) findViewById(R.id.col_iv_icon);
		description = (TextView) findViewById(R.id.col_tv_description);
		editText = (AppCompatEditText) findViewById(R.id.exp_et_description);
		// editText stays null until the expanded layout has been inflated, because bindViews also
		// runs from onFinishInflate.
		if (editText != null) {
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Both Done and Next save, so the keyboard's action key commits the edit;
					// other actions return false and keep their default handling.
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
						saveData();
						return true;
					}
					return false;
				}
			});
		}
		initButtons();
	}

	public String getDescription() {
		// The text is trimmed, so whitespace-only input is saved as empty and the summary falls
		// back to the placeholder text.
		return editText != null ? editText.getText().toString().trim() : "";
	}

	@Override
	protected void saveData() {
		client.setDescription(getDescription());
		savedListener.onSaved();
		toggleExpanded();
	}

	@Override
	protected boolean toggleExpanded() {
		if (expandedLayout.getChildCount() == 0) {
			View child = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_any_description_open,
					expandedLayout, false);
			expandedLayout.addView(child);
			bindViews();
		}
		setClient(client);
		if (editText != null) editText.clearFocus();
		super.toggleExpanded();

		return this.expanded;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		bindViews();

		if (client != null) {
			setClient(client);
		}
	}

	@Override
	public void setClient(CstObjClient client) {
		// A null client is ignored, so the previously shown client and views are kept.
		if (client == null) return;
		this.client = new CstObjClient(client);

		if (icon != null) {
			if (!TextUtils.isEmpty(this.client.getDescription()))
				icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
			else icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
		}
		if (description != null) {
			if (!TextUtils.isEmpty(this.client.getDescription())) {
				description.setText(this.client.getDescription());
				description.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
			} else {
				description.setText(App.getAppResources().getString(R.string.dtl_description_edit));
				description.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
			}
		}
		if (editText != null) {
			editText.setText(this.client.getDescription());
		}

	}
}
