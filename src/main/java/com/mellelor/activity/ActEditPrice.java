/*
 * Screen that collects one bulk price change and returns it to the calling activity as a result
 * Intent, then finishes. onCreate builds a target list whose entry 0 is the base price and whose
 * other entries are store objects sorted by name, plus a parallel selection array. Both survive
 * recreation through the saved-instance Bundle. The user opens one of four panels (absolute,
 * relative, markup, margin), picks modes with paired toggle buttons and a rounding step, and
 * chooses targets in a multi-choice dialog. Each apply method validates its field, gathers the
 * selected targets and sets its own result code, from 100 to 103.
 */
package com.mellelor.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.lib.LibSort;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as the click listener for panel headers, toggles and buttons; onClick dispatches on the
 * view id.
 */
public class ActEditPrice extends ActBase implements View.OnClickListener {
	private ToggleButton tgBtnPlus, tgBtnMinus, tgBtnMoney, tgBtnPercent, tgBtnMarkupMoney, tgBtnMarkupPercent;
	private Spinner spRound, spMarkupRound, spMarginRound;
	private View llAbsolute, llRelative, llMarkup, llMargin;
	private EditText etAbsolute, etRelative, etMarkup, etMargin;
	private Button btnPrices;

	/**
	 * Entry 0 is a pseudo store labelled as the base price, and later entries are stores. It is a
	 * raw list, so each read casts to CstObjStore.
	 */
	private ArrayList stores;
	/**
	 * Indexed like stores; true marks an entry as a target. Index 0 becomes the ARG.price_basic
	 * flag rather than part of the ARG.stores list.
	 */
	private boolean[] storeSelection;

