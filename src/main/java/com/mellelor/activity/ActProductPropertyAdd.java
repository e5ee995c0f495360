/*
 * Collects the values of a new product modification, one per property name passed in
 * "ARG.property". Each name is mapped by position onto one of three fixed inputs. That input gets
 * the name as its hint and is made visible, and inputs with no name stay hidden. On OK every
 * visible input must be filled in. A V4ProductModify is then built with one property per name and
 * a name composed from those properties, and it is returned under "ARG.product". The activity is
 * itself the TextWatcher of all three inputs, so any typing clears the error marks.
 */
package com.mellelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import app.posservice.app.R;

import com.mellelor.cstobjv4.V4ProductModify;

import java.util.ArrayList;
import java.util.Iterator;

public class ActProductPropertyAdd extends ActBase implements TextWatcher {

	private Toolbar toolbar;

	/**
	 * Property names in display order. Index i goes with input i of propertyInputs.
	 */
	private @Nullable ArrayList propertyNames;

	/**
	 * The three property inputs, in the same order as their ids in the layout.
	 */
	ArrayList propertyInputs = new ArrayList();

	/**
	 * Clears all errors, then marks only the first visible empty input and stops. So at most one
	 * error shows at a time, and hidden inputs never block saving.
	 */
	private boolean validateInputs () {
		for (Iterator iterator = this.propertyInputs.iterator(); iterator.hasNext(); ) {
			EditText input = (EditText) iterator.next();
			input.setError(null);
		}
		for (Iterator iterator = this.propertyInputs.iterator(); iterator.hasNext(); ) {
			EditText input = (EditText) iterator.next();
			if (input.getVisibility() == View.VISIBLE && input.getText().toString().isEmpty()) {
				input.setError(this.getString(R.string.er_field_required));
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.act_property_add);

		this.toolbar = this.findViewById(R.id.toolbar);
		if (this.toolbar != null) {
			this.setSupportActionBar(this.toolbar);
			if (this.getSupportActionBar() != null) {
				this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

		Bundle bundle = savedInstanceState;
		if (savedInstanceState == null) {
			bundle = this.getIntent().getExtras();
		}
		if (bundle != null) {
			this.propertyNames = (ArrayList) bundle.getSerializable("ARG.property");
		}
		if (this.propertyNames == null) {
			this.propertyNames = new ArrayList();
		}

		// Order matters here. The first property name gets et_property1, the second et_property2,
		// and so on.
		this.propertyInputs.add(this.findViewById(R.id.et_property1));
		this.propertyInputs.add(this.findViewById(R.id.et_property2));
		this.propertyInputs.add(this.findViewById(R.id.et_property3));
		for (Iterator iterator = this.propertyInputs.iterator(); iterator.hasNext(); ) {
			AppCompatEditText editText = (AppCompatEditText) iterator.next();
			// All inputs start hidden. The loop below shows only as many as there are names, so
			// two names leave et_property3 gone.
			editText.setVisibility(View.GONE);
			editText.addTextChangedListener(this);
		}
		int i = 0;
		for (Iterator iterator = this.propertyNames.iterator(); iterator.hasNext(); ) {
			String name = (String) iterator.next();
			((AppCompatEditText) this.propertyInputs.get(i)).setHint(name);
			((AppCompatEditText) this.propertyInputs.get(i)).setVisibility(View.VISIBLE);
			i = i + 1;
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		this.getMenuInflater().inflate(R.menu.act_add_new, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		int i;

		switch (item != null ? item.getItemId() : 0) {
			case R.id.ac_ok:
				if (this.validateInputs()) {
					final V4ProductModify product = (V4ProductModify) V4ProductModify.Companion.builder().build();
					// Values are trimmed before storing, so "  red " becomes "red". The property
					// names are used as given.
					for (i = 0; i < this.propertyNames.size(); i = i + 1) {
						product.setProperty(
							(String) this.propertyNames.get(i),
							((AppCompatEditText) this.propertyInputs.get(i)).getText().toString().trim()
						);
					}
					product.setName(product.composeName());
					final Intent intent = new Intent();
					intent.putExtra("ARG.product", product);
					this.setResult(RESULT_OK, intent);
					this.finish();
				}
				// Returns true even when validation fails, so the menu press is consumed and the
				// activity stays open with the error shown.
				return true;

			case android.R.id.home:
				// Up discards the input and reports RESULT_CANCELED with no data.
				this.setResult(RESULT_CANCELED);
				this.finish();
				return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState (final Bundle outState) {
		// Only the names are saved. Restoring the typed text is left to the EditTexts' own state
		// saving.
		outState.putSerializable("ARG.property", this.propertyNames);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void beforeTextChanged (CharSequence charSequence, int start, int count, int after) {}

	@Override
	public void onTextChanged (CharSequence charSequence, int start, int before, int count) {
		// Clears errors on all three inputs, not just the one being edited, because validateInputs
		// marks only one at a time.
		final Iterator iterator = this.propertyInputs.iterator();
		while (iterator.hasNext()) {
			final EditText editText = (EditText) iterator.next();
			editText.setError(null);
		}
	}

	@Override
	public void afterTextChanged (Editable editable) {}

}
