/*
 * Shows a store's taxes as a header line on top of EdtViewStore. Each time a store is set, the
 * edit area is emptied and hidden. The title and status icon are then restyled from whether the
 * store has any taxes. getTaxesString joins the tax names for that title, so updateTitle needs a
 * non-null store before it runs.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstobjv4.V4ItemTax;

public class EdtViewStoreTaxes extends EdtViewStore {
	public EdtViewStoreTaxes(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Replays setStore once inflation is done, so a store assigned earlier is shown with the
		// views that are bound by now.
		if (store != null) setStore(store);
	}
	
	private void resetView() {
		content.removeAllViews();
		content.setVisibility(GONE);
		
		updateTitle();
	}
	
	@Override
	public void setStore(CstObjStore store) {
		super.setStore(store);
		resetView();
	}
	
	public void updateTitle() {
		// An empty tax list gives the inactive icon colour and the bare title. Otherwise the title
		// gains the joined names: taxes A and B give the title followed by ": A, B".
		if (!store.getTaxes().isEmpty()) {
			if (icon != null) icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
			if (title != null) {
				title.setText(App.getAppResources().getString(R.string.dtl_taxes_default_title) + ": " + getTaxesString());
				title.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
			}
		} else {
			if (icon != null) icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
			if (title != null) {
				title.setText(App.getAppResources().getString(R.string.dtl_taxes_default_title));
				title.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clBlackTrans_12));
			}
		}
	}
	
	public String getTaxesString() {
		StringBuilder names = new StringBuilder();
		for (V4ItemTax n : (java.util.List<V4ItemTax>) store.getTaxes()) {
			// A separator goes in before every name except the first, so names A, B and C yield
			// "A, B, C".
			if (names.length() > 0) names.append(", ");
			names.append(n.getName());
		}
		
		// Only an empty tax list reaches this fallback, because any tax adds at least the
		// separatorless first name.
		if (names.length() == 0) return App.getAppResources().getString(R.string.dtl_taxes_default);
		
		return names.toString();
	}
}