	@Override
	public void onClick(View v) {
		// A null view maps to id 0, which matches no case, so nothing happens.
		switch (v != null ? v.getId() : 0) {
		// Each header tap opens its panel and hides the other three. If its panel is already open,
		// the tap collapses all four, so at most one panel is visible at a time.
		case R.id.tv_relative:
			if (llRelative.getVisibility() == View.VISIBLE) {
				etRelative.clearFocus();
				llRelative.setVisibility(View.GONE);
				llAbsolute.setVisibility(View.GONE);
				llMarkup.setVisibility(View.GONE);
				llMargin.setVisibility(View.GONE);
			} else {
				llAbsolute.setVisibility(View.GONE);
				llRelative.setVisibility(View.VISIBLE);
				llMarkup.setVisibility(View.GONE);
				llMargin.setVisibility(View.GONE);
				etRelative.requestFocus();
			}
			break;
		case R.id.tv_absolute:
			if (llAbsolute.getVisibility() == View.VISIBLE) {
				etAbsolute.clearFocus();
				llRelative.setVisibility(View.GONE);
				llAbsolute.setVisibility(View.GONE);
				llMarkup.setVisibility(View.GONE);
				llMargin.setVisibility(View.GONE);
			} else {
				llAbsolute.setVisibility(View.VISIBLE);
				llRelative.setVisibility(View.GONE);
				llMarkup.setVisibility(View.GONE);
				llMargin.setVisibility(View.GONE);
				etAbsolute.requestFocus();
			}
			break;
		// A ToggleButton flips its own checked state before this listener runs. Passing its new
		// state, or the inverse for the partner button, makes each click swap the pair and keeps
		// exactly one of the two checked.
		case R.id.tgBtn_Plus:
			setPlusMinusMode((tgBtnPlus.isChecked()));
			break;
		case R.id.tgBtn_Minus:
			setPlusMinusMode(!(tgBtnMinus.isChecked()));
			break;
		case R.id.tgBtn_Money:
			setMoneyPercentMode((tgBtnMoney.isChecked()));
			break;
		case R.id.tgBtn_Percent:
			setMoneyPercentMode(!(tgBtnPercent.isChecked()));
			break;
		case R.id.tgBtn_markupMoney:
			setMarkupMoneyPercentMode((tgBtnMarkupMoney.isChecked()));
			break;
		case R.id.tgBtn_markupPercent:
			setMarkupMoneyPercentMode(!(tgBtnMarkupPercent.isChecked()));
			break;
		case R.id.btn_prices:
			showStorePicker();
			break;
		case R.id.tv_markup:
			if (llMarkup.getVisibility() == View.VISIBLE) {
				etMarkup.clearFocus();
				llAbsolute.setVisibility(View.GONE);
				llRelative.setVisibility(View.GONE);
				llMarkup.setVisibility(View.GONE);
				llMargin.setVisibility(View.GONE);
			} else {
				llAbsolute.setVisibility(View.GONE);
				llRelative.setVisibility(View.GONE);
				llMarkup.setVisibility(View.VISIBLE);
				llMargin.setVisibility(View.GONE);
				etMarkup.requestFocus();
			}
			break;
		case R.id.tv_margin:
			if (llMargin.getVisibility() == View.VISIBLE) {
				etMargin.clearFocus();
				llAbsolute.setVisibility(View.GONE);
				llRelative.setVisibility(View.GONE);
				llMarkup.setVisibility(View.GONE);
				llMargin.setVisibility(View.GONE);
			} else {
				llAbsolute.setVisibility(View.GONE);
				llRelative.setVisibility(View.GONE);
				llMarkup.setVisibility(View.GONE);
				llMargin.setVisibility(View.VISIBLE);
				etMargin.requestFocus();
			}
			break;
		case R.id.btn_applyAbsolute:
			applyAbsolutePrice();
			break;
		case R.id.btn_applyRelative:
			applyRelativePrice();
			break;
		case R.id.btn_applyMarkup:
			applyMarkupPrice();
			break;
		case R.id.btn_applyMargin:
			applyMarginPrice();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_edit_price);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

		// On recreation the saved state takes precedence over the launch extras. Both use the same
		// keys, which onSaveInstanceState writes.
		Bundle arg = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
		if (arg != null) {
			stores = (ArrayList) arg.getSerializable("ARG.stores");
			storeSelection = arg.getBooleanArray("ARG.data");
		}
		// A missing list, or one with a single entry, is rebuilt from the store map. A caller that
		// passes only one entry therefore gets the full list.
		if (stores == null || stores.isEmpty() || stores.size() == 1) {

			// entry 0 stands for the base price, the others are the stores
			stores = new ArrayList<>();
			stores.add(new CstObjStore(getString(R.string.lbl_base_price)));

			ArrayList<CstObjStore> store;
			store = new ArrayList<>(UtilsNetwork.getStoreMap().values());

			if (!store.isEmpty()) {
				Collections.sort(store, LibSort.storeNameAscending);

				for (CstObjStore s : store) stores.add(new CstObjStore(s));
			}
		}
		// A selection array of length 1 is also replaced. The new array selects only the base
		// price entry; for example, with three stores it is [true, false, false, false].
		if (storeSelection == null || storeSelection.length == 1) {
			storeSelection = new boolean[stores.size()];
			storeSelection[0] = true;
		}
		llAbsolute = findViewById(R.id.ll_absolute);
		llAbsolute.setVisibility(View.GONE);
		((TextView) findViewById(R.id.tv_absoluteInfo)).setCompoundDrawablesWithIntrinsicBounds(UtilsStatic.getVectorDrawable(this, R.drawable.choose_icon_info), null, null, null);

		llRelative = findViewById(R.id.ll_relative);
		llRelative.setVisibility(View.GONE);
		((TextView) findViewById(R.id.tv_relativeInfo)).setCompoundDrawablesWithIntrinsicBounds(UtilsStatic.getVectorDrawable(this, R.drawable.choose_icon_info), null, null, null);

		llMarkup = findViewById(R.id.ll_markup);
		llMarkup.setVisibility(View.GONE);
		((TextView) findViewById(R.id.tv_markupInfo)).setCompoundDrawablesWithIntrinsicBounds(UtilsStatic.getVectorDrawable(this, R.drawable.choose_icon_info), null, null, null);

		llMargin = findViewById(R.id.ll_margin);
		llMargin.setVisibility(View.GONE);
		((TextView) findViewById(R.id.tv_marginInfo)).setCompoundDrawablesWithIntrinsicBounds(UtilsStatic.getVectorDrawable(this, R.drawable.choose_icon_info), null, null, null);

		etAbsolute = (EditText) findViewById(R.id.et_absolute);
		etRelative = (EditText) findViewById(R.id.et_relative);
		etMarkup = (EditText) findViewById(R.id.et_markup);
		etMargin = (EditText) findViewById(R.id.et_margin);

		btnPrices = (Button) findViewById(R.id.btn_prices);
		// The label is built only after stores and storeSelection are settled, because
		// buildStoreSummary indexes both of them.
		btnPrices.setText(buildStoreSummary());
		btnPrices.setOnClickListener(this);

		spRound = (Spinner) findViewById(R.id.sp_round);
		spMarkupRound = (Spinner) findViewById(R.id.sp_markupRound);
		spMarginRound = (Spinner) findViewById(R.id.sp_marginRound);

		tgBtnPlus = (ToggleButton) findViewById(R.id.tgBtn_Plus);
		tgBtnPlus.setOnClickListener(this);
		tgBtnMinus = (ToggleButton) findViewById(R.id.tgBtn_Minus);
		tgBtnMinus.setOnClickListener(this);

		tgBtnMoney = (ToggleButton) findViewById(R.id.tgBtn_Money);
		tgBtnMoney.setOnClickListener(this);
		tgBtnPercent = (ToggleButton) findViewById(R.id.tgBtn_Percent);
		tgBtnPercent.setOnClickListener(this);

		tgBtnMarkupMoney = (ToggleButton) findViewById(R.id.tgBtn_markupMoney);
		tgBtnMarkupMoney.setOnClickListener(this);
		tgBtnMarkupPercent = (ToggleButton) findViewById(R.id.tgBtn_markupPercent);
		tgBtnMarkupPercent.setOnClickListener(this);

		// Every pair starts in its first mode, with plus, money and markup money checked.
		setPlusMinusMode(true);
		setMoneyPercentMode(true);
		setMarkupMoneyPercentMode(true);

		((TextView) findViewById(R.id.tv_currency)).setText(App.getSetting("currency"));
		((TextView) findViewById(R.id.tv_round)).setText(getString(R.string.lbl_round_to) + ":");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation finishes without calling setResult, so the caller gets the default
			// cancelled result and no extras.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys match the ones onCreate reads, so one code path restores from either source.
		outState.putSerializable("ARG.stores", stores);
		outState.putBooleanArray("ARG.data", storeSelection);

		super.onSaveInstanceState(outState);
	}

