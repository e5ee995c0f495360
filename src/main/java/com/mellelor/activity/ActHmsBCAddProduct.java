/*
 * Scanner activity that turns a scanned barcode into a returned product, a saved raw code, or a
 * dialog for creating a new product. The product list is taken from saved state or intent extras,
 * then from the shared network cache, and is fetched over HTTP only if still empty. The intent
 * action picks the flow: ACTION_SEARCH_AND_CREATE checks for weighted PLU codes and existing
 * products and then finishes with a result, while any other action opens the create dialog
 * directly. The dialog reports back through onDialogResult, which rejects duplicate barcodes,
 * appends and saves new products, and then resumes scanning.
 */
package com.mellelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.dialogs.CreateProductByBarcodeDialog;
import com.mellelor.interfaces.IntrActionFromDlg;
import com.mellelor.jobs.SaveProductJob;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;
import com.google.android.material.snackbar.Snackbar;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.ml.scan.HmsScan;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActHmsBCAddProduct extends ActHmsBC implements IntrActionFromDlg {
	public static final String TAG = ActHmsBCAddProduct.class.getSimpleName();

	/**
	 * Group given to every product created here; it is "0" from the constructor or when the bundle
	 * lacks ARG.id_group.
	 */
	private String groupId;
	private String action;

	/**
	 * List searched for barcode matches; when loaded over HTTP it fills later in the callback, so
	 * a scan made before the reply arrives finds no match.
	 */
	private ArrayList<CstObjProduct> products = new ArrayList<>();

	public ActHmsBCAddProduct() {
		this.groupId = "0";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over intent extras, so a recreated activity keeps products added after
		// launch instead of the original extras.
		Bundle bundle = null;
		if (savedInstanceState != null)
			bundle = savedInstanceState;
		else
			bundle = getIntent().getExtras();
		if (bundle != null) {
			products = (ArrayList<CstObjProduct>) bundle.getSerializable("ARG.products");
			groupId = bundle.getString("ARG.id_group", "0");
		}
		if (products == null || products.isEmpty()) {
			// If copying the shared map's values throws ConcurrentModificationException, the
			// exception is dropped and products keeps its earlier null or empty value, so the HTTP
			// fetch below runs.
			try {
				products = new ArrayList<>(UtilsNetwork.getProducts().values());
			} catch (ConcurrentModificationException ex) {
			}
			if (products == null || products.isEmpty()) {
				// The list is created before the request because the callback appends into this
				// same instance.
				products = new ArrayList<>();
				UtilsHttpHelper.getAllProducts(TAG, new UtilsHttpHelper.ResponseJSON() {
					@Override
					public void onError(String errorMessage) {
						LibErrors.dispatchErrorMessage(errorMessage, null);
						UtilsLog.logError(TAG, errorMessage);
					}

					@Override
					public void onSuccess(JSONObject response) {
						// Only a response with status true is parsed, and entries for which
						// fromJson returns null are skipped.
						if (response != null && response.optBoolean("status", false)) {
							JSONArray arData = response.optJSONArray("data");
							if (arData != null) {
								for (int i = 0, cnt = arData.length(); i < cnt; i++) {
									CstObjProduct o = CstObjProduct.fromJson(arData.optJSONObject(i));
									if (o != null)
										products.add(o);
								}
							}
						} else {
							// A null response, or one without an "error" field, is dispatched as
							// error code 0.
							int errorCode = 0;
							if (response != null)
								errorCode = response.optInt("error", 0);
							LibErrors.dispatchError(errorCode,null);
						}
					}
				});
			}
		}

		action = getIntent().getAction();
		// An empty action becomes ACTION_DEFAULT, which matches no case in handleScannedBarcode,
		// so every scan opens the create dialog.
		if (TextUtils.isEmpty(action))
			action = "com.mellelor.ActBarcodeAddProduct.ACTION_DEFAULT";
		switch (action) {
			case "com.mellelor.ActBarcodeAddProduct.ACTION_SEARCH_AND_CREATE": {
				pauseNetworkSync();
				break;
			}
		}

		// Start the scanner; the first non-empty code is handled by handleScannedBarcode.
		initRemoteView(savedInstanceState, new OnResultCallback() {
			@Override
			public void onResult(HmsScan[] results) {
				// Scanning pauses before the result is checked, so one code is handled at a time;
				// it resumes here only for an empty result, otherwise after the dialog result or
				// snackbar dismissal.
				scanView.pauseContinuouslyScan();
				// Check the result.
				if (results != null && results.length > 0 && results[0] != null && !TextUtils.isEmpty(results[0].getOriginalValue())) {
					playBeepAndVibrate();
					String result = results[0].getOriginalValue();
					handleScannedBarcode(result);
				} else {
					scanView.resumeContinuouslyScan();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseNetworkSync();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both values are read back in onCreate on recreation.
		outState.putString("ARG.id_group", groupId);
		if (products != null)
			outState.putSerializable("ARG.products", products);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDialogAction(int id, Bundle args) {
		if (args == null)
			args = new Bundle();

		// The caller's bundle is changed in place, so it also gains the dialog_id key.
		args.putInt("dialog_id", id);

		final String tag = String.valueOf(id);
		DialogFragment dialog = null;
		switch (id) {
			case R.id.dlg_create_product_by_barcode:
				dialog = CreateProductByBarcodeDialog.newInstance(args);
				break;
			default:
				// dlg_create_product_by_barcode is the only id handled; any other id throws.
				throw new RuntimeException("Вызван метод openDialog, но id диалога (" + id + ") не был обработан в switch.");
		}

		final FragmentManager fm = getSupportFragmentManager();
		// The tag is the dialog id as text, so while one create dialog is attached a second scan
		// does not stack another on top.
		if (fm.findFragmentByTag(tag) == null) {
			dialog.show(fm, tag);
		}
	}

	@Override
	public void onDialogResult(int dialog_id, int result, Bundle args) {
		if (args == null)
			args = new Bundle();

		switch (dialog_id) {
			case R.id.dlg_create_product_by_barcode:
				if (Activity.RESULT_OK == result) {
					CstObjProduct product = (CstObjProduct) args.getSerializable("ARG.product");
					if (product != null) {
						boolean exists = false;
						// The loop runs over a copy, so changes to products during the loop do not
						// break iteration.
						for (CstObjProduct p : new ArrayList<>(products)) {
							// Matching is by substring: if an existing barcode "4600012345678"
							// contains the new "12345678", a toast is shown and nothing is saved;
							// a toast failure is only printed.
							if (p != null &&
									!TextUtils.isEmpty(p.getBarcode()) &&
									!TextUtils.isEmpty(product.getBarcode()) &&
									p.getBarcode().contains(product.getBarcode())) {
								try {
									Toast.makeText(this, R.string.toast_msg_product_with_barcode_exist, Toast.LENGTH_LONG).show();
								} catch (Exception exception) {
									exception.printStackTrace();
								}
								exists = true;
								break;
							}
						}
						if (!exists) {
							// The new product gets this activity's group and joins the local list,
							// so later scans find it; SaveProductJob receives the barcode_service
							// flag, which defaults to false.
							product.setIdGroup(groupId);
							products.add(product);
							new SaveProductJob(this, product, args.getBoolean("ARG.barcode_service", false)).start();
						}
					}
					// In search-and-create mode any OK result closes the activity, whether or not
					// a product was saved.
					switch (action) {
						case "com.mellelor.ActBarcodeAddProduct.ACTION_SEARCH_AND_CREATE":
							finish();
							break;
					}
				}
				// Scanning resumes for every result of this dialog, including a cancel.
				scanView.resumeContinuouslyScan();
				break;
		}
	}

	private void pauseNetworkSync() {
		UtilsNetwork.getProductsLogged(true);
	}

	/**
	 * Collects every product whose barcode contains the scanned code as a substring, skipping
	 * empty barcodes; for example "123" matches both "0123" and "1234".
	 */
	private ArrayList<CstObjProduct> findProductsByBarcode(String barcode) {
		ArrayList<CstObjProduct> result = new ArrayList<>();
		ArrayList<CstObjProduct> products = new ArrayList<>(this.products);
		for (CstObjProduct product : products) {
			String ba = product.getBarcode();
			if (!TextUtils.isEmpty(ba) && ba.contains(barcode)) {
				result.add(product);
			}
		}
		return result;
	}

	public void handleScannedBarcode(String barcode) {
		switch (action) {
			case "com.mellelor.ActBarcodeAddProduct.ACTION_SEARCH_AND_CREATE": {
				String pluCode = UtilsStatic.parsePluCode(barcode);
				Double amount = UtilsStatic.parsePluWeight(barcode);
				// A weighted item needs a non-empty PLU code, a weight above zero and exactly 13
				// characters; the raw code is then stored under the preferences key and the caller
				// gets RESULT_OK with no extras.
				if (!TextUtils.isEmpty(pluCode) && amount > 0.0 && barcode.length() == 13) {
					saveData(barcode);
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					// No match leads to creation, one match is returned in ARG.product, and
					// several matches save the raw code and return RESULT_OK without a product.
					ArrayList<CstObjProduct> products = findProductsByBarcode(barcode);
					if (products.isEmpty()) {

						// Without the catalog=>create permission a snackbar is shown; its
						// callbacks keep scanning paused while it is visible and resume it on
						// dismissal.
						if (!UtilsStatic.isMenuAllowed("catalog=>create")) {
							Snackbar snackbar = Snackbar.make(scanView, R.string.lbl_access_deny_not_create, Snackbar.LENGTH_LONG);
							snackbar.addCallback(new Snackbar.Callback() {
								@Override
								public void onDismissed(Snackbar snackbar, int event) {
									scanView.resumeContinuouslyScan();
								}

								@Override
								public void onShown(Snackbar snackbar) {
									scanView.pauseContinuouslyScan();
								}
							});
							snackbar.show();
						} else {
							Bundle bundle = new Bundle();
							bundle.putString(CreateProductByBarcodeDialog.KEY_BARCODE, barcode);
							onDialogAction(R.id.dlg_create_product_by_barcode, bundle);
						}
					} else if (products.size() == 1) {
						Intent intent = new Intent();
						intent.putExtra("ARG.product", products.get(0));
						setResult(Activity.RESULT_OK, intent);
						finish();
					} else {
						saveData(barcode);
						setResult(Activity.RESULT_OK);
						finish();
					}
				}
				break;
			}
			default:
				// Other actions skip the lookup of existing products; duplicates are caught later
				// in onDialogResult.
				Bundle bundle = new Bundle();
				bundle.putString(CreateProductByBarcodeDialog.KEY_BARCODE, barcode);
				onDialogAction(R.id.dlg_create_product_by_barcode, bundle);
				break;
		}
	}

}
