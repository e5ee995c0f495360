/*
 * Creates a store (warehouse / shop): name, address, description, saved through SaveStoreJob.
 * No extras. The result is RESULT_OK with the new store in ARG.data.
 */
package com.mellelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjStore;
import com.mellelor.jobs.SaveStoreJob;

public class ActStore extends ActBase {

	private EditText nameEdit;
	private EditText addressEdit;
	private EditText descriptionEdit;

	/**
	 * Reads all three fields trimmed, so a name of only spaces counts as empty; an empty name
	 * stops here with the error on the field and focus on it, and then nothing is saved and the
	 * screen stays open.
	 */
	private void save() {
		String name = nameEdit.getText().toString().trim();
		if (name.isEmpty()) {
			nameEdit.setError(getString(R.string.screens_error_name));
			nameEdit.requestFocus();
			return;
		}
		CstObjStore store = new CstObjStore(name);
		store.setAddress(addressEdit.getText().toString().trim());
		store.setDescription(descriptionEdit.getText().toString().trim());
		// The same object is handed to SaveStoreJob and put in the result under ARG.data.
		new SaveStoreJob(this, store).save();
		hideKeyboard();
		setResult(RESULT_OK, new Intent().putExtra("ARG.data", store));
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu.FIRST is the id that onOptionsItemSelected matches to run save.
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.screens_save)
				.setIcon(android.R.drawable.ic_menu_save)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case Menu.FIRST:
				save();
				return true;
			// The up arrow enabled in onCreate closes without calling setResult, so the caller
			// gets RESULT_CANCELED.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_store);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.screens_title_store);
		// The three fields must be bound here, because save reads them when the menu item is
		// tapped.
		nameEdit = findViewById(R.id.et_name);
		addressEdit = findViewById(R.id.et_address);
		descriptionEdit = findViewById(R.id.et_description);
	}
}