	private void setPlusMinusMode(boolean plus) {
		tgBtnPlus.setChecked(plus);
		tgBtnMinus.setChecked(!plus);
	}

	private void setMoneyPercentMode(boolean money) {
		tgBtnMoney.setChecked(money);
		tgBtnPercent.setChecked(!money);
	}

	private void setMarkupMoneyPercentMode(boolean money) {
		tgBtnMarkupMoney.setChecked(money);
		tgBtnMarkupPercent.setChecked(!money);
	}

	/**
	 * Sends the parsed value unchanged with result code 100. Unlike the other modes it adds no
	 * type or rounding extras. Empty text, or text that Double.parseDouble rejects, puts an error
	 * on the field and keeps the screen open.
	 */
	private void applyAbsolutePrice() {
		etAbsolute.setError(null);
		Resources rs = App.getAppResources();
		if (TextUtils.isEmpty(etAbsolute.getText().toString().trim())) {
			etAbsolute.setError(rs.getString(R.string.er_field_required));
			etAbsolute.requestFocus();
			return;
		}
		double money = 0;
		try {
			money = Double.parseDouble(etAbsolute.getText().toString().trim());
		} catch (NumberFormatException e) {
			etAbsolute.setError(App.getAppResources().getString(R.string.er_field_incorrect));
			etAbsolute.requestFocus();
			return;
		}

		ArrayList<CstObjStore> selectedStores = new ArrayList<>();
		// The loop starts at 1 because entry 0 is the base price, which is reported separately
		// through ARG.price_basic. For example, selection [true, false, true] gives price_basic
		// true and a list holding one store.
		for (int i = 1; i < storeSelection.length; i++)
			if (storeSelection[i]) selectedStores.add((CstObjStore) stores.get(i));

		Intent returnIntent = new Intent();

		returnIntent.putExtra("ARG.data", money);
		returnIntent.putExtra("ARG.price_basic", storeSelection[0]);
		returnIntent.putExtra("ARG.stores", selectedStores);

		setResult(100, returnIntent);
		finish();
	}

