/*
 * Edits one product modification: its code, barcode, SKU and stock in each store. The product and
 * store list arrive in the intent or saved state, and without a product the screen closes at once.
 * Stock rows write into the product as the user types. The three text fields are copied in only by
 * saveFields, which runs on back and on up before the product is returned with RESULT_OK. The
 * barcode can be generated from the code, or scanned after a camera permission check. The scanner
 * is started per device services, and its result is read back from shared preferences in onResume.
 * Delete asks for confirmation through a dialog and returns the product with result code 1.
 */
package com.mellelor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.DrawableClickListener;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstobjv4.V4ProductModify;
import com.mellelor.dialogs.CSQuestionDialog;
import com.mellelor.lib.LibErrors;
import com.mellelor.lib.LibQtyInputFilter;
import com.mellelor.lib.LibSort;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsPermissionChecker;
import com.mellelor.utils.UtilsStatic;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ActProductPropertyDetail extends ActBase {

	private Toolbar toolbar;

	private V4ProductModify product;

	private @Nullable ArrayList stores;

	private AppCompatEditText codeInput;

	private AppCompatEditText barcodeInput;

	private AppCompatEditText skuInput;

	/**
	 * Replaces the barcode text with one derived from the current code.
	 */
	private void fillBarcodeField (View view) {
		this.barcodeInput.setText(this.generateBarcode());
	}

	/**
	 * The request code comes from the permission callback. On devices where isGmsLibrary is true,
	 * Play services must be available or only a snackbar is shown; otherwise the HMS scanner
	 * activity is started. Both get "scan_bc" as ARG.data, the same key onResume later reads from
	 * preferences.
	 */
	private void startBarcodeScan (int requestCode) {
		if (UtilsStatic.isGmsLibrary()) {
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getApplicationContext())
				!= ConnectionResult.SUCCESS) {
				LibErrors.showSnackbarForResource(R.string.toast_not_found_google_services, this.barcodeInput);
				return;
			}
			final Intent intent = new Intent(this.asActBase(), ActBarcode.class);
			intent.putExtra("ARG.data", "scan_bc");
			ActivityCompat.startActivityForResult(this.asActBase(), intent, requestCode, null);
		} else {
			final Intent intent = new Intent(this.asActBase(), ActHmsBCIntoPref.class);
			intent.putExtra("ARG.data", "scan_bc");
			ActivityCompat.startActivityForResult(this.asActBase(), intent, requestCode, null);
		}
	}

	private static void onCameraPermissionDenied () {
	}

	/**
	 * Copies the trimmed code, barcode and SKU into the product, then calls applyChanges. Stock
	 * needs no copying here because the row watchers already write it. Each field is skipped if
	 * the layout has no such view.
	 */
	private void saveFields () {
		if (this.codeInput != null) {
			this.product.setCode(this.codeInput.getText().toString().trim());
		}
		if (this.barcodeInput != null) {
			this.product.setBarcode(this.barcodeInput.getText().toString().trim());
		}
		if (this.skuInput != null) {
			this.product.setSku(this.skuInput.getText().toString().trim());
		}
		this.product.applyChanges();
	}

	/**
	 * One row per store, showing the store's current stock with up to three decimals.
	 * LibQtyInputFilter limits what can be typed.
	 */
	private void fillStockInputs () {
		final ViewGroup container = (ViewGroup) findViewById(R.id.ll_contentStock);
		container.removeAllViews();
		final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (Iterator iterator = this.stores.iterator(); iterator.hasNext(); ) {
			final CstObjStore store = (CstObjStore) iterator.next();
			final View view = inflater.inflate(R.layout.cst_list_item_product_stock, container, false);
			final TextView nameTv = (TextView) view.findViewById(R.id.tv_name);
			nameTv.setText(store.getName());
			final EditText stockInput = (EditText) view.findViewById(R.id.et_stock);
			// Every row reuses the et_stock id, so view state restore is switched off. Otherwise
			// one row's value could land in every row after recreation.
			stockInput.setSaveEnabled(false);
			stockInput.setTag(R.id.tag_id, store.getId());
			stockInput.setText(UtilsConverter.formatQuantity(this.product.getStock(store.getId()).doubleValue(), 3));
			stockInput.setFilters(new InputFilter[]{new LibQtyInputFilter()});
			stockInput.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged (CharSequence charSequence, int start, int count, int after) {

				}

				public void onTextChanged (CharSequence charSequence, int start, int before,
															  int count) {

				}

				// Each edit writes the parsed quantity under the store id taken from the tag. Text
				// that parseBigDecimal cannot read falls back to the 0.0 default given here.
				public void afterTextChanged (Editable editable) {
					product.setStock(String.valueOf(stockInput.getTag(R.id.tag_id)),
						UtilsStatic.parseBigDecimal(String.valueOf(editable), new BigDecimal("0.0")));
				}
			});
			stockInput.clearFocus();
			container.addView(view);
		}
	}

	/**
	 * Without camera hardware only a snackbar is shown. Otherwise the CAMERA permission is checked
	 * under request code 114, and startBarcodeScan runs once it is granted.
	 */
	private void requestCameraScan () {
		if (UtilsStatic.hasCamera()) {
			this.permissionChecker = UtilsPermissionChecker.createFor(this.asActBase());
			permissionChecker.setPermissionCallback(requestCode -> this.startBarcodeScan(requestCode));
			permissionChecker.setPermissionCancel(() -> onCameraPermissionDenied());
			permissionChecker.checkAndRequestPermissions(114, new String[]{"android.permission.CAMERA"});
		} else {
			LibErrors.showSnackbarForResource(R.string.toast_not_found_camera_hardware_scan, this.barcodeInput);
		}
	}

	/**
	 * Prefers the code as currently typed over the product's stored code. This lets a barcode be
	 * generated from an edit that saveFields has not yet copied.
	 */
	public String generateBarcode () {
		final String code = this.codeInput != null
			? this.codeInput.getText().toString().trim() : this.product.getCode();
		return UtilsStatic.generateBarcode(code);
	}

	@Override
	public void onDialogResult (final int dialogId, final int resultCode, Bundle arguments) {
		if (arguments == null) {
			arguments = new Bundle();
		}

		// Only a confirmed delete dialog acts. Result code 1 differs from both RESULT_OK (-1) and
		// RESULT_CANCELED (0), so the caller can tell a deletion from a normal return.
		if (dialogId == R.id.dlg_breake_alert && resultCode == Activity.RESULT_OK) {
			Intent intent = new Intent();
			intent.putExtra("ARG.product", this.product);
			this.setResult(1, intent);
			this.finish();
		}
	}

	@Override
	public void onDialogAction (final int id, Bundle args) {
		if (args == null) {
			args = new Bundle();
		}
		// The dialog id goes into the arguments so the dialog can report back to onDialogResult
		// with it.
		args.putInt("dialog_id", id);

		final String tag = String.valueOf(id);
		DialogFragment dialog = null;

		switch (id) {
			case R.id.dlg_breake_alert:
				dialog = CSQuestionDialog.newDoubleButtonInstance(args);
				break;

			// Any id without a case here is treated as a programming error and throws.
			default:
				throw new RuntimeException(
					"Был вызван метод openDialog, но id диалога (" + id + ") не был обработан в switch."
				);

		}

		final FragmentManager fragmentManager = this.getSupportFragmentManager();
		// The id doubles as the fragment tag, so a second tap while the dialog is open does not
		// stack another copy.
		if (fragmentManager.findFragmentByTag(tag) == null) {
			dialog.show(fragmentManager, tag);
		}
	}

	@Override
	public void onBackPressed () {
		this.saveFields();
		final Intent intent = new Intent();
		intent.putExtra("ARG.product", this.product);
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.act_property_detail);
		Bundle bundle = savedInstanceState;
		if (savedInstanceState == null) {
			bundle = this.getIntent().getExtras();
		}
		if (bundle != null) {
			this.product = (V4ProductModify) bundle.getSerializable("ARG.product");
			this.stores = (ArrayList) bundle.getSerializable("ARG.stores");
		}
		// The screen has nothing to edit without a product, so it closes before any view is set
		// up.
		if (this.product == null) {
			this.finish();
			return;
		}
		if (this.stores == null) {
			this.stores = new ArrayList(UtilsNetwork.getStoreMap().values());
			Collections.sort(this.stores, LibSort.storeNameAscending);
		}
		this.toolbar = this.findViewById(R.id.toolbar);
		if (this.toolbar != null) {
			this.toolbar.setTitle(this.product.getName());
			this.setSupportActionBar(this.toolbar);
			if (this.getSupportActionBar() != null) {
				this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}

		}

		this.codeInput = this.findViewById(R.id.exp_et_code);
		if (this.codeInput != null) {
			this.codeInput.setText(this.product.getCode());
		}
		this.barcodeInput = this.findViewById(R.id.exp_et_bc);
		if (this.barcodeInput != null) {
			final Drawable scanIcon = DrawableCompat.wrap(
				UtilsStatic.getVectorDrawable(this, R.drawable.ab_barcode_dark)
			);
			this.barcodeInput.setCompoundDrawablesWithIntrinsicBounds(null, null, scanIcon, null);
			this.barcodeInput.setCompoundDrawablePadding(12);
			// Only a touch on the right-hand scan icon starts a scan. Touches elsewhere in the
			// field act as normal editing.
			this.barcodeInput.setOnTouchListener(new DrawableClickListener.RightDrawableClickListener(this.barcodeInput) {
				@Override
				public boolean onDrawableClick () {
					ActProductPropertyDetail.this.requestCameraScan();
					return true;
				}
			});
			this.barcodeInput.setText(this.product.getBarcode());
			this.barcodeInput.requestFocus();
		}
		final Button generateBarcodeBtn = (Button) this.findViewById(R.id.exp_btn_generate_bc);
		if (generateBarcodeBtn != null) {
			generateBarcodeBtn.setOnClickListener(view -> {
				this.fillBarcodeField(view);
			});
		}
		this.skuInput = this.findViewById(R.id.exp_et_sku);
		if (this.skuInput != null) {
			this.skuInput.setText(this.product.getSku());
		}
		this.fillStockInputs();
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		this.getMenuInflater().inflate(R.menu.act_delete, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item != null ? item.getItemId() : 0) {
			case R.id.ac_delete:
				final Bundle args = new Bundle();
				args.putString("ARG.title", this.getString(R.string.title_dlg_warning));
				args.putString("ARG.message", this.getString(R.string.msg_del_accept));
				this.onDialogAction(R.id.dlg_breake_alert, args);
				return true;

			case android.R.id.home:
				this.saveFields();
				final Intent intent = new Intent();
				intent.putExtra("ARG.product", this.product);
				this.setResult(Activity.RESULT_OK, intent);
				this.finish();
				return true;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Picks up a scanned barcode left in preferences under "scan_bc" and then empties that key, so
	 * the same scan is not applied again on the next resume. Focus is cleared and requested again
	 * so the field is focused after the update.
	 */
	@Override
	public void onResume () {
		super.onResume();
		final SharedPreferences pref = App.getPrefs();
		if (pref != null) {
			final String barcode = pref.getString("scan_bc", "");
			if (!barcode.isEmpty()) {
				if (this.barcodeInput != null) {
					this.barcodeInput.setText(barcode);
					this.barcodeInput.clearFocus();
					this.barcodeInput.requestFocus();
				}
				pref.edit().putString("scan_bc", "").apply();
			}
		}
	}

	@Override
	public void onSaveInstanceState (final Bundle outState) {
		// The product is saved without a null check. onCreate finishes early when there is none,
		// so it is set whenever the screen has been built.
		outState.putSerializable("ARG.product", this.product);
		if (this.stores != null) {
			outState.putSerializable("ARG.stores", this.stores);
		}
		super.onSaveInstanceState(outState);
	}

}
