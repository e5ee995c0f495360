/*
 * The about screen: app name and version, links to the privacy policy and the terms of use
 * (opened in ActWebView). No extras, no result.
 */
package com.mellelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.posservice.app.R;

import com.mellelor.App;

public class ActAbout extends ActBase {

	private void openLink(int titleRes, int urlRes) {
		startActivity(new Intent(this, ActWebView.class)
				.putExtra("com.mellelor.ActWebView.KEY_URL", getString(urlRes))
				.putExtra("com.mellelor.ActWebView.KEY_TITLE", getString(titleRes)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.screens_title_about);
		((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.screens_version, App.getVersionName()));
		findViewById(R.id.tv_privacy).setOnClickListener(v -> openLink(R.string.screens_privacy_policy, R.string.screens_url_privacy));
		findViewById(R.id.tv_terms).setOnClickListener(v -> openLink(R.string.screens_terms_of_use, R.string.screens_url_terms));
	}
}
