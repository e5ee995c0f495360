/*
 * Shows one help text chosen by a string resource id passed in "ARG.id", and sets the toolbar
 * title from that same id. The id is saved on recreation so that the same text is shown again.
 */
package com.mellelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.posservice.app.R;

import com.mellelor.interfaces.IntrActionFromDlg;

public class ActHelp extends ActBase implements IntrActionFromDlg {
	private TextView helpText;
	/**
	 * Holds both the string resource that is displayed and the key used to pick the title. The
	 * value 0 means no id was supplied.
	 */
	private int helpId = 0;

	/**
	 * Sets a default title first, then replaces it with one picked from helpId. Help ids that
	 * share a report family share a title, and any unknown id gets an em dash.
	 */
	private void setupToolbar(Toolbar toolbar) {
		if (toolbar != null) {
			toolbar.setTitle(R.string.title_report_detail);
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				switch (helpId) {
					case R.string.help_report_day:
					case R.string.help_report_week:
					case R.string.help_report_mounth:
						actionBar.setTitle(R.string.title_report_total);
						break;
					case R.string.help_report_detail_category:
					case R.string.help_report_detail_product:
					case R.string.help_report_detail_set:
						actionBar.setTitle(R.string.title_report_detail);
						break;
					case R.string.help_report_client:
					case R.string.help_report_supplier:
						actionBar.setTitle(R.string.title_report_cntr);
						break;
					case R.string.lbl_info_get_pricelist:
						actionBar.setTitle(R.string.title_activity_pricelist);
						break;
					case R.string.help_report_staff:
						actionBar.setTitle(R.string.title_report_staff);
						break;
					case R.string.help_report_finanse:
						actionBar.setTitle(R.string.title_report_finance);
						break;
					case R.string.help_report_movement:
						actionBar.setTitle(R.string.title_report_movement);
						break;
					default:
						actionBar.setTitle(R.string.smb_em_dash);
						break;
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		setContentView(R.layout.act_help);

		Intent intent = getIntent();
		Bundle bundle = null;
		// A fresh start reads the launch extras, while a recreation reads the saved bundle, which
		// onSaveInstanceState filled with the same key.
		if (savedInstance == null) {
			if (intent != null)
				bundle = intent.getExtras();
		} else {
			bundle = savedInstance;
		}
		if (bundle != null)
			helpId = bundle.getInt("ARG.id");
		// Without an id there is no text to show, so the screen is closed.
		if (helpId == 0) {
			finish();
			return;
		}

		setupToolbar(findViewById(R.id.toolbar));

		helpText = findViewById(R.id.tv_help);
		if (helpText != null)
			helpText.setText(helpId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item != null ? item.getItemId() : 0;

		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the int boxed through putSerializable, and getInt in onCreate reads it back under
		// the same key.
		savedInstanceState.putSerializable("ARG.id", helpId);
		super.onSaveInstanceState(savedInstanceState);
	}
}
