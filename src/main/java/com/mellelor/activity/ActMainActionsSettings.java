/*
 * Chooses the dashboard's quick actions (FrgMain's main-actions sheet). Every action FrgMain knows is
 * listed with a check box; the checked ones are kept in UtilsStatic.saveMainActions in the order they
 * were chosen when the screen is left. No extras; the result is RESULT_OK.
 */
package com.mellelor.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import app.posservice.app.R;

import com.mellelor.utils.UtilsStatic;

import java.util.ArrayList;

public class ActMainActionsSettings extends ActBase {

	private static final String[] ACTIONS = {"sale", "purchase", "return_sale", "return_purchase", "movement",
			"change", "capitalization", "recycling", "inventory", "inventory_bc", "service", "set", "group",
			"debit", "credit", "move", "client", "supplier", "store", "account", "register", "staff"};

	private ArrayList<String> actions;

	private void onCheck(String action, boolean checked) {
		actions.remove(action);
		if (checked) actions.add(action);
	}

	private void saveAndFinish() {
		UtilsStatic.saveMainActions(actions);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		saveAndFinish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			saveAndFinish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("ARG.list", actions);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main_actions_settings);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.screens_title_main_actions);

		actions = savedInstanceState != null ? savedInstanceState.getStringArrayList("ARG.list") : UtilsStatic.getMainActions();
		LinearLayout list = findViewById(R.id.ll_actions);
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		for (String action : ACTIONS) {
			CheckBox box = new CheckBox(this);
			box.setText(UtilsStatic.getActionName(action));
			box.setCompoundDrawablesWithIntrinsicBounds(0, 0, UtilsStatic.getActionIcon(action), 0);
			box.setCompoundDrawablePadding(padding);
			box.setPadding(padding, padding, padding, padding);
			box.setChecked(actions.contains(action));
			box.setOnCheckedChangeListener((b, checked) -> onCheck(action, checked));
			list.addView(box);
		}
	}
}
