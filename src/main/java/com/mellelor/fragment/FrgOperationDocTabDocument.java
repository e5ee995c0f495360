/*
 * Fragment tab that edits one document: its header fields, a list of product lines and a totals
 * panel. onViewCreated builds the working copy `doc` from the ARG.data argument or from
 * Bridge-restored state, binds the field views and the adapter, and draws the totals. Later edits
 * change `doc`, and most of them end in refreshDoc, which recalculates, redraws and reports to the
 * host listener. Small edits go through bottom sheets that showBottomSheet builds and
 * onBottomSheetItemClick dispatches. Product picking, barcode scanning and counterparty choice run
 * in child activities whose results come back to onActivityResult by request code, with large
 * payloads passed through the LibCons.DATA_TRANSFER bundle; codes scanned elsewhere enter through
 * handleScannedCode and addProductByCode, which merge repeats into existing lines by product id.
 */
package com.mellelor.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.annimon.stream.Stream;
import com.mellelor.App;
import com.mellelor.activity.ActBarcodeProductToDoc;
import com.mellelor.activity.ActBase;
import com.mellelor.activity.ActHmsBCProductToDoc;
import com.mellelor.activity.ActListFrame;
import com.mellelor.activity.ActOperationFrame;
import com.mellelor.activity.ActSelect;
import com.mellelor.adapters.AdapterProductListDoc;
import com.mellelor.adapters.AdapterProductListInventoryV2;
import com.mellelor.adapters.RFHeaderItemDecoration;
import com.mellelor.cstobj.CstObjCntr;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToDoc;
import com.mellelor.cstobjv4.V4ProductTax;
import com.mellelor.cstview.EdtViewDocComment;
import com.mellelor.cstview.EdtViewDocDate;
import com.mellelor.cstview.EdtViewDocDiscount;
import com.mellelor.cstview.EdtViewDocNumber;
import com.mellelor.cstview.EdtViewDocOutBased;
import com.mellelor.cstview.EdtViewDocPrice;
import com.mellelor.cstview.EdtViewDocState;
import com.mellelor.cstview.ExpView;
import com.mellelor.cstview.ExpViewDocFromTo;
import com.mellelor.cstview.ExpViewDocStatus;
import com.mellelor.cstview.ExtendedEditText;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.interfaces.IntrSavedListener;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.lib.LibCons;
import com.mellelor.lib.LibErrors;
import com.mellelor.lib.LibPriceInputFilter;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsPermissionChecker;
import com.mellelor.utils.UtilsStatic;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.livefront.bridge.Bridge;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import icepick.State;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Also acts as the soft-keyboard listener, showing or hiding the input for the focused view, as
 * the click listener for product lines, and as the handler for the add and scan buttons.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class FrgOperationDocTabDocument extends FrgParent implements
		IntrSoftKeyboardListener, IntrOnRecyclerItemClickListener, IntrButtonClickListener {
	public static final String LOG_TAG = "FrgOperationDocTabDocument";
	// Working copy that every editor on this screen changes. It is created in onViewCreated from
	// the argument, may then be replaced by the state Bridge restores, and is written out again by
	// Bridge in onSaveInstanceState.
	@State
	CstObjDoc doc;
	// Last expandable view whose save succeeded. When another save succeeds, the previous one is
	// expanded before this field is replaced; a failed save clears it.
	private ExpView activeExpView;
	private ExpViewDocFromTo fromToView;
	private EdtViewDocNumber numberView;
	private EdtViewDocDate dateView;
	private ExpViewDocStatus statusView;

	private EdtViewDocState stateView;
	private EdtViewDocComment commentView;

	private EdtViewDocDiscount discountView;
	private EdtViewDocPrice priceView;
	private EdtViewDocOutBased outBasedView;

	private ActionBar actionBar;
	private AppBarLayout appBarLayout;

	// Also the Snackbar anchor for scan errors, so it must be bound in onViewCreated before any
	// scanned code is handled.
	public View totalLayout;
	private View subtotalLayout;
	private View vatLayout;
	private TextView subtotalText;
	private TextView discountText;
	private TextView totalText;
	private TextView vatText;

	private RecyclerView listView;
	private AdapterProductListDoc adapter;
	private RecyclerView.LayoutManager layoutManager;

	// True only while the scanner settings sheet is the one showing. showBottomSheet clears it for
	// every other sheet, so only closing that sheet starts a scan.
	boolean startScanOnDismiss = false;
	// Set once in onViewCreated (true when the document has no lines) and consumed by the first
	// onResume. onResume then resets it, so later resumes collapse the app bar.
	private boolean expandAppBarOnResume;

	// Filter step for the product selection result. It rejects the null that a map lookup gives
	// for an unknown id, and it rejects selections of any other type.
	private static boolean isProductDocSelect(TypeSelect item) {
		return item != null && item.getType() == Enums.Selects.PRODUCT_DOC;
	}

	// Unchecked cast; call it only after isProductDocSelect has accepted the item.
	private static CstObjProductToDoc getProductToDoc(TypeSelect item) {
		return (CstObjProductToDoc) item.getValue();
	}

	private static TypeSelect findSelectByKey(HashMap<String, TypeSelect> selects, String pId) {
		return selects.get(pId);
	}

	// Click handler for the VAT row; updateTotals attaches it only when the document has taxes.
	private void onTaxesClick(final View v1) {
		showBottomSheet(R.id.ll_bs_doc_taxes);
	}

	// Saves the continuous-scan switch at once, so the choice holds even if the sheet is then
	// closed with no other action.
	private static void onScanContinuousChanged(final CompoundButton buttonView, final boolean isChecked) {
		App.getPreferences().edit().putBoolean("scan_continuous", isChecked).apply();
	}

	// Next and Done both commit the typed number, refresh the number field and the action bar
	// title, and close the sheet. Any other action returns false, so the editor handles it as
	// usual.
	private boolean onDocNumberEditorAction(final AppCompatEditText vNumber, final BottomSheetDialog sheet,
		final TextView v, final int actionId, final KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
			doc.setNumber(vNumber.getText().toString());
			numberView.setDoc(doc);
			if (actionBar != null) {
				actionBar.setTitle(doc.getTitle());
			}
			sheet.dismiss();
			return true;
		}
		return false;
	}

	// Makes the same three updates as the editor action path, so a change to one path must be
	// copied to the other.
	private void onDocNumberOkClick(final AppCompatEditText vNumber, final BottomSheetDialog sheet,
		final View v) {
		doc.setNumber(vNumber.getText().toString());
		numberView.setDoc(doc);
		if (actionBar != null) {
			actionBar.setTitle(doc.getTitle());
		}
		sheet.dismiss();
	}

	// Only the comment field is rebound. The comment plays no part in the totals, so refreshDoc is
	// not called.
	private void onDocCommentOkClick(final AppCompatEditText vComment, final BottomSheetDialog sheet,
		final View v) {
		doc.setComment(vComment.getText().toString());
		commentView.setDoc(doc);
		sheet.dismiss();
	}

	// Preset discount button handler; the tag holds a percent read from the discounts setting.
	// Focus is requested before setText because the percent watcher rewrites the money field only
	// while the percent field is focused or disabled; without the focus, the money amount would
	// keep its old value.
	private static void setDiscountFromTag1(final ExtendedEditText vDiscountPercent, final View v) {
		vDiscountPercent.requestFocus();
		vDiscountPercent.setText(String.valueOf(v.getTag()));
	}

	// Same as setDiscountFromTag1 for the second preset button; the five copies differ only in the
	// button they serve.
	private static void setDiscountFromTag2(final ExtendedEditText vDiscountPercent, final View v) {
		vDiscountPercent.requestFocus();
		vDiscountPercent.setText(String.valueOf(v.getTag()));
	}

	private static void setDiscountFromTag3(final ExtendedEditText vDiscountPercent, final View v) {
		vDiscountPercent.requestFocus();
		vDiscountPercent.setText(String.valueOf(v.getTag()));
	}

	private static void setDiscountFromTag4(final ExtendedEditText vDiscountPercent, final View v) {
		vDiscountPercent.requestFocus();
		vDiscountPercent.setText(String.valueOf(v.getTag()));
	}

	private static void setDiscountFromTag5(final ExtendedEditText vDiscountPercent, final View v) {
		vDiscountPercent.requestFocus();
		vDiscountPercent.setText(String.valueOf(v.getTag()));
	}

	private void onDiscountOkClick(final ExtendedEditText vDiscountMoney,
			final ExtendedEditText vDiscountPercent,
			final BottomSheetDialog sheet, final View v) {
		// Both fields are read with 0 as the default passed to parseDouble, so a blank field
		// counts as no discount.
		Double dblMoney = UtilsStatic.parseDouble(vDiscountMoney.getText().toString().trim(), 0d);
		Double dblPercent = UtilsStatic.parseDouble(vDiscountPercent.getText().toString().trim(), 0d);
		// Sum and percent are handed over together. The percent is then read back from the ratio
		// the document settled on, so the stored discount percent matches it, and
		// distributeDiscount runs before refreshDoc so the recalculated totals see its result.
		doc.setDiscountSumAndRatio(dblMoney, dblPercent);
		doc.setDiscountPercent(doc.getDiscountRatio());
		doc.distributeDiscount();
		refreshDoc();
		sheet.dismiss();
	}

	// Serves as the show listener for every sheet built by showBottomSheet, not only the discount
	// one. On wide screens the sheet window is narrowed to its content and stretched to full
	// height; getWindow can return null, so it is checked.
	private static void onDiscountDialogShow(final BottomSheetDialog sheet, final DialogInterface i) {
		if (App.isWideScreen()) {
			Window window1 = sheet.getWindow();
			if (window1 != null)
				window1.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	// Runs for every sheet, but startScanOnDismiss is true only after the scanner settings sheet,
	// so closing that sheet leads straight into a scan.
	private void onBottomSheetDismiss(final DialogInterface i) {
		if (startScanOnDismiss) {
			startScan();
		}
	}

	// Shared click dispatcher for the rows of the sheets built by showBottomSheet; a null view
	// maps to id 0 and matches no case. Choice rows store a value on the document, rebind the
	// matching field view and close the sheet. The three scanner rows toggle their switch and
	// leave the sheet open, so several settings can be changed in one visit.
	@SuppressLint("InflateParams")
	private void onBottomSheetItemClick(final BottomSheetDialog sheet, final View v) {
		int itemId = v != null ? v.getId() : 0;
		switch (itemId) {
			// Write-off reason rows store a fixed code string as the document remark. No totals
			// change, so only the field view is rebound.
			case R.id.ll_out_based0:
				doc.setRemark("internal");
				outBasedView.setDoc(doc);
				sheet.dismiss();
				break;
			case R.id.ll_out_based1:
				doc.setRemark("overdue");
				outBasedView.setDoc(doc);
				sheet.dismiss();
				break;
			case R.id.ll_out_based2:
				doc.setRemark("spoiled");
				outBasedView.setDoc(doc);
				sheet.dismiss();
				break;
			case R.id.ll_out_based3:
				doc.setRemark("stolen");
				outBasedView.setDoc(doc);
				sheet.dismiss();
				break;
			// Price basis rows change which price the lines use. resetLinePrices runs before
			// refreshDoc so the recalculated totals and the list reflect the new basis.
			case R.id.ll_price0:
				doc.setPrice("cost");
				doc.resetLinePrices();
				priceView.setDoc(doc);
				refreshDoc();
				sheet.dismiss();
				break;
			case R.id.ll_price1:
				doc.setPrice("purchase");
				doc.resetLinePrices();
				priceView.setDoc(doc);
				refreshDoc();
				sheet.dismiss();
				break;
			case R.id.ll_price2:
				doc.setPrice("price");
				doc.resetLinePrices();
				priceView.setDoc(doc);
				refreshDoc();
				sheet.dismiss();
				break;
			case R.id.ll_price3:
				doc.setPrice("store");
				doc.resetLinePrices();
				priceView.setDoc(doc);
				refreshDoc();
				sheet.dismiss();
				break;
			// State rows map to the integer states 0 to 4 in row order.
			case R.id.ll_state0:
				doc.setState(0);
				stateView.setDoc(doc);
				sheet.dismiss();
				break;
			case R.id.ll_state1:
				doc.setState(1);
				stateView.setDoc(doc);
				sheet.dismiss();
				break;
			case R.id.ll_state2:
				doc.setState(2);
				stateView.setDoc(doc);
				sheet.dismiss();
				break;
			case R.id.ll_state3:
				doc.setState(3);
				stateView.setDoc(doc);
				sheet.dismiss();
				break;
			case R.id.ll_state4:
				doc.setState(4);
				stateView.setDoc(doc);
				sheet.dismiss();
				break;
			// This id only closes the sheet.
			case R.id.ll_bs_doc_taxes:
				sheet.dismiss();
				break;
			// Tapping the whole row toggles the switch inside it. setChecked also fires the
			// switch's own change listener, which writes the same preference key, so both writes
			// agree.
			case R.id.ll_bsScannerContinuous: {
				SwitchCompat vSwitch = v.findViewById(R.id.sw_scaner_continuous);
				vSwitch.setChecked(!vSwitch.isChecked());
				boolean continuous = vSwitch.isChecked();
				App.getPreferences().edit().putBoolean("scan_continuous", continuous).apply();
				break;
			}
			case R.id.ll_bsScannerRequest: {
				SwitchCompat vSwitch = v.findViewById(R.id.sw_scaner_request_qty);
				vSwitch.setChecked(!vSwitch.isChecked());
				boolean continuous = vSwitch.isChecked();
				App.getPreferences().edit().putBoolean("scan_request_qty", continuous).apply();
				break;
			}
			case R.id.ll_bsScannerSound: {
				SwitchCompat vSwitch = v.findViewById(R.id.sw_scaner_sound);
				vSwitch.setChecked(!vSwitch.isChecked());
				boolean continuous = vSwitch.isChecked();
				App.getPreferences().edit().putBoolean("scan_sound", continuous).apply();
				break;
			}
		}
	}

	private static void onScanSoundChanged(final CompoundButton buttonView, final boolean isChecked) {
		App.getPreferences().edit().putBoolean("scan_sound", isChecked).apply();
	}

	private static void onScanRequestQtyChanged(final CompoundButton buttonView, final boolean isChecked) {
		App.getPreferences().edit().putBoolean("scan_request_qty", isChecked).apply();
	}

	// Starts the scanner activity with request code 128; its result replaces the document lines in
	// onActivityResult. When UtilsStatic.isGmsLibrary is true, Google Play services must report
	// SUCCESS, or an error is shown instead; otherwise ActHmsBCProductToDoc starts without that
	// check. The document travels through the transfer bundle under ARG.contain, not in the intent
	// extras.
	private void startBarcodeScan(final int reqId) {
		if (UtilsStatic.isGmsLibrary()) {
			GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
			int resultCode = availability.isGooglePlayServicesAvailable(getContext());
			if (resultCode != ConnectionResult.SUCCESS) {
				LibErrors.showError(R.string.toast_not_found_google_services, fromToView);
			} else {
				Intent scan = new Intent(getContext(), ActBarcodeProductToDoc.class);
				LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", doc);
				startActivityForResult(scan, 128);
			}
		} else {
			Intent scan = new Intent(getContext(), ActHmsBCProductToDoc.class);
			LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", doc);
			startActivityForResult(scan, 128);
		}
	}

	// Cancel callback for the camera permission request; a denial leaves the screen as it is.
	private static void onPermissionDenied() {
		//noop
	}

	// The caller's document is stored in the arguments under ARG.data. onViewCreated builds a new
	// CstObjDoc from it, and edits happen on that new object.
	public static FrgOperationDocTabDocument newInstance(final CstObjDoc doc) {
		UtilsLog.logCaller();
		FrgOperationDocTabDocument result = new FrgOperationDocTabDocument();
		Bundle args = new Bundle();
		args.putSerializable("ARG.data", doc);
		result.setArguments(args);
		return result;
	}

	private void updateTotals() {
		// Movement documents, and CHANGE documents with an empty subtype, keep whatever the panel
		// already shows; nothing below runs for them.
		if (doc.isMovement() || (doc.getDocType().getDocsValue() == Enums.Docs.CHANGE && doc.getSubType().isEmpty())) {
			return;
		}
		if (totalLayout != null) {
			// The panel is visible only while the document has at least one line.
			totalLayout.setVisibility(doc.getProducts().isEmpty() ? View.GONE : View.VISIBLE);
		}
		// Inventory branch: three price-weighted sums, with each line rounded to 2 decimals before
		// it is added. Only sumBefore is stored as the document sum; the other two go to the
		// subtotal and discount rows, which onViewCreated relabels for inventory.
		if (doc.isChangeInventory()) {
			double sumBefore = 0d;
			double sumAfter = 0d;
			double sumQty = 0d;
			// For a posted document the sums use quantities stored on each line: sumBefore from
			// getQtyAfter, sumAfter from getQtyBefore and sumQty from getQty.
			if (doc.getStatus()) {
				for (CstObjProductToDoc p : doc.getProducts()) {
					double qtyBefore = p.getQtyBefore();
					sumBefore += UtilsConverter.round2(p.getQtyAfter() * p.getPrice());
					sumAfter += UtilsConverter.round2(qtyBefore * p.getPrice());
					sumQty += UtilsConverter.round2(p.getQty() * p.getPrice());
				}
			} else {
				// For an unposted document the counted total is set against live stock at the
				// source counterparty. Example: price 10, total 5, stock 3 and qty 2 give
				// sumBefore 50, sumAfter 30 and sumQty 20, and 50 becomes the document sum.
				final String docId = doc.getFromCntr().getCntrId();
				for (CstObjProductToDoc p : doc.getProducts()) {
					double remains = p.getProduct().getStockFor(docId);
					sumBefore += UtilsConverter.round2(p.getTotal() * p.getPrice());
					sumAfter += UtilsConverter.round2(remains * p.getPrice());
					sumQty += UtilsConverter.round2(p.getQty() * p.getPrice());
				}
			}
			doc.setSum(sumBefore);
			subtotalText.setText(UtilsConverter.formatCurrencyDigits(sumAfter, 2));
			discountText.setText(UtilsConverter.formatCurrencyDigits(sumQty, 2));
			totalText.setText(UtilsConverter.formatCurrencyDigits(sumBefore, 2));
		} else {
			// Other documents show values the document has already computed. Each view is
			// null-checked because findViewById returns null for an id the layout lacks.
			if (subtotalText != null)
				subtotalText.setText(UtilsConverter.formatCurrencyDigits(doc.getSubtotal(), 2));
			if (discountText != null) {
				String formattedSum = UtilsConverter.formatCurrencyDigits(doc.getDiscountSum(), 2);
				// The ratio is divided by 100 before formatPercent, so a ratio of 15 is passed as
				// 0.15 and shown after the money amount in brackets.
				String formattedPercent = UtilsConverter.formatPercent(doc.getDiscountRatio() / 100.0, 2);
				discountText.setText(formattedSum + " (" + formattedPercent + ")");
			}
			if (totalText != null)
				totalText.setText(UtilsConverter.formatCurrencyDigits(doc.getSum(), 2));
			if (vatText != null) {
				// With no taxes the VAT row is hidden. Otherwise it shows the tax sum and, when
				// tapped, opens the per-tax breakdown sheet.
				if (doc.getTaxes().isEmpty()) {
					if (vatLayout != null)
						vatLayout.setVisibility(View.GONE);
				} else {
					if (vatLayout != null) {
						vatLayout.setVisibility(View.VISIBLE);
						vatLayout.setOnClickListener(this::onTaxesClick);
					}
					vatText.setText(UtilsConverter.formatCurrencyDigits(doc.getTaxSum(), 2));
				}
			}
		}
		// Rebound on every path that reaches this point, so the discount field matches the
		// recalculated document.
		if (discountView != null)
			discountView.setDoc(doc);
	}

	// Builds one sheet for the given id, attaches its handlers and shows it; an id with no case
	// leaves vContent null, and nothing is shown. Every sheet shares the dismiss listener, the
	// show listener and the fully expanded, hideable behaviour set at the end.
	@SuppressLint("InflateParams")
	private void showBottomSheet(int id) {
		// Cleared first so that only the scanner settings case below can arm a scan on dismiss.
		startScanOnDismiss = false;
		Activity activity = getActivity();
		// Nothing is shown once the fragment is detached.
		if (activity == null) return;
		BottomSheetDialog sheet = new BottomSheetDialog(getContext(), R.style.BSDialogStyle);
		sheet.setOnDismissListener(this::onBottomSheetDismiss);
		// One listener for all choice rows; onBottomSheetItemClick tells rows apart by view id.
		final View.OnClickListener onClick = view -> onBottomSheetItemClick(sheet, view);
		LayoutInflater inflater = activity.getLayoutInflater();
		View vContent = null;
		switch (id) {
		// The state, write-off reason and price sheets are keyed by their field view's own id,
		// which those views pass in from bindFieldViews.
		case R.id.ev_state:
			vContent = inflater.inflate(R.layout.bottom_sheet_operation_doc_state, null, false);
			vContent.findViewById(R.id.ll_state0).setOnClickListener(onClick);
			vContent.findViewById(R.id.ll_state1).setOnClickListener(onClick);
			vContent.findViewById(R.id.ll_state2).setOnClickListener(onClick);
			vContent.findViewById(R.id.ll_state3).setOnClickListener(onClick);
			vContent.findViewById(R.id.ll_state4).setOnClickListener(onClick);
			break;
		case R.id.ev_out_based:
			vContent = inflater.inflate(R.layout.bottom_sheet_operation_doc_out_based, null, false);
			vContent.findViewById(R.id.ll_out_based0).setOnClickListener(onClick);
			vContent.findViewById(R.id.ll_out_based1).setOnClickListener(onClick);
			vContent.findViewById(R.id.ll_out_based2).setOnClickListener(onClick);
			vContent.findViewById(R.id.ll_out_based3).setOnClickListener(onClick);
			break;
		case R.id.ev_price:
			vContent = inflater.inflate(R.layout.bottom_sheet_operation_doc_price, null, false);
			vContent.findViewById(R.id.ll_price0).setOnClickListener(onClick);
			vContent.findViewById(R.id.ll_price1).setOnClickListener(onClick);
			vContent.findViewById(R.id.ll_price2).setOnClickListener(onClick);
			vContent.findViewById(R.id.ll_price3).setOnClickListener(onClick);
			break;
		// The comment and number sheets are prefilled from the document. They commit only on OK,
		// or for the number also on the keyboard's Next or Done.
		case R.id.ll_bs_doc_comment: {
			vContent = inflater.inflate(R.layout.bottom_sheet_doc_comment, null, false);
			AppCompatEditText vComment = vContent.findViewById(R.id.et_comment);
			vComment.setText(doc.getComment());
			vContent.findViewById(R.id.btn_ok).setOnClickListener(
					view -> onDocCommentOkClick(vComment, sheet, view));
			break;
		}
		case R.id.ll_bs_doc_number: {
			vContent = inflater.inflate(R.layout.bottom_sheet_doc_number, null, false);
			AppCompatEditText vNumber = vContent.findViewById(R.id.et_number);
			vNumber.setText(doc.getNumber());
			vNumber.setOnEditorActionListener(
					(v, actionId, event) -> onDocNumberEditorAction(vNumber, sheet, v, actionId, event));
			vContent.findViewById(R.id.btn_ok).setOnClickListener(view -> onDocNumberOkClick(vNumber, sheet, view));
			break;
		}
		case R.id.ll_bs_doc_taxes:
			vContent = inflater.inflate(R.layout.bottom_sheet_doc_taxes, null, false);
			LinearLayout vLayout = vContent.findViewById(R.id.ll_list);
			if (doc.getTaxes().isEmpty()) {
				sheet.dismiss();
				break;
			}
			// One name-and-amount row per tax, with the rate formatted to 2 decimals and a percent
			// unit.
			for (V4ProductTax tax : doc.getTaxes()) {
				View vBox = inflater.inflate(R.layout.cst_list_item_50_50_right, vLayout, false);
				TextView vTaxName = vBox.findViewById(R.id.tv_name);
				TextView vTaxSum = vBox.findViewById(R.id.tv_value);
				String sPercent = UtilsConverter.formatNumberWithUnit(tax.getRate(), 2, "%");
				vTaxName.setText(tax.getName() + " (" + sPercent + ")");
				vTaxSum.setText(UtilsConverter.formatCurrencyDigits(tax.getAmount(), 2));
				vLayout.addView(vBox);
			}
			break;
		case R.id.ll_bs_product_discount:
			vContent = inflater.inflate(R.layout.bottom_sheet_product_discount, null, false);
			((TextView) vContent.findViewById(R.id.tv_name)).setText(getString(R.string.dtl_discount_edit));
			// Both discount fields are disabled when the discount_limit menu item is not allowed.
			// Each is prefilled from discountView, and that same text becomes its hint.
			final ExtendedEditText vDiscountPercent = vContent.findViewById(R.id.et_discount_percent);
			if (!UtilsStatic.isMenuAllowed("discount_limit"))
				vDiscountPercent.setEnabled(false);
			vDiscountPercent.setFilters(new InputFilter[] {new LibPriceInputFilter()});
			vDiscountPercent.setText(UtilsConverter.formatFixedBoxed(discountView.getDiscountPercent(), 2));
			vDiscountPercent.setHint(vDiscountPercent.getText());
			vDiscountPercent.setSuffix("%");
			final ExtendedEditText vDiscountMoney = vContent.findViewById(R.id.et_discount_money);
			if (!UtilsStatic.isMenuAllowed("discount_limit"))
				vDiscountMoney.setEnabled(false);
			vDiscountMoney.setFilters(new InputFilter[] {new LibPriceInputFilter()});
			vDiscountMoney.setText(UtilsConverter.formatFixedBoxed(discountView.getDiscountSum(), 2));
			vDiscountMoney.setHint(vDiscountMoney.getText());
			vDiscountMoney.setSuffix(App.getSetting("currency"));
			// The two watchers keep the fields in step. Each rewrites the other only while its own
			// field has focus, so the programmatic setText on the other field fires that field's
			// watcher, which finds itself unfocused and stops instead of looping back. The percent
			// watcher also runs while its field is disabled.
			vDiscountPercent.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(final CharSequence s, final int start, final int count,
					final int after) {
				}

				@Override
				public void onTextChanged(final CharSequence s, final int start, final int before,
					final int count) {
				}

				@Override
				public void afterTextChanged(final Editable s) {
					Double newD = UtilsStatic.parseDouble(vDiscountPercent.getText().toString().trim(), 0d);
					if (vDiscountPercent.isFocused() || !vDiscountPercent.isEnabled()) {
						vDiscountMoney.setText(UtilsConverter.formatFixedBoxed(discountView.percentToSum(newD), 2));
					}
				}
			});
			vDiscountMoney.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(final CharSequence s, final int start, final int count,
					final int after) {
				}

				@Override
				public void onTextChanged(final CharSequence s, final int start, final int before,
					final int count) {
				}

				@Override
				public void afterTextChanged(final Editable s) {
					Double newD = UtilsStatic.parseDouble(vDiscountMoney.getText().toString().trim(), 0d);
					if (vDiscountMoney.isFocused()) {
						vDiscountPercent.setText(UtilsConverter.formatFixedBoxed(discountView.sumToPercent(newD), 2));
					}
				}
			});
			// Preset buttons are hidden first and collected in order; only buttons found in the
			// layout take part.
			final List<Button> buttons = new ArrayList<>();
			Button vDisDef1 = vContent.findViewById(R.id.btn_dis_default1);
			if (vDisDef1 != null) {
				vDisDef1.setVisibility(View.GONE);
				vDisDef1.setOnClickListener(v -> setDiscountFromTag1(vDiscountPercent, v));
				buttons.add(vDisDef1);
			}
			Button vDisDef2 = vContent.findViewById(R.id.btn_dis_default2);
			if (vDisDef2 != null) {
				vDisDef2.setVisibility(View.GONE);
				vDisDef2.setOnClickListener(v -> setDiscountFromTag2(vDiscountPercent, v));
				buttons.add(vDisDef2);
			}
			Button vDisDef3 = vContent.findViewById(R.id.btn_dis_default3);
			if (vDisDef3 != null) {
				vDisDef3.setVisibility(View.GONE);
				vDisDef3.setOnClickListener(v -> setDiscountFromTag3(vDiscountPercent, v));
				buttons.add(vDisDef3);
			}
			Button vDisDef4 = vContent.findViewById(R.id.btn_dis_default4);
			if (vDisDef4 != null) {
				vDisDef4.setVisibility(View.GONE);
				vDisDef4.setOnClickListener(v -> setDiscountFromTag4(vDiscountPercent, v));
				buttons.add(vDisDef4);
			}
			Button vDisDef5 = vContent.findViewById(R.id.btn_dis_default5);
			if (vDisDef5 != null) {
				vDisDef5.setVisibility(View.GONE);
				vDisDef5.setOnClickListener(v -> setDiscountFromTag5(vDiscountPercent, v));
				buttons.add(vDisDef5);
			}
			// The discounts setting is a JSON array of percents. Value i goes to the i-th
			// collected button, and values beyond the button count are skipped. Example: [5,10]
			// makes the first two buttons visible with tags 5 and 10 and leaves the other three
			// hidden. A non-numeric entry becomes 0 through optDouble, and unparsable JSON leaves
			// all presets hidden.
			String discounts = App.getSetting("discounts");
			if (!TextUtils.isEmpty(discounts)) {
				try {
					JSONArray jsonDiscounts = new JSONArray(discounts);
					int countDiscounts = jsonDiscounts.length();
					int sizeButtons = buttons.size();
					for (int i = 0; i < countDiscounts; i++) {
						if (i < sizeButtons) {
							Button button = buttons.get(i);
							button.setVisibility(View.VISIBLE);
							button.setTag(jsonDiscounts.optDouble(i, 0d));
							String sPercent = UtilsConverter.formatNumberWithUnit((double) button.getTag(), 2, "%");
							button.setText(sPercent);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			vContent.findViewById(R.id.btn_ok).setOnClickListener(
					view -> onDiscountOkClick(vDiscountMoney, vDiscountPercent, sheet, view));
			break;
		case R.id.ll_bs_scanner_settings:
			// Arms a scan for when this sheet closes and records that the settings were shown, so
			// later presses of the scan button in onButtonClick skip this sheet and scan at once.
			startScanOnDismiss = true;
			vContent = inflater.inflate(R.layout.bottom_sheet_scanner_settings, null, false);
			App.getPreferences().edit().putBoolean("set_scan_settings", true).apply();
			vContent.findViewById(R.id.ll_bsScannerSound).setOnClickListener(onClick);
			SwitchCompat vSoundScan = vContent.findViewById(R.id.sw_scaner_sound);
			// Each switch defaults to on when its preference has never been written.
			boolean sound = App.getPreferences().getBoolean("scan_sound", true);
			vSoundScan.setChecked(sound);
			vSoundScan.setOnCheckedChangeListener(FrgOperationDocTabDocument::onScanSoundChanged);
			vContent.findViewById(R.id.ll_bsScannerRequest).setOnClickListener(onClick);
			SwitchCompat vRequestScan = vContent.findViewById(R.id.sw_scaner_request_qty);
			boolean request = App.getPreferences().getBoolean("scan_request_qty", true);
			vRequestScan.setChecked(request);
			vRequestScan.setOnCheckedChangeListener(FrgOperationDocTabDocument::onScanRequestQtyChanged);
			vContent.findViewById(R.id.ll_bsScannerContinuous).setOnClickListener(onClick);
			SwitchCompat vContinuousScan = vContent.findViewById(R.id.sw_scaner_continuous);
			boolean continuous = App.getPreferences().getBoolean("scan_continuous", true);
			vContinuousScan.setChecked(continuous);
			vContinuousScan.setOnCheckedChangeListener(FrgOperationDocTabDocument::onScanContinuousChanged);
			vContent.findViewById(R.id.ll_bsScannerLibrary).setVisibility(View.GONE);
			break;
		}
		// A peek height equal to the full display height opens the sheet fully expanded. The
		// container background is set to transparent, so the inflated layout's own background is
		// what shows.
		if (vContent != null) {
			sheet.setContentView(vContent);
			BottomSheetBehavior.from((View) vContent.getParent()).setHideable(true);
			BottomSheetBehavior.from((View) vContent.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);
			sheet.setOnShowListener(dialog -> onDiscountDialogShow(sheet, dialog));
			sheet.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
			sheet.show();
		}
	}

	// Runs only when the host is an ActBase, whose permission checker is replaced on every call.
	// startBarcodeScan is registered as the grant callback and onPermissionDenied as the cancel
	// callback, with 114 as the request code handed to the checker. Devices without a camera get
	// an error anchored on the counterparty field instead.
	private void startScan() {
		ActBase activityB = (getActivity() instanceof ActBase) ? (ActBase) getActivity() : null;
		if (activityB == null) {
			return;
		}
		if (UtilsStatic.hasCamera()) {
			activityB.permissionChecker = UtilsPermissionChecker.createFor(activityB);
			activityB.permissionChecker.setPermissionCallback(this::startBarcodeScan);
			activityB.permissionChecker
					.setPermissionCancel(FrgOperationDocTabDocument::onPermissionDenied);
			final String[] permissions = new String[] { Manifest.permission.CAMERA };
			activityB.permissionChecker
					.checkAndRequestPermissions(114, permissions);
		} else {
			LibErrors.showError(R.string.toast_not_found_camera_hardware_scan, fromToView);
		}
	}

	// Central refresh after any change to lines or totals. The document recalculates first, so
	// updateTotals and the adapter read the new values. The host listener then receives the whole
	// document under code 127 for inventory documents, or only the sum under key total with code
	// 117 for all others.
	private void refreshDoc() {
		UtilsLog.logCaller();
		Log.v(LOG_TAG, "doc.getListSize() -> " + doc.getProductCount());

		doc.recalculateTotals();
		updateTotals();
		adapter.setDoc(doc);
		adapter.notifyDataSetChanged();

		if (listener != null) {
			if (doc.isChangeInventory()) {
				Bundle data = new Bundle();
				data.putSerializable("ARG.document", doc);
				listener.onFragmentResult(127, data);
			} else {
				Bundle data = new Bundle();
				data.putDouble("total", doc.getSum());
				listener.onFragmentResult(117, data);
			}

		}
	}

	// Called for lines that come from outside, and by onItemClick for zero-quantity lines; it does
	// nothing before the document exists.
	public void addDocProduct(final CstObjProductToDoc productToDoc) {
		if (doc != null) {
			doc.putProductLine(productToDoc);
			refreshDoc();
		}
	}

	// Returns the live working copy, not a copy, and expands the status view as a side effect.
	public CstObjDoc getDoc() {
		if (statusView != null) {
			statusView.setExpanded(true);
		}
		return doc;
	}

	// Acts only when some view in the activity holds focus, because its window token is needed.
	public void hideKeyboard() {
		Activity activity = getActivity();
		if (activity != null) {
			View view = activity.getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	// Looks up each field view, sets its visibility by document type and wires its buttons; every
	// view is optional in the layout. It reads doc, so it must run after doc is set in
	// onViewCreated. Most fields open a bottom sheet from onButtonReset and leave onButtonClick
	// empty.
	protected void bindFieldViews(View v) {
		fromToView = v.findViewById(R.id.ev_from_to);
		if (fromToView != null) {
			fromToView.setOnSavedListener(new IntrSavedListener() {
				@Override
				public void onSaveStarted() {
				}

				@Override
				public void onSaveSucceeded() {
				}

				@Override
				public void onSaveFailed() {
				}
			});
			fromToView.setOnButtonClickListener(new IntrButtonClickListener() {
				// Opens ActSelect under request code 104 with a mask chosen by the tapped side and
				// the document type. When the result arrives, the tapped side is read back from
				// fromToView.getCntrViewId. Wherever ARG.hide_fab is put, it is false; document
				// types not listed get no mask.
				@Override
				public void onButtonClick(@IdRes int id) {
					UtilsLog.logDebug(LOG_TAG, "onBtnClick() id>>" + id);
					Intent intent = new Intent(getActivity(), ActSelect.class);
					if (id == R.id.tv_from) {
						switch (doc.getDocType().getDocsValue()) {
							case SALE:
							case RETURN_PURCHASE:
							case MOVEMENT:
							case CHANGE:
								intent.putExtra("ARG.mask", 16);
								break;
							case RETURN_SALE:
								intent.putExtra("ARG.mask", 2);
								intent.putExtra("ARG.hide_fab", false);
								break;
							case PURCHASE:
								intent.putExtra("ARG.mask", 1);
								intent.putExtra("ARG.hide_fab", false);
								break;
						}
					}
					if (id == R.id.tv_to) {
						switch (doc.getDocType().getDocsValue()) {
							case SALE:
								intent.putExtra("ARG.mask", 2);
								intent.putExtra("ARG.hide_fab", false);
								break;
							case MOVEMENT:
							case CHANGE:
							case RETURN_SALE:
							case PURCHASE:
								intent.putExtra("ARG.mask", 16);
								break;
							case RETURN_PURCHASE:
								intent.putExtra("ARG.mask", 1);
								intent.putExtra("ARG.hide_fab", false);
								break;
						}
					}
					startActivityForResult(intent, 104);
				}

				@Override
				public void onButtonReset() {
					UtilsLog.logDebug(LOG_TAG, "onBtnClick()");
				}
			});
		}

		numberView = v.findViewById(R.id.ev_number);
		if (numberView != null) {
			numberView.setOnButtonClickListener(new IntrButtonClickListener() {
				@Override
				public void onButtonClick(@IdRes int id) {

				}

				@Override
				public void onButtonReset() {
					showBottomSheet(R.id.ll_bs_doc_number);
				}
			});
		}

		dateView = v.findViewById(R.id.ev_date);
		if (dateView != null) {
			if (doc.isChangeInventory()) dateView.setVisibility(View.GONE);
			dateView.setOnButtonClickListener(new IntrButtonClickListener() {
				@Override
				public void onButtonClick(@IdRes int id) {

				}

				@Override
				public void onButtonReset() {
					// The picker opens on the document date, which is stored in seconds, hence the
					// multiplication by 1000.
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(dateView.getDate() * 1000L);
					DatePickerDialog pickerDialog =
							DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(final DatePickerDialog view, final int year, final int monthOfYear,
									final int dayOfMonth) {
									// The picked day is combined with the current time of day:
									// picking the 3rd while the clock reads 14:05:09 stores the
									// 3rd at 14:05:09. The result is converted back to seconds,
									// stored on the document and shown as the action bar subtitle.
									Calendar calendar = Calendar.getInstance();
									calendar.setTimeInMillis(System.currentTimeMillis());
									calendar.set(year, monthOfYear, dayOfMonth, calendar.get(Calendar.HOUR_OF_DAY),
											calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
									dateView.setDate(UtilsConverter.millisToSeconds(calendar.getTimeInMillis()));
									doc.setDate(dateView.getDate());
									dateView.setDoc(doc);
									if (actionBar != null) {
										actionBar.setSubtitle(UtilsConverter
												.formatDateTime(1, 3, doc.getDate() * 1000L));
									}
								}
							}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
									calendar.get(Calendar.DAY_OF_MONTH));
					pickerDialog.setOkText(R.string.lbl_setup);
					pickerDialog.setOkColor(ContextCompat.getColor(App.getContext(), R.color.clBaseAccent));
					pickerDialog.setCancelText(R.string.lbl_clear);
					pickerDialog.setCancelColor(ContextCompat.getColor(App.getContext(), R.color.clBaseAccent));
					pickerDialog.show(getActivity().getSupportFragmentManager(), "");
				}
			});
		}

		// Only the switch drives saving here. When a save starts, the working copy takes the
		// status from the view's document and is rebound. On success, the previously active view
		// is expanded and the status view becomes the active one.
		statusView = v.findViewById(R.id.ev_status);
		if (statusView != null) {
			statusView.setVisibleButtons(false);
			statusView.setSavedWithSwitched(true);
			statusView.setOnSavedListener(new IntrSavedListener() {
				@Override
				public void onSaveStarted() {
					doc.setStatus(statusView.getDoc().getStatus());
					statusView.setDoc(doc);
				}

				@Override
				public void onSaveSucceeded() {
					if (activeExpView != null) {
						activeExpView.setExpanded(true);
					}
					activeExpView = statusView;
				}

				@Override
				public void onSaveFailed() {
					activeExpView = null;
				}
			});
		}

		stateView = v.findViewById(R.id.ev_state);
		if (stateView != null) {
			// The state field is shown only for sales and purchases, the discount field only for
			// sales, and the price basis only for inventory and change-out documents; the
			// write-off reason field is always hidden.
			if (!doc.isSale() && !doc.isPurchase()) stateView.setVisibility(View.GONE);
			stateView.setOnButtonClickListener(new IntrButtonClickListener() {
				@Override
				public void onButtonClick(@IdRes int id) {

				}

				@Override
				public void onButtonReset() {
					showBottomSheet(stateView.getId());
				}
			});
		}
		commentView = v.findViewById(R.id.ev_comment);
		if (commentView != null) {
			commentView.setOnButtonClickListener(new IntrButtonClickListener() {
				@Override
				public void onButtonClick(@IdRes int id) {

				}

				@Override
				public void onButtonReset() {
					showBottomSheet(R.id.ll_bs_doc_comment);
				}
			});
		}

		discountView = v.findViewById(R.id.ev_discount);
		if (discountView != null) {
			if (!doc.isSale()) discountView.setVisibility(View.GONE);
			discountView.setOnButtonClickListener(new IntrButtonClickListener() {
				@Override
				public void onButtonClick(@IdRes int id) {

				}

				@Override
				public void onButtonReset() {
					showBottomSheet(R.id.ll_bs_product_discount);
				}
			});
		}


		priceView = v.findViewById(R.id.ev_price);
		if (priceView != null) {
			if (!doc.isChangeInventory() && !doc.isChangeOut()) priceView.setVisibility(View.GONE);
			priceView.setOnButtonClickListener(new IntrButtonClickListener() {
				@Override
				public void onButtonClick(@IdRes int id) {

				}

				@Override
				public void onButtonReset() {
					showBottomSheet(priceView.getId());
				}
			});
		}

		outBasedView = v.findViewById(R.id.ev_out_based);
		if (outBasedView != null) {
			outBasedView.setVisibility(View.GONE);
			outBasedView.setOnButtonClickListener(new IntrButtonClickListener() {
				@Override
				public void onButtonClick(@IdRes int id) {

				}

				@Override
				public void onButtonReset() {
					showBottomSheet(outBasedView.getId());
				}
			});
		}
	}

	//----------------------------------------------------------------------------------------------
	// Интерфейсы
	//----------------------------------------------------------------------------------------------
	@Override
	public void onKeyboardShown() {
		showKeyboard();
	}

	// btn_add opens the product list (config 5) with the document in the transfer bundle, and the
	// selection returns under request code 127. btn_scan shows the scanner settings sheet until
	// set_scan_settings exists, and that sheet starts the scan when it closes; after that,
	// btn_scan scans directly.
	@Override
	public void onButtonClick(@IdRes int id) {
		switch (id) {
			case R.id.btn_add:
				Intent intent = new Intent(getActivity(), ActListFrame.class);
				intent.putExtra("ARG.config", 5);
				LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", doc);
				startActivityForResult(intent, 127);
				break;
			case R.id.btn_scan:
				SharedPreferences prefs = App.getPreferences();
				if (prefs != null && prefs.contains("set_scan_settings")) {
					startScan();
				} else {
					showBottomSheet(R.id.ll_bs_scanner_settings);
				}
				break;
		}
	}

	// Both methods need fromToView to have been found in the layout.
	public void refreshFromToView() {
		fromToView.collapse();
	}

	public void resetFromToView() {
		fromToView.expand();
	}

	// Removes the line whose product id matches the given line's product, then refreshes; does
	// nothing before the document exists.
	public void setProductIdOnDoc(final CstObjProductToDoc productToDoc) {
		if (doc != null) {
			doc.removeProduct(productToDoc.getProduct().getId());
			refreshDoc();
		}
	}

	public boolean handleScannedCode(final String codeValue) {
		// A code is first tried as a weighed item. That path is taken only when a barcode part is
		// found, the weight is positive and the barcode is known; the weight then becomes the
		// quantity.
		String barcode = UtilsStatic.parsePluCode(codeValue);
		Double qty = UtilsStatic.parsePluWeight(codeValue);
		if (!TextUtils.isEmpty(barcode) && qty > 0 && UtilsNetwork.hasProductBarcode(barcode)) {
			addProductByCode(barcode, qty);
			return true;
		}

		// Otherwise the whole code is looked up. Purchase, purchase-return, movement and change
		// documents refuse services and sets with a snackbar and return false.
		CstObjProduct product = UtilsNetwork.getProductByCode(codeValue);
		if (product != null) {
			if (doc.getDocType().getDocsValue() == Enums.Docs.PURCHASE
					|| doc.getDocType().getDocsValue() == Enums.Docs.RETURN_PURCHASE
					|| doc.getDocType().getDocsValue() == Enums.Docs.MOVEMENT
					|| doc.getDocType().getDocsValue() == Enums.Docs.CHANGE) {
				if (product.isService() || product.isSet()) {
					Snackbar.make(totalLayout, R.string.toast_no_set_in_inventory_doc, Snackbar.LENGTH_SHORT).show();
					return false;
				}
			}
			// An existing line for the same product gains one unit, and for inventory one counted
			// unit as well, instead of a second line being added.
			boolean found = false;
			for (int i = 0; i < doc.getProductCount(); i++) {
				if (TextUtils.equals(doc.getProducts().get(i).getProduct().getId(), product.getId())) {
					found = true;
					doc.getProducts().get(i).addQty(1d);
					if (doc.isChangeInventory()) {
						doc.getProducts().get(i).addTotal(1d);
					}
					break;
				}
			}
			if (!found) {
				// A new line gets its price by the document's rules, then a starting total by
				// type. Sales take the larger of the product and document discounts. Purchases and
				// sale returns use Double.MAX_VALUE as the total. For inventory (CHANGE that is
				// neither in nor out) the line counts one unit and qty becomes 1 minus
				// getCostForDoc, so a value of 4 gives qty -3.
				CstObjProductToDoc productToDoc = new CstObjProductToDoc(product);
				productToDoc.setPrice(productToDoc.getProduct().getPriceForDoc(doc));
				switch (doc.getDocType().getDocsValue()) {
					case SALE:
						productToDoc.setDiscountPercent(productToDoc.getProduct().getDiscount().doubleValue() > doc.getDiscountPercent().doubleValue() ?
								productToDoc.getProduct().getDiscount().doubleValue() : doc.getDiscountPercent().doubleValue());
						productToDoc.setTotal(productToDoc.getProduct().getCostForDoc(doc));
						break;
					case PURCHASE:
						productToDoc.setTotal(Double.MAX_VALUE);
						break;
					case RETURN_PURCHASE:
						productToDoc.setTotal(productToDoc.getProduct().getCostForDoc(doc));
						break;
					case RETURN_SALE:
						productToDoc.setTotal(Double.MAX_VALUE);
						break;
					case MOVEMENT:
						productToDoc.setTotal(productToDoc.getProduct().getCostForDoc(doc));
						break;
					case CHANGE:
						if (doc.isChangeIn()) {
							productToDoc.setTotal(Double.MAX_VALUE);
						} else if (doc.isChangeOut()) {
							productToDoc.setTotal(productToDoc.getProduct().getCostForDoc(doc));
						} else {
							productToDoc.setQty(1.0 - productToDoc.getProduct().getCostForDoc(doc));
							productToDoc.setTotal(1.0);
						}
						break;
				}
				doc.getProducts().add(productToDoc);
			}
			// The app bar is collapsed before the refresh; returning true means the scan added or
			// incremented a line.
			appBarLayout.setExpanded(false);
			refreshDoc();
			return true;
		} else {
			Snackbar.make(totalLayout, R.string.toast_item_is_not_found, Snackbar.LENGTH_SHORT).show();
			return false;
		}
	}

	// Weighed-item counterpart of the plain scan path, using qty instead of one unit. A new
	// inventory line counts qty, and its qty becomes qty minus getCostForDoc, so 0.5 against 2
	// gives -1.5. For sales, purchase returns, change-out and movement, the total comes from
	// getCostForDoc; other types use Double.MAX_VALUE. Sales take the larger of the document and
	// product discounts.
	private void addProductByCode(final String barcode, final double qty) {
		CstObjProduct product = UtilsNetwork.getProductByBarcode(barcode);
		if (product != null) {
			switch (doc.getDocType().getDocsValue()) {
				case PURCHASE:
				case RETURN_PURCHASE:
				case MOVEMENT:
				case CHANGE:
					if (product.isService() || product.isSet()) {
						Snackbar.make(totalLayout, R.string.toast_no_set_in_inventory_doc, Snackbar.LENGTH_SHORT).show();
						return;
					}
					break;
			}
			// A matching line absorbs the weight, and the method returns early, skipping the
			// new-line path.
			for (CstObjProductToDoc productToDoc : doc.getProducts()) {
				if (TextUtils.equals(productToDoc.getProduct().getId(), product.getId())) {
					productToDoc.addQty(qty);
					if (doc.isChangeInventory()) {
						productToDoc.addTotal(qty);
					}
					appBarLayout.setExpanded(false);
					refreshDoc();
					return;
				}
			}
			CstObjProductToDoc productToDoc = new CstObjProductToDoc(product);
			productToDoc.setQty(qty);
			productToDoc.setPrice(product.getPriceForDoc(doc));
			if (doc.isChangeInventory()) {
				productToDoc.setTotal(qty);
				productToDoc.setQty(qty - product.getCostForDoc(doc));
			} else if (doc.isSale() || doc.isReturnPurchase() || doc.isChangeOut() || doc.isMovement()) {
				productToDoc.setTotal(product.getCostForDoc(doc));
			} else {
				productToDoc.setTotal(Double.MAX_VALUE);
			}
			if (doc.isSale()) {
				productToDoc.setDiscountPercent(doc.getDiscountPercent().doubleValue() > product.getDiscount().doubleValue() ?
						doc.getDiscountPercent() : product.getDiscount());
			}
			doc.getProducts().add(productToDoc);
			appBarLayout.setExpanded(false);
			refreshDoc();
		} else {
			Snackbar.make(totalLayout, R.string.toast_item_is_not_found, Snackbar.LENGTH_SHORT).show();
		}
	}

	public void showKeyboard() {
		Activity activity = getActivity();
		if (activity != null) {
			View view = activity.getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(view, 0);
			}
		}
	}

	@Override
	public void onKeyboardHidden() {
		hideKeyboard();
	}

	// Registers this tab with the host only when the host is an ActOperationFrame.
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		UtilsLog.logCaller();
		if (getActivity() != null && getActivity() instanceof ActOperationFrame) {
			((ActOperationFrame) getActivity()).setDocumentTab(this);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UtilsLog.logVerbose(LOG_TAG, "onActivityResult: " + requestCode + " " + resultCode + " " + data);
		switch (requestCode) {
			case 128: //Barcode scan result
				if (resultCode == Activity.RESULT_OK && data != null && doc != null) {
					ArrayList<CstObjProductToDoc> result;

					// ARG.contain on the intent only flags that the list sits in the transfer
					// bundle. Without the flag or the list, an empty list is used, and setProducts
					// replaces all current lines either way.
					if (data.getBooleanExtra("ARG.contain", false)) {
						@SuppressWarnings(value = {"all"})
						ArrayList<CstObjProductToDoc> temp =
								(ArrayList<CstObjProductToDoc>) LibCons.DATA_TRANSFER.bundle.getSerializable("ARG.contain");
						result = temp;
					} else {
						result = null;
					}

					if (result == null) {
						result = new ArrayList<>();
					}
					doc.setProducts(result);
					refreshDoc();
				}
				break;
			case 127: //Product list selection
				if (resultCode == Activity.RESULT_OK) {
					HashMap<String, TypeSelect> selectMap;
					// Selection order comes from ARG.list_ids. When that extra is absent, the
					// map's keys are used, and a HashMap defines no order for them.
					List<String> selectIds = data.getStringArrayListExtra("ARG.list_ids");

					if (data.getBooleanExtra("ARG.contain", false)) {
						@SuppressWarnings("all")
						HashMap<String, TypeSelect> temp =
								(HashMap<String, TypeSelect>) LibCons.DATA_TRANSFER.bundle.getSerializable("ARG.contain");
						selectMap = temp;
					} else {
						selectMap = null;
					}
					if (selectMap != null) {
						if (selectIds == null) {
							Log.v(LOG_TAG, "List IDS is null ------------------------------------------------------");
							selectIds = Stream.of(selectMap.keySet()).toList();
						} else {
							Log.v(LOG_TAG, "List IDS is NOT null +++++++++++++++++++++++++++++++++++++++++++++++++");
						}

						Log.v(LOG_TAG, "doc.getListSize() -> " + doc.getProductCount());
						// Lines are rebuilt from scratch: cleared, then refilled with product-line
						// selections in id order, dropping ids that are missing from the map or
						// are of another select type. If no map came back, the current lines are
						// kept.
						doc.getProducts().clear();
						Log.v(LOG_TAG, "doc.getListSize() -> " + doc.getProductCount());

						final List<CstObjProductToDoc> selectedProducts =
								Stream.of(selectIds)
										.map(pId -> findSelectByKey(selectMap, pId)) //Map to TypeSelect
										.filter(FrgOperationDocTabDocument::isProductDocSelect) //Where TypeSelect is ProductDocType
										.map(FrgOperationDocTabDocument::getProductToDoc) //Map to Types Product
										.toList();

						doc.getProducts().addAll(selectedProducts);

						Log.v(LOG_TAG, "doc.getListSize() -> " + doc.getProductCount());
						refreshDoc();
					}
				}
				break;
			case 104: //Contragent or Store
				if (resultCode == Activity.RESULT_OK && fromToView != null) {
					CstObjCntr cntr = (CstObjCntr) data.getSerializableExtra("ARG.select");
					// The selected counterparty goes to whichever side opened the selector.
					switch (fromToView.getCntrViewId()) {
						case R.id.tv_from:
							doc.setFromCntr(cntr);
							break;
						case R.id.tv_to:
							doc.setToCntr(cntr);
							break;
					}
					// -1 marks a missing discount extra. A value of 0 or more replaces the
					// document's discount percent and ratio and is spread over the lines.
					Double discount = data.getDoubleExtra("ARG.discount", -1.0);
					if (discount >= 0) {
						doc.setDiscountPercent(discount);
						doc.setDiscountRatio(doc.getDiscountPercent());
						doc.distributeDiscount();
					}
					fromToView.setDoc(doc);

					if (listener != null) {
						Bundle bundle = new Bundle();
						// The host is told about a store under code 118 and about any other
						// counterparty under code 119.
						if (cntr.getCntrType().getCntrsValue() == Enums.Cntrs.STORE) {
							bundle.putSerializable("store", cntr);
							listener.onFragmentResult(118, bundle);
						} else {
							bundle.putSerializable("contragent", cntr);
							listener.onFragmentResult(119, bundle);
						}
					}
					// For an unposted inventory, each line's qty is recomputed as its counted
					// total minus getCostForDoc, because getCostForDoc is read after the
					// counterparty change above.
					if (doc.isChangeInventory() && !doc.getStatus()) {
						for (CstObjProductToDoc p : doc.getProducts()) {
							p.setQty(p.getTotal() - p.getProduct().getCostForDoc(doc));
						}
					}
					// Choosing a store reprices the lines of sales, sale returns and change-out
					// documents and shows a toast. Choosing a client on a sale only shows the
					// discount toast. Each toast sits in a try block, so a failure there cannot
					// stop the refresh below.
					switch (doc.getDocType().getDocsValue()) {
						case SALE:
							if (cntr.getCntrType().getCntrsValue() == Enums.Cntrs.STORE) {
								for (CstObjProductToDoc productToDoc : doc.getProducts()) {
									productToDoc.setPrice(productToDoc.getProduct().getPriceForDoc(doc));
								}
							}
							if (cntr.getCntrType().getCntrsValue() == Enums.Cntrs.STORE) {
								try {
									Toast.makeText(getContext(), R.string.toast_msg_prices_changed_by_store,
											Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if (cntr.getCntrType().getCntrsValue() == Enums.Cntrs.CLIENT) {
								try {
									Toast.makeText(getContext(), R.string.toast_msg_discount_changed_by_client,
											Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							break;
						case RETURN_SALE:
							if (cntr.getCntrType().getCntrsValue() == Enums.Cntrs.STORE) {
								for (CstObjProductToDoc productToDoc : doc.getProducts()) {
									productToDoc.setPrice(productToDoc.getProduct().getPriceForDoc(doc));
								}
							}
							if (cntr.getCntrType().getCntrsValue() == Enums.Cntrs.STORE) {
								try {
									Toast.makeText(getContext(), R.string.toast_msg_prices_changed_by_store,
											Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							break;
						case CHANGE:
							if (doc.isChangeOut()) {
								if (cntr.getCntrType().getCntrsValue() == Enums.Cntrs.STORE) {
									for (CstObjProductToDoc productToDoc : doc.getProducts()) {
										productToDoc.setPrice(productToDoc.getProduct().getPriceForDoc(doc));
									}
								}
								if (cntr.getCntrType().getCntrsValue() == Enums.Cntrs.STORE) {
									try {
										Toast.makeText(getContext(), R.string.toast_msg_prices_changed_by_store,
												Toast.LENGTH_SHORT).show();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							break;
					}
					refreshDoc();
				}
				break;
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The action bar is captured once here; the cast requires the host to be an
		// AppCompatActivity.
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		UtilsLog.logCaller();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		UtilsLog.logCaller();
		return inflater.inflate(R.layout.frg_operation_doc_tab_document, container, false);
	}

	@Override
	public void onDestroy() {
		UtilsLog.logCaller();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		UtilsLog.logCaller();
		super.onDetach();
	}

	@Override
	public void onPause() {
		UtilsLog.logCaller();
		super.onPause();
	}

	@Override
	public void onResume() {
		UtilsLog.logCaller();
		super.onResume();
		Log.v(LOG_TAG, "doc.getListSize() -> " + doc.getProductCount());
		if (appBarLayout != null) {
			appBarLayout.setExpanded(expandAppBarOnResume);
			expandAppBarOnResume = false;
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		UtilsLog.logCaller();
		UtilsLog.logVerbose("outState", "outState -> " + outState.hashCode());
		super.onSaveInstanceState(outState);
		// outState is cleared after super, so the bundle keeps only what Bridge then writes,
		// including the @State field doc.
		outState.clear();
		Bridge.saveInstanceState(this, outState);
		UtilsLog.logVerbose(LOG_TAG, "onSaveInstanceState() Fin");
	}

	@Override
	public void onStart() {
		UtilsLog.logCaller();
		super.onStart();
	}

	@Override
	public void onStop() {
		UtilsLog.logCaller();
		super.onStop();
	}

	@Override
	public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		UtilsLog.logCaller();

		// The working copy is built from the argument first, then Bridge may overwrite it with
		// saved state. Both steps must finish before bindFieldViews, which reads doc.
		this.doc = new CstObjDoc((CstObjDoc) getArguments().getSerializable("ARG.data"));
		Bridge.restoreInstanceState(this, savedInstanceState);

		UtilsLog.logVerbose(LOG_TAG, "doc >> " + this.doc);

		//Find fields and buttons
		bindFieldViews(view);

		appBarLayout = view.findViewById(R.id.appbarLayout);
		expandAppBarOnResume = doc.getProducts().isEmpty();

		totalLayout = view.findViewById(R.id.ll_total);
		// Tapping the totals panel shows or hides the subtotal rows, but only for sales, sale
		// returns and inventory documents.
		totalLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (subtotalLayout != null &&
						(doc.isSale()
								|| doc.isReturnSale()
								|| doc.isChangeInventory())) {
					subtotalLayout.setVisibility(
							subtotalLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			}
		});

		subtotalLayout = view.findViewById(R.id.ll_subtotal);
		vatLayout = view.findViewById(R.id.ll_vat);
		subtotalText = view.findViewById(R.id.tv_subtotal);
		discountText = view.findViewById(R.id.tv_discount);
		totalText = view.findViewById(R.id.tv_total);
		vatText = view.findViewById(R.id.tv_vat);

		TextView subLabel = view.findViewById(R.id.lbl_subtotal);
		TextView disLabel = view.findViewById(R.id.lbl_discount);
		TextView ttlLabel = view.findViewById(R.id.lbl_total);
		// Sets the starting visibility of the totals rows by document type. For inventory, the
		// subtotal and discount rows are relabelled to match the sums updateTotals puts there.
		// Movement and unknown types hide the whole panel.
		switch (doc.getDocType().getDocsValue()) {
			case SALE:
				subtotalLayout.setVisibility(View.VISIBLE);
				totalLayout.setVisibility(View.VISIBLE);
				vatLayout.setVisibility(View.VISIBLE);
				break;
			case PURCHASE:
				subtotalLayout.setVisibility(View.GONE);
				totalLayout.setVisibility(View.VISIBLE);
				vatLayout.setVisibility(View.GONE);
				break;
			case RETURN_SALE:
				subtotalLayout.setVisibility(View.GONE);
				totalLayout.setVisibility(View.VISIBLE);
				vatLayout.setVisibility(View.VISIBLE);
				break;
			case RETURN_PURCHASE:
				subtotalLayout.setVisibility(View.GONE);
				totalLayout.setVisibility(View.VISIBLE);
				vatLayout.setVisibility(View.GONE);
				break;
			case CHANGE:
				if (doc.isChangeInventory()) {
					subtotalLayout.setVisibility(View.VISIBLE);
					totalLayout.setVisibility(View.VISIBLE);
					subLabel.setText(R.string.title_sum_calc_dbl_dt);
					disLabel.setText(R.string.title_sum_delta_dbl_dt);
				} else {
					subtotalLayout.setVisibility(View.GONE);
					totalLayout.setVisibility(View.VISIBLE);
				}
				vatLayout.setVisibility(View.GONE);
				break;
			case MOVEMENT:
				subtotalLayout.setVisibility(View.GONE);
				totalLayout.setVisibility(View.GONE);
				vatLayout.setVisibility(View.GONE);
				break;
			default:
				subtotalLayout.setVisibility(View.GONE);
				totalLayout.setVisibility(View.GONE);
				vatLayout.setVisibility(View.GONE);
				break;
		}


		listView = view.findViewById(R.id.list);
		listView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(App.getContext());
		listView.setLayoutManager(layoutManager);
		// Set adapter
		if (doc.isChangeInventory()) {
			// The inventory adapter is also cast to the sticky header interface below, so it must
			// implement that interface.
			adapter = new AdapterProductListInventoryV2(doc, this, this);
		} else {
			adapter = new AdapterProductListDoc(doc, this, this);
		}
		listView.setAdapter(adapter);

		// Any change in scroll state clears the adapter's selection.
		listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull final RecyclerView recyclerView, final int newState) {
				adapter.onSelectionReset();
			}
		});
		if (doc.isChangeInventory()) {
			listView.addItemDecoration(
					new RFHeaderItemDecoration(listView, (RFHeaderItemDecoration.StickyHeaderInterface) adapter));
		}

		if (actionBar != null && doc != null) {
			actionBar.setTitle(doc.getTitle());
			actionBar.setSubtitle(UtilsConverter.formatDateTime(1, 3, doc.getDate() * 1000L));
		}

		// Totals are drawn once before any edit, and then every field view that exists receives
		// the document.
		updateTotals();

		if (fromToView != null) {
			fromToView.setDoc(doc);
		}
		if (numberView != null) {
			numberView.setDoc(doc);
		}
		if (dateView != null) {
			dateView.setDoc(doc);
		}
		if (statusView != null) {
			statusView.setDoc(doc);
		}
		if (stateView != null) {
			stateView.setDoc(doc);
		}
		if (commentView != null) {
			commentView.setDoc(doc);
		}
		if (discountView != null) {
			discountView.setDoc(doc);
		}
		if (priceView != null) {
			priceView.setDoc(doc);
		}
		if (outBasedView != null) {
			outBasedView.setDoc(doc);
		}
	}

	@Override
	public void onItemClick(final View view, final int pos, final Object position) {
		// Only product lines react. A negative position goes to the listener under code 126.
		// Inventory lines and lines with nonzero qty go out under code 105. A zero-qty line on any
		// other document is put back on the document through addDocProduct.
		if (position instanceof CstObjProductToDoc) {
			CstObjProductToDoc item = (CstObjProductToDoc) position;
			if (pos < 0) {
				TypeSelect type = new TypeSelect(Enums.Selects.PRODUCT_DOC, position);
				if (listener != null) {
					listener.onTypeSelected(126, type);
				}
			} else if (doc.isChangeInventory()) {
				TypeSelect type = new TypeSelect(Enums.Selects.PRODUCT_DOC, position);
				if (pos < 0 && listener != null) {
					listener.onTypeSelected(126, type);
					refreshDoc();
				} else if (listener != null) {
					listener.onTypeSelected(105, type);
				}
			} else if (item.getQty().doubleValue() != 0.0) {
				TypeSelect type = new TypeSelect(Enums.Selects.PRODUCT_DOC, position);
				if (listener != null) {
					listener.onTypeSelected(105, type);
				}
			} else {
				addDocProduct(item);
			}
		}
	}

	@Override
	public void onButtonReset() {
		//NOOP
	}
}