	/**
	 * Uses result code 101. The sign the user typed is replaced by the one the plus/minus toggles
	 * choose.
	 */
	private void applyRelativePrice() {
		etRelative.setError(null);
		Resources rs = App.getAppResources();
		String temp = etRelative.getText().toString().trim();
		if (TextUtils.isEmpty(temp)) {
			etRelative.setError(rs.getString(R.string.er_field_required));
			etRelative.requestFocus();
			return;
		}
		double money = 0;
		try {
			money = Double.parseDouble(temp);
		} catch (NumberFormatException e) {
			etRelative.setError(rs.getString(R.string.er_field_incorrect));
			etRelative.requestFocus();
			return;
		}

		// For example, typed -5 with plus checked sends 5, and typed 5 with minus checked sends
		// -5.
		if (tgBtnPlus.isChecked()) money = Math.abs(money);
		else if (tgBtnMinus.isChecked()) money = -Math.abs(money);

		ArrayList<CstObjStore> selectedStores = new ArrayList<>();
		for (int i = 1; i < storeSelection.length; i++)
			if (storeSelection[i]) selectedStores.add((CstObjStore) stores.get(i));

		Intent returnIntent = new Intent();

		returnIntent.putExtra("ARG.data", money);
		returnIntent.putExtra("ARG.price_basic", storeSelection[0]);
		returnIntent.putExtra("ARG.stores", selectedStores);
		// True when the change is a percentage, false when it is an amount of money.
		returnIntent.putExtra("ARG.type", tgBtnPercent.isChecked());

		// Maps the spinner position to a rounding step: position 0 sends 0, 1 sends 10, 2 sends 2,
		// 3 sends 1, 4 sends 0.2, 5 sends 0.1, 6 sends 0.02 and 7 sends 0.01. Any other position
		// adds no ARG.round extra.
		switch (spRound.getSelectedItemPosition()) {
		case 0:
			returnIntent.putExtra("ARG.round", 0d);
			break;
		case 1:
			returnIntent.putExtra("ARG.round", 10d);
			break;
		case 2:
			returnIntent.putExtra("ARG.round", 2d);
			break;
		case 3:
			returnIntent.putExtra("ARG.round", 1d);
			break;
		case 4:
			returnIntent.putExtra("ARG.round", 0.2);
			break;
		case 5:
			returnIntent.putExtra("ARG.round", 0.1);
			break;
		case 6:
			returnIntent.putExtra("ARG.round", 0.02);
			break;
		case 7:
			returnIntent.putExtra("ARG.round", 0.01);
			break;
		}
		setResult(101, returnIntent);
		finish();
	}

	/**
	 * Uses result code 102. It keeps the sign as typed and takes its percent flag and rounding
	 * step from the markup controls.
	 */
	private void applyMarkupPrice() {
		etMarkup.setError(null);
		Resources rs = App.getAppResources();
		String temp = etMarkup.getText().toString().trim();
		if (TextUtils.isEmpty(temp)) {
			etMarkup.setError(rs.getString(R.string.er_field_required));
			etMarkup.requestFocus();
			return;
		}
		double money = 0;
		try {
			money = Double.parseDouble(temp);
		} catch (NumberFormatException e) {
			etMarkup.setError(rs.getString(R.string.er_field_incorrect));
			etMarkup.requestFocus();
			return;
		}

		ArrayList<CstObjStore> selectedStores = new ArrayList<>();
		for (int i = 1; i < storeSelection.length; i++)
			if (storeSelection[i]) selectedStores.add((CstObjStore) stores.get(i));

		Intent returnIntent = new Intent();

		returnIntent.putExtra("ARG.data", money);
		returnIntent.putExtra("ARG.price_basic", storeSelection[0]);
		returnIntent.putExtra("ARG.stores", selectedStores);
		returnIntent.putExtra("ARG.type", tgBtnMarkupPercent.isChecked());

		// Uses the same position-to-step table as the relative panel, but reads the markup
		// spinner.
		switch (spMarkupRound.getSelectedItemPosition()) {
		case 0:
			returnIntent.putExtra("ARG.round", 0d);
			break;
		case 1:
			returnIntent.putExtra("ARG.round", 10d);
			break;
		case 2:
			returnIntent.putExtra("ARG.round", 2d);
			break;
		case 3:
			returnIntent.putExtra("ARG.round", 1d);
			break;
		case 4:
			returnIntent.putExtra("ARG.round", 0.2);
			break;
		case 5:
			returnIntent.putExtra("ARG.round", 0.1);
			break;
		case 6:
			returnIntent.putExtra("ARG.round", 0.02);
			break;
		case 7:
			returnIntent.putExtra("ARG.round", 0.01);
			break;
		}
		setResult(102, returnIntent);
		finish();
	}

