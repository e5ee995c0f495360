/*
 * Lets the user edit a product's stock per store, its purchase price and its supplier, and hands
 * them back to the caller when the up button is pressed. onCreate takes the product, supplier and
 * store list from the saved state or the intent extras. It fills any gaps with a new product, the
 * current supplier, or all known stores sorted by name, then builds one quantity row per store.
 * Typing in a row writes straight into the product's stock map, keyed by store id. Leaving with
 * non-zero stock and a positive price requires a chosen supplier; otherwise a dialog offers the
 * supplier picker (request 104).
 */
package com.mellelor.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjCntr;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.lib.LibQtyInputFilter;
import com.mellelor.lib.LibSort;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ActProductStock extends ActBase {

	private ArrayList<CstObjStore> stores;
	private CstObjProduct          product;
	private CstObjCntr             supplier;
	private Button                 selectSupplierButton;
	private AppCompatEditText      purchasePriceEdit;

	/**
	 * Returns true as soon as any store has a non-null, non-zero quantity. {s1=0.0, s2=5.0} gives
	 * true, while an empty or null map gives false.
	 */
	private boolean hasStockQuantities() {
		HashMap<String, Double> stockMap = product.getStock();
		if (stockMap == null || stockMap.isEmpty()) {
			return false;
		}
		for (Double qty : stockMap.values()) {
			if (qty != null && qty != 0.0) {
				return true;
			}
		}
		return false;
	}

	private void onSelectSupplierClick(View v) {
		openSupplierSelect();
	}

	private void onSelectSupplierConfirmed(DialogInterface dialog, int which) {
		openSupplierSelect();
	}

	/**
	 * Shared by the supplier button and the positive button of the missing-supplier dialog. The
	 * choice arrives in onActivityResult.
	 */
	private void openSupplierSelect() {
		Intent selectSupplier = new Intent(this, ActSelect.class);
		selectSupplier.putExtra("ARG.mask", 1);
		startActivityForResult(selectSupplier, 104);
	}

	private void updateSupplierLabel() {
		if (selectSupplierButton == null) return;
		// A supplier of kind NONE shows the generic select label instead of a name.
		if (supplier.getCntrType().getKind() == Enums.Cntrs.NONE) {
			selectSupplierButton.setText(R.string.lbl_select);
		} else {
			selectSupplierButton.setText(supplier.getName());
		}
	}

	/**
	 * Rebuilds the rows from scratch, one per store in list order.
	 */
	private void buildStockRows() {
		ViewGroup rowContainer = (ViewGroup) findViewById(R.id.ll_contentStock);
		rowContainer.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (CstObjParrent storeParrent : stores) {
			CstObjStore stockEntity = (CstObjStore) storeParrent;
			View        listItem    = inflater.inflate(R.layout.cst_list_item_product_stock, rowContainer, false);

			TextView storeName = listItem.findViewById(R.id.tv_name);
			storeName.setText(stockEntity.getName());

			EditText stockEditText = listItem.findViewById(R.id.et_stock);
			// Every row reuses the et_stock id, so the framework's own text restore is turned off.
			// Values are refilled from the product's stock map, which is saved together with the
			// product.
			stockEditText.setSaveEnabled(false);
			// The store id is stored on the field as a tag, so the watcher knows which map entry
			// to write.
			stockEditText.setTag(R.id.tag_id, stockEntity.getId());
			stockEditText.setText(UtilsConverter.formatFixedBoxed(Double.valueOf(product.getStockFor(stockEntity.getId())), 3));
			stockEditText.setFilters(new InputFilter[]{new LibQtyInputFilter()});
			stockEditText.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable editable) {
					String tagId = String.valueOf(stockEditText.getTag(R.id.tag_id));
					// Passes 0.0 as the fallback value, so cleared text is stored as a zero
					// quantity.
					product.getStock().put(tagId, UtilsStatic.parseDouble(String.valueOf(editable), 0.0));
				}
			});
			stockEditText.clearFocus();

			rowContainer.addView(listItem);
		}
	}

	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.title_product_stock);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent I) {
		super.onActivityResult(requestCode, resultCode, I);
		switch (requestCode) {
			case 104:
				if (resultCode == RESULT_OK) {
					if (I != null) {
						// A missing selection becomes an empty CstObjCntr. With no intent data the
						// old supplier stays, but the label is refreshed either way.
						supplier = (CstObjCntr) I.getSerializableExtra("ARG.select");
						if (supplier == null) {
							supplier = new CstObjCntr();
						}
					}
					updateSupplierLabel();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_product_stock);
		setupToolbar();
		if (savedInstanceState == null) {
			savedInstanceState = this.getIntent().getExtras();
		}
		if (savedInstanceState != null) {
			product = (CstObjProduct) savedInstanceState.getSerializable("ARG.product");
			supplier = (CstObjCntr) savedInstanceState.getSerializable("ARG.supllier");
			stores = (ArrayList) savedInstanceState.getSerializable("ARG.stores");
		}
		if (product == null) {
			product = new CstObjProduct();
		}
		if (product.getStock() == null) {
			product.setStock(new HashMap<>());
		}
		// Without a passed or restored supplier, the current one from UtilsNetwork is used.
		if (supplier == null) {
			supplier = UtilsNetwork.getCurrentSupplier();
			if (supplier == null) {
				supplier = new CstObjCntr();
			}
		}
		if (stores == null) {
			stores = new ArrayList<>(UtilsNetwork.getStoreMap().values());
			Collections.sort(stores, LibSort.storeNameAscending);
		}

		TextView userInfoTextView = this.findViewById(R.id.tv_stockInfo);
		if (userInfoTextView != null) {
			Drawable vectorDrawable = UtilsStatic.getVectorDrawable(App.getContext(), R.drawable.choose_icon_info);
			userInfoTextView.setCompoundDrawablesWithIntrinsicBounds(vectorDrawable, null, null, null);
		}

		purchasePriceEdit = findViewById(R.id.exp_et_pprice);
		Double purchasePrice = product.getPurchase();
		// A missing or negative price is normalised to -1, meaning no price, and shown as an empty
		// field.
		if (purchasePrice == null || purchasePrice < 0) {
			purchasePrice = -1.0d;
			product.setPurchasePrice(purchasePrice);
		}
		purchasePriceEdit.setText(purchasePrice >= 0 ? String.valueOf(purchasePrice) : "");

		// The price field is hidden unless this menu path is allowed.
		if (!UtilsStatic.isMenuAllowed("catalog=>fields=>purchase")) {
			purchasePriceEdit.setVisibility(View.GONE);
		}

		selectSupplierButton = findViewById(R.id.btn_selectSupplier);
		selectSupplierButton.setOnClickListener(this::onSelectSupplierClick);
		updateSupplierLabel();

		buildStockRows();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// An empty field falls back to the product's stored price, which is -1 when none was
			// set.
			double newPurchasePrice = UtilsStatic.parseDouble(purchasePriceEdit.getText().toString().trim(), product.getPurchase());
			// A supplier is demanded only when stock is recorded and the price is above zero. A
			// supplier with an empty id or of kind NONE counts as missing, and the screen stays
			// open.
			if (hasStockQuantities() && newPurchasePrice > 0) {
				CstObjParrent supplierObj = supplier;
				if (supplierObj == null || TextUtils.isEmpty(supplierObj.getId()) || supplier.getCntrType().getKind() == Enums.Cntrs.NONE) {
					AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
					errorBuilder.setTitle(R.string.er_title);
					errorBuilder.setMessage(R.string.lbl_select_supplier);
					errorBuilder.setPositiveButton(R.string.lbl_select, this::onSelectSupplierConfirmed);
					errorBuilder.setNegativeButton(R.string.lbl_cancel, null);
					errorBuilder.show();
					return true;
				}
			}
			Intent result = new Intent();
			result.putExtra("ARG.price", newPurchasePrice);
			if (product != null) {
				// Returns the same map the stock rows wrote into.
				result.putExtra("ARG.data", product.getStock());
			}
			if (supplier != null) {
				// The key is spelled exactly as in onCreate and onSaveInstanceState, and readers
				// must use it as written.
				result.putExtra("ARG.supllier", supplier);
			}
			setResult(RESULT_OK, result);
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		if (product != null) {
			// The typed price is copied into the product before saving, so the recreated screen,
			// which fills the field from the product, shows what was typed.
			product.setPurchasePrice(UtilsStatic.parseDouble(purchasePriceEdit.getText().toString().trim(), product.getPurchase()));
			bundle.putSerializable("ARG.product", product);
		}
		if (supplier != null) {
			bundle.putSerializable("ARG.supllier", supplier);
		}
		if (stores != null) {
			bundle.putSerializable("ARG.stores", stores);
		}
		super.onSaveInstanceState(bundle);
	}
}
