/*
 * Lets the user set a separate price for one product in each store, plus the product's base sale
 * price. onCreate restores the product and store list from saved state or intent extras, wires the
 * sale price field and then calls applyPrice. applyPrice builds one price row per store through
 * refreshPriceInputs. Every edit is written straight into the product's store price map, and the
 * sale price field keeps each row's hint in step. Pressing up returns the map and the base price
 * to the caller.
 */
package com.mellelor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.lib.LibSort;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class ActProductPriceStores extends ActBase {

	/**
	 * Sale price field. Its watcher writes the parsed value into product and copies it into every
	 * store row's hint.
	 */
	private AppCompatEditText salePriceInput;

	/**
	 * EditTexts of the store rows currently shown, in store order. The sale price watcher walks
	 * this list, so it must exist before any text is set on salePriceInput.
	 */
	private @Nullable ArrayList priceInputs;

	private @Nullable CstObjProduct product;

	private @Nullable ArrayList stores;

	/**
	 * Rebuilds the store rows from scratch. The container and list are cleared first, so repeated
	 * calls never duplicate rows.
	 */
	private void refreshPriceInputs () {
		final ViewGroup container = (ViewGroup) findViewById(R.id.ll_contentPrice);
		container.removeAllViews();
		this.priceInputs.clear();

		double ds = this.product.getPrice();
		final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (Iterator localIterator = this.stores.iterator(); localIterator.hasNext();) {
			CstObjStore store = (CstObjStore) localIterator.next();
			double d = this.product.getStorePrice(store.getId());
			View view = inflater.inflate(R.layout.cst_list_item_product_price_stores, container, false);
			TextView nameTv = (TextView) view.findViewById(R.id.tv_name);
			nameTv.setText(store.getName());

			EditText priceInput = (EditText) view.findViewById(R.id.et_price);
			// Every row reuses the et_price id, so Android's view state restore would write one
			// row's text into all of them. The product's map is the only source of these values.
			priceInput.setSaveEnabled(false);
			// The store id rides on the view as a tag, so the shared watcher code knows which map
			// entry to change.
			priceInput.setTag(R.id.tag_id, store.getId());
			// An empty field means the store has no own price. The hint then shows the base price
			// the store falls back to; an explicit price shows with three decimals.
			priceInput.setText(this.product.getStorePricesMap().containsKey(store.getId()) ? UtilsConverter.formatDouble(d, 3, null) : "");
			priceInput.setHint(UtilsConverter.formatPrice(ds));
			priceInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged (CharSequence charSequence, int start, int count, int after) {}

				@Override
				public void onTextChanged (CharSequence charSequence, int start, int before, int count) {}

				@Override
				public void afterTextChanged (Editable editable) {
					final String value = String.valueOf(editable);
					// Clearing the field removes the store's entry rather than storing 0. Typing
					// "12.5" puts 12.5 under the store id; text that parseDouble cannot read is
					// stored as 0.0.
					if (TextUtils.isEmpty(value)) {
						ActProductPriceStores.this.product.getStorePricesMap()
							.remove(String.valueOf(priceInput.getTag(R.id.tag_id)));
					} else {
						ActProductPriceStores.this.product.getStorePricesMap()
							.put(String.valueOf(priceInput.getTag(R.id.tag_id)), UtilsStatic.parseDouble(value, 0.0D));
					}
				}
			});
			container.addView(view);
			this.priceInputs.add(priceInput);
		}
	}

	/**
	 * Writes the current product price into the sale field. That setText runs the sale watcher,
	 * which parses the text back into the product and updates hints. setPrice then sets the given
	 * value, and the rows are rebuilt with the new hint.
	 */
	private void applyPrice (double price) {
		if (this.salePriceInput != null) {
			this.salePriceInput.setText(UtilsConverter.formatMoney(this.product.getPrice(), 2));
		}
		this.product.setPrice(price);
		this.refreshPriceInputs();
	}

	private void setupToolbar () {
		final Toolbar toolbar;

		toolbar = this.findViewById(R.id.toolbar);

		toolbar.setTitle(R.string.title_product_price_stores);

		this.setSupportActionBar(toolbar);
		final ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_product_price_stores);
		this.setupToolbar();
		// Saved state is used first, so edits made before recreation win over the original intent
		// extras.
		Bundle bundle = savedInstanceState;
		if (savedInstanceState == null) {
			bundle = this.getIntent().getExtras();
		}
		if (bundle != null) {
			this.product = (CstObjProduct) bundle.getSerializable("ARG.product");
			this.stores = (ArrayList) bundle.getSerializable("ARG.stores");
		}
		if (this.product == null) {
			this.product = new CstObjProduct();
		}
		// The row watchers write into this map without a null check, so an empty map is put in
		// place beforehand.
		if (this.product.getStorePricesMap() == null) {
			this.product.setStorePrices(new HashMap<>());
		}
		if (this.stores == null) {
			// With no store list passed in, every known store is shown, sorted by name.
			this.stores = new ArrayList(UtilsNetwork.getStoreMap().values());
			Collections.sort(this.stores, LibSort.storeNameAscending);
		}
		this.salePriceInput = this.findViewById(R.id.et_sale_price);
		this.salePriceInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged (Editable editable) {
				ActProductPriceStores.this.product.setPrice(
					UtilsStatic.parseDouble(String.valueOf(editable), 0.0D)
				);
				final double price = ActProductPriceStores.this.product.getPrice();
				for (Iterator iterator = ActProductPriceStores.this.priceInputs.iterator(); iterator.hasNext();) {
					EditText input = (EditText) iterator.next();
					input.setHint(UtilsConverter.formatPrice(price));
				}
			}
		});

		// Created before applyPrice, because applyPrice's setText fires the sale watcher, which
		// iterates this list.
		this.priceInputs = new ArrayList();
		this.applyPrice(this.product.getPrice());
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item != null ? item.getItemId() : 0) {
			// Up is the only way out handled here. It always reports RESULT_OK, with the store
			// price map under "ARG.data" and the base price under "ARG.price".
			case android.R.id.home: {
				final Intent intent = new Intent();
				if (this.product != null) {
					intent.putExtra("ARG.data", this.product.getStorePricesMap());
					intent.putExtra("ARG.price", this.product.getPrice());
				}
				this.setResult(RESULT_OK, intent);
				this.finish();
				return true;
			}

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState (final Bundle outState) {
		// Product and stores are saved so onCreate can take them from savedInstanceState. The rows
		// themselves keep no state.
		if (this.product != null) {
			outState.putSerializable("ARG.product", this.product);
		}
		if (this.stores != null) {
			outState.putSerializable("ARG.stores", this.stores);
		}

		super.onSaveInstanceState(outState);
	}

}