	/**
	 * Uses result code 103. A margin is always sent as a percentage and must fall strictly between
	 * 0 and 100.
	 */
	private void applyMarginPrice() {
		etMargin.setError(null);
		Resources rs = App.getAppResources();
		String temp = etMargin.getText().toString().trim();
		if (TextUtils.isEmpty(temp)) {
			etMargin.setError(rs.getString(R.string.er_field_required));
			etMargin.requestFocus();
			return;
		}
		double money = 0;
		try {
			money = Double.parseDouble(temp);
		} catch (NumberFormatException e) {
			etMargin.setError(rs.getString(R.string.er_field_incorrect));
			etMargin.requestFocus();
			return;
		}
		// For example, 0 and -3 get the incorrect-value error, while 100 and 150 get the
		// exceeds-max error naming 100.
		if (money <= 0) {
			etMargin.setError(rs.getString(R.string.error_value_incorrect));
			etMargin.requestFocus();
			return;
		}
		else if (money >= 100) {
			etMargin.setError(rs.getString(R.string.error_fmt_value_exceeds_max, String.valueOf(100)));
			etMargin.requestFocus();
			return;
		}

		ArrayList<CstObjStore> selectedStores = new ArrayList<>();
		for (int i = 1; i < storeSelection.length; i++)
			if (storeSelection[i]) selectedStores.add((CstObjStore) stores.get(i));

		Intent returnIntent = new Intent();

		returnIntent.putExtra("ARG.data", money);
		returnIntent.putExtra("ARG.price_basic", storeSelection[0]);
		returnIntent.putExtra("ARG.stores", selectedStores);
		// Always true, since the margin panel has no money mode.
		returnIntent.putExtra("ARG.type", true);

		// Uses the same position-to-step table, read from the margin spinner.
		switch (spMarginRound.getSelectedItemPosition()) {
		case 0:
			returnIntent.putExtra("ARG.round", 0d);
			break;
		case 1:
			returnIntent.putExtra("ARG.round", 10d);
			break;
		case 2:
			returnIntent.putExtra("ARG.round", 2d);
			break;
		case 3:
			returnIntent.putExtra("ARG.round", 1d);
			break;
		case 4:
			returnIntent.putExtra("ARG.round", 0.2);
			break;
		case 5:
			returnIntent.putExtra("ARG.round", 0.1);
			break;
		case 6:
			returnIntent.putExtra("ARG.round", 0.02);
			break;
		case 7:
			returnIntent.putExtra("ARG.round", 0.01);
			break;
		}
		setResult(103, returnIntent);
		finish();
	}

	/**
	 * The dialog edits a copy of storeSelection, so Cancel leaves the current choice untouched and
	 * only OK writes it back.
	 */
	private void showStorePicker() {
		final int size = stores.size();
		final boolean[] selected = new boolean[size];
		final String[] names = new String[size];
		for (int i = 0; i < size; i++) {
			names[i] = ((CstObjStore) stores.get(i)).getName();
			selected[i] = this.storeSelection[i];
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_dlg_select);
		builder.setMultiChoiceItems(names, selected, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item, boolean isChecked) {
				// Only the local copy changes while the dialog is open.
				selected[item] = isChecked;
			}
		});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				boolean isSelected = false;
				for (int i = 0; i < size; i++) {
					isSelected |= selected[i];
					storeSelection[i] = selected[i];
				}
				// An empty choice falls back to the base price entry, so at least one target is
				// always selected after OK.
				if (!isSelected) {
					selected[0] = true;
					storeSelection[0] = true;
				}
				// Refreshes the button label so it shows the choice just confirmed.
				btnPrices.setText(buildStoreSummary());
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog storesListDialog = builder.create();
		storesListDialog.show();
	}

	/**
	 * Joins the names of the selected entries in list order with ", " and wraps them in underline
	 * markup. For example, the base price plus one store gives the base-price label, a comma, then
	 * the store name. The else pairs with the inner if, so unselected entries add nothing.
	 */
	public Spanned buildStoreSummary() {
		StringBuilder summary = new StringBuilder();

		for (int i = 0; i < stores.size(); i++) {
			if (storeSelection[i]) if (summary.length() == 0) summary.append(((CstObjStore) stores.get(i)).getName());
			else {
				summary.append(", ");
				summary.append(((CstObjStore) stores.get(i)).getName());
			}
		}
		return Html.fromHtml("<u>" + summary.toString() + "</u>");
	}

}
