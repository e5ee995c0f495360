/*
 * Turns HMS scan-kit barcode reads into product lines for a document that arrives through the
 * shared static bundle LibCons.DATA_TRANSFER. onCreate loads the document, the product catalogue
 * and any lines the document already has, then starts the camera view. Each scan pauses the
 * scanner. The code is resolved by processRemoteProduct when it carries a weight for a known PLU
 * code, and by processBarcode otherwise, and either path builds a line whose price and stock
 * ceiling depend on the document type. The line is then edited in a bottom sheet or stored in
 * mProductsSelected at once. Dismissing a sheet or snackbar resumes scanning, or
 * finishWithSelection returns every line through the same shared bundle.
 */
package com.mellelor.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.AdapterSimpleSpinnerDropDown;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjProductToDoc;
import com.mellelor.interfaces.IntrActionFromDlg;
import com.mellelor.lib.LibCons;
import com.mellelor.lib.LibErrors;
import com.mellelor.lib.LibNumberInputFilter;
import com.mellelor.lib.LibPriceInputFilter;
import com.mellelor.lib.LibQtyInputFilter;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.ml.scan.HmsScan;
import com.livefront.bridge.Bridge;

import icepick.State;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity to select Doc product
 */
public class ActHmsBCProductToDoc extends ActHmsBC implements IntrActionFromDlg
{
	/**
	 * Log tag, and also the request tag handed to UtilsHttpHelper.getAllProducts.
	 */
	public static final String TAG = "ActHmsBCProductToDoc";

	/**
	 * Document being filled; it is read from the shared bundle in onCreate and then replaced by
	 * the saved value when the activity is recreated.
	 */
	@State
	CstObjDoc mDoc;

	/**
	 * Catalogue searched by processBarcode, keyed by product id; LinkedHashMap keeps load order,
	 * so the first barcode match in that order wins.
	 */
	@State LinkedHashMap<String, CstObjProduct> mProducts;
	/**
	 * Lines chosen so far, keyed by product id, so scanning the same product again updates one
	 * entry instead of adding a second one; null until onCreate seeds it.
	 */
	@State LinkedHashMap<String, CstObjProductToDoc> mProductsSelected = null;
	/**
	 * Raw text of the most recent scan; set to an empty string on first start so it is never null
	 * afterwards.
	 */
	@State String mLastBarcode;

	// Quantity already on documents, used by the inventory sheet
	Double mQtyOnDocs = 0d;

	/**
	 * Finished with changes
	 */
	public void finishWithSelection()
	{
		// Only a boolean flag travels in the Intent; the caller must read the actual list from
		// LibCons.DATA_TRANSFER under the same "ARG.contain" key.
		Intent result = new Intent();
		// The list follows the map's insertion order, and re-putting an existing product id keeps
		// its first position, so lines stay in the order they were first added.
		LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", new ArrayList<>(mProductsSelected.values()));
		result.putExtra("ARG.contain", true);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * OK in the toolbar returns the current selection; it does not close any open bottom sheet
	 * first.
	 */
	private void onOkClicked(View view)
	{
		finishWithSelection();
	}

	@Override
	protected void setupOkButton()
	{
		// The layout may lack this button, so the listener is attached only when it is found.
		ImageButton ok = findViewById(R.id.btn_ok);
		if (ok != null)
			ok.setOnClickListener(this::onOkClicked);
	}

	@Override
	public void onBackPressed()
	{
		// Back does not discard work: it returns the selection with RESULT_OK just like the OK
		// button.
		finishWithSelection();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Read before state restoration, so on a fresh start the document comes from the caller,
		// and on recreation the restored @State value below overwrites it.
		mDoc = (CstObjDoc) LibCons.DATA_TRANSFER.bundle.getSerializable("ARG.contain");

		// Must run after super.onCreate and before the null checks that follow, so restored maps
		// and barcode are kept and not rebuilt.
		Bridge.restoreInstanceState(this, savedInstanceState);

		// The catalogue is rebuilt only when nothing was restored or the restored map is empty.
		if (mProducts == null || mProducts.isEmpty())
		{
			// Cached products are copied into a new map, so the puts from the network callback
			// never touch the cache map itself.
			mProducts = new LinkedHashMap<>(UtilsNetwork.getProducts());

			if (mProducts.isEmpty())
			{
				// Fallback when the cache is empty: the request is asynchronous, so scans made
				// before the response arrives search an empty map and show "not found".
				UtilsHttpHelper.getAllProducts(TAG, new UtilsHttpHelper.ResponseJSON()
				{
					@Override
					public void onError(String err)
					{
						LibErrors.dispatchErrorMessage(err, null);
						UtilsLog.logError(TAG, err);
					}

					@Override
					public void onSuccess(JSONObject response)
					{
						// A response counts as success only when "status" is true; otherwise its
						// numeric "error" code, or 0 for a null response, is passed to LibErrors.
						if (response != null && response.optBoolean("status", false))
						{
							JSONArray jsonArray = response.optJSONArray("data");
							if (jsonArray != null)
							{
								// Entries that fromJson cannot parse come back as null and are
								// skipped; a repeated product id replaces the earlier entry in
								// place.
								for (int i = 0, count = jsonArray.length(); i < count; i++)
								{
									CstObjProduct item = CstObjProduct.fromJson(jsonArray.optJSONObject(i));
									if (item != null)
										mProducts.put(item.getId(), item);
								}
							}
						}
						else
							LibErrors.dispatchError(response != null ? response.optInt("error", 0) : 0, null);
					}
				});
			}
		}

		// Seeded once per activity life: a restored selection is kept as it is, so edits made
		// before a rotation are not reset to the document's lines.
		if (mProductsSelected == null)
		{
			mProductsSelected = new LinkedHashMap<>();
			if (mDoc != null)
			{
				ArrayList<CstObjProductToDoc> items = mDoc.getProducts();
				if (items != null && !items.isEmpty())
				{
					// Existing lines are keyed by product id, so if the document holds two lines
					// for the same product only the later one survives here.
					for (CstObjProductToDoc item : items)
						mProductsSelected.put(item.getProduct().getId(), new CstObjProductToDoc(item));
				}
			}
		}

		if (mLastBarcode == null) mLastBarcode = "";

		// Scan results arrive through this callback; initRemoteView comes from the superclass.
		initRemoteView(savedInstanceState, new OnResultCallback()
		{
			@Override
			public void onResult(HmsScan[] hmsScans)
			{
				// Scanning pauses first so one code in view is not handled again while its line is
				// built; each later path resumes it through a snackbar or sheet dismissal, or
				// finishes the activity.
				scanView.pauseContinuouslyScan();
				// An empty or missing read is ignored and scanning continues at once, without beep
				// or lookup.
				if (hmsScans == null || hmsScans.length <= 0 || hmsScans[0] == null || TextUtils.isEmpty(hmsScans[0].getOriginalValue()))
				{
					scanView.resumeContinuouslyScan();
					return;
				}
				String text = hmsScans[0].getOriginalValue();
				// Feedback is given only for a non-empty read, before the product lookup, so the
				// user hears a beep even when the product is not found.
				playBeepAndVibrate();
				processBarcode(text);
			}
		});
	}

	/**
	 * Find product by PLU code and add it with the given weight
	 *
	 * @param barcode PLU code
	 * @param weight  Weight
	 */
	private void processRemoteProduct(String barcode, double weight)
	{
		// The PLU code is looked up with UtilsNetwork.getProductByBarcode rather than in
		// mProducts; the weight becomes the line's quantity (or inventory total), and the
		// "scan_request_qty" preference decides between showing the PLU sheet and storing the line
		// at once.
		CstObjProduct product = UtilsNetwork.getProductByBarcode(barcode);
		CstObjProductToDoc doc;
		if (product != null)
		{
			// SALE and RETURN_SALE accept any product; the stock-moving types below reject
			// services and sets.
			switch (mDoc.getDocType().getValue())
			{
				case SALE:
				case RETURN_SALE:
				{
					break;
				}
				case PURCHASE:
				case MOVEMENT:
				case CHANGE:
				case RETURN_PURCHASE:
				{
					// Services and sets cannot take part in these documents, so the scan ends with
					// a message, and scanning resumes when the snackbar closes.
					if (product.isService() || product.isSet())
					{
						Snackbar snackbar = Snackbar.make(scanView, R.string.toast_no_set_in_inventory_doc, Snackbar.LENGTH_SHORT);
						// Snackbar callbacks keep the scanner idle while the message is shown and
						// restart it when the message goes away; the same pattern repeats for
						// every message below.
						snackbar.addCallback(new Snackbar.Callback()
						{
							@Override
							public void onDismissed(Snackbar transientBottomBar, int event)
							{
								scanView.resumeContinuouslyScan();
							}

							@Override
							public void onShown(Snackbar transientBottomBar)
							{
								scanView.pauseContinuouslyScan();
							}
						});
						snackbar.show();
						return;
					}
					break;
				}
			}

			// With quantity requests on, the line is only prepared here and stored when OK is
			// pressed in the PLU sheet; with them off, it is stored straight away.
			if (App.getPrefs().getBoolean("scan_request_qty", true))
			{
				// An existing line gets the new weight added to it, while a new line starts from
				// the weight alone.
				boolean inSelected = mProductsSelected.containsKey(product.getId());
				if (inSelected)
				{
					// The sheet works on a new object built from the stored line, so the map entry
					// changes only when onSheetButton puts it back on OK.
					doc = new CstObjProductToDoc(mProductsSelected.get(product.getId()));
					doc.setExtra(weight);
					if (mDoc.isChangeInventory())
					{
						// Inventory lines keep the counted amount in total and the difference in
						// qty, e.g. total 2.5 plus weight 0.4 gives 2.9, and qty becomes 2.9 minus
						// getCostForDoc.
						doc.setTotal(doc.getTotal() + weight);
						// extra holds only the weight of this scan; the PLU sheet displays it.
						doc.setQty(doc.getTotal() - product.getCostForDoc(mDoc));
					}
					else
						doc.addQty(weight);
				}
				else
				{
					// A new line is priced from getPriceForDoc, and its total is the value
					// compared against qty in the sheets' stock checks.
					doc = new CstObjProductToDoc(product);
					doc.setQty(weight);
					doc.setExtra(weight);
					doc.setPrice(product.getPriceForDoc(mDoc));
					// For a new inventory line the weight is the whole counted total, so qty is
					// that weight minus getCostForDoc.
					if (mDoc.isChangeInventory())
					{
						doc.setTotal(weight);
						doc.setQty(weight - product.getCostForDoc(mDoc));
					}
					else if (mDoc.isSale() || mDoc.isReturnPurchase() || mDoc.isChangeOut() || mDoc.isMovement())
					{
						// For outgoing documents the total comes from getCostForDoc, so quantities
						// above it are flagged in the sheets.
						doc.setTotal(product.getCostForDoc(mDoc));
					}
					else
					{
						// Incoming documents get Double.MAX_VALUE as total, so a check of the form
						// qty > total can never fail for them.
						doc.setTotal(Double.MAX_VALUE);
					}
					// Sales use the larger of the document discount and the product discount, e.g.
					// 5 and 10 give 10.
					if (mDoc.isSale())
						doc.setDiscountPercent(mDoc.getDiscountPercent() > product.getDiscount() ? mDoc.getDiscountPercent() : product.getDiscount());
				}
				// The PLU sheet only confirms the weighed line; it has no quantity or price
				// editing.
				showOperationSheet(R.id.ll_bs_operation_plu, doc);
			}
			else
			{
				// Same line building as above, minus the extra field, because no sheet will
				// display it.
				CstObjProductToDoc doc1;
				boolean inSelected = mProductsSelected.containsKey(product.getId());
				if (inSelected)
				{
					doc1 = new CstObjProductToDoc(mProductsSelected.get(product.getId()));
					if (mDoc.isChangeInventory())
					{
						doc1.setTotal(doc1.getTotal() + weight);
						doc1.setQty(doc1.getTotal() - product.getCostForDoc(mDoc));
					}
					else
						doc1.addQty(weight);
				}
				else
				{
					doc1 = new CstObjProductToDoc(product);
					doc1.setQty(weight);
					doc1.setPrice(product.getPriceForDoc(mDoc));
					if (mDoc.isChangeInventory())
					{
						doc1.setTotal(weight);
						doc1.setQty(weight - product.getCostForDoc(mDoc));
					}
					else if (mDoc.isSale() || mDoc.isReturnPurchase() || mDoc.isChangeOut() || mDoc.isMovement())
					{
						doc1.setTotal(product.getCostForDoc(mDoc));
					}
					else
					{
						doc1.setTotal(Double.MAX_VALUE);
					}
					if (mDoc.isSale())
						doc1.setDiscountPercent(mDoc.getDiscountPercent() > product.getDiscount() ? mDoc.getDiscountPercent() : product.getDiscount());
				}
				// Stored directly: a product already in the map is replaced in place with the
				// updated line.
				mProductsSelected.put(doc1.getProduct().getId(), doc1);

				// With continuous scanning the user gets a short confirmation and scanning resumes
				// when it closes; otherwise the activity returns after this single item.
				if (App.getPrefs().getBoolean("scan_continuous", true))
				{
					// The snackbar's own views are replaced by a multi-line text layout, so long
					// product names are not cut to one line.
					Snackbar snackbar = Snackbar.make(scanView, "", Snackbar.LENGTH_SHORT);
					View lay = LayoutInflater.from(ActHmsBCProductToDoc.this).inflate(R.layout.lay_single_tv_multiline, null);
					((ViewGroup) snackbar.getView()).removeAllViews();
					((ViewGroup) snackbar.getView()).addView(lay);
					// For inventory the message shows the counted total, otherwise the line
					// quantity, each divided by pack size, e.g. qty 12 with pack size 6 shows 2 in
					// the pack's unit.
					if (mDoc.isChangeInventory())
					{
						((TextView) lay.findViewById(R.id.text)).setText(App.getAppContext().getString(R.string.toast_item_is_adding_to_doc,
								doc1.getProduct().getName(),
								UtilsConverter.formatNumberWithUnit(doc1.getTotal() / doc1.getPackQty(), 3, doc1.getPackName())));
					}
					else
					{
						((TextView) lay.findViewById(R.id.text)).setText(App.getAppContext().getString(R.string.toast_item_is_adding_to_doc,
								doc1.getProduct().getName(),
								UtilsConverter.formatNumberWithUnit(doc1.getQty() / doc1.getPackQty(), 3, doc1.getPackName())));
					}
					snackbar.addCallback(new Snackbar.Callback()
					{
						@Override
						public void onDismissed(Snackbar transientBottomBar, int event)
						{
							scanView.resumeContinuouslyScan();
						}

						@Override
						public void onShown(Snackbar transientBottomBar)
						{
							scanView.pauseContinuouslyScan();
						}
					});
					snackbar.show();
				}
				else
					finishWithSelection();
			}
		}
		else
		{
			// No product for this PLU code: the user is told, and scanning resumes after the
			// message.
			Snackbar snackbar = Snackbar.make(scanView, R.string.toast_item_is_not_found, Snackbar.LENGTH_SHORT);
			snackbar.addCallback(new Snackbar.Callback()
			{
				@Override
				public void onDismissed(Snackbar transientBottomBar, int event)
				{
					scanView.resumeContinuouslyScan();
				}

				@Override
				public void onShown(Snackbar transientBottomBar)
				{
					scanView.pauseContinuouslyScan();
				}
			});
			snackbar.show();
		}
	}

	/**
	 * Process barcode and find product
	 *
	 * @param barcode Barcode
	 */
	private void processBarcode(String barcode)
	{
		// Every read is recorded here, including those that end as weighted PLU items or "not
		// found".
		mLastBarcode = barcode;
		CstObjProductToDoc doc;
		CstObjProduct product = null;
		// Barcodes carrying a PLU code and a positive weight for a product known to UtilsNetwork
		// go the weighted route; any other barcode is matched against the catalogue's own barcodes
		// below.
		String plu = UtilsStatic.parsePluCode(barcode);
		Double weight = UtilsStatic.parsePluWeight(barcode);
		// Barcode with an embedded weight for a known PLU code
		if (!TextUtils.isEmpty(plu) && weight > 0 && UtilsNetwork.hasProductBarcode(plu))
		{
			processRemoteProduct(plu, weight);
			return;
		}
		// Linear search over mProducts; a product with an empty barcode never matches, and the
		// first product accepted by ActBarcodeProductToDoc.containsBarcode is taken.
		switch (mDoc.getDocType().getValue())
		{
			case SALE:
			{
				for (CstObjProduct item : mProducts.values())
				{
					if (!TextUtils.isEmpty(item.getBarcode()) && ActBarcodeProductToDoc.containsBarcode(item.getBarcode(), barcode))
					{
						product = item;
						break;
					}
				}
				break;
			}
			case PURCHASE:
			case MOVEMENT:
			case CHANGE:
			case RETURN_PURCHASE:
			{
				// Stock-moving types find the product the same way but reject services and sets as
				// soon as the first match turns out to be one.
				for (CstObjProduct item : mProducts.values())
				{
					if (!TextUtils.isEmpty(item.getBarcode()) && ActBarcodeProductToDoc.containsBarcode(item.getBarcode(), barcode))
					{
						// The search stops at this first match, so a later product with the same
						// barcode is never tried.
						if (item.isService() || item.isSet())
						{
							Snackbar snackbar = Snackbar.make(scanView, R.string.toast_no_set_in_inventory_doc, Snackbar.LENGTH_SHORT);
							snackbar.addCallback(new Snackbar.Callback()
							{
								@Override
								public void onDismissed(Snackbar transientBottomBar, int event)
								{
									scanView.resumeContinuouslyScan();
								}

								@Override
								public void onShown(Snackbar transientBottomBar)
								{
									scanView.pauseContinuouslyScan();
								}
							});
							snackbar.show();
							return;
						}
						product = item;
						break;
					}
				}
				break;
			}
			default:
			{
				for (CstObjProduct item : mProducts.values())
				{
					if (!TextUtils.isEmpty(item.getBarcode()) && ActBarcodeProductToDoc.containsBarcode(item.getBarcode(), barcode))
					{
						product = item;
						break;
					}
				}
				break;
			}
		}

		// When a product is found, it gets either a line built from its stored entry or a fresh
		// line priced by document type.
		if (product != null)
		{
			// Re-scanning a product already chosen continues from its stored line rather than
			// starting over.
			boolean inSelected = mProductsSelected.containsKey(product.getId());
			if (inSelected)
			{
				doc = new CstObjProductToDoc(mProductsSelected.get(product.getId()));
				if (App.getPrefs().getBoolean("scan_request_qty", true))
				{

				}
				else
				{
					// Without the quantity sheet a repeat scan counts one more unit: inventory
					// adds 1 to the counted total, and other documents add one whole pack, e.g.
					// qty 12 with pack size 6 becomes 18.
					if (mDoc.isChangeInventory())
					{
						doc.setTotal(doc.getTotal() + 1);
						doc.setQty(doc.getTotal() - product.getCostForDoc(mDoc));
					}
					else
						doc.addQty(doc.getPackQty());
				}
			}
			else
			{
				// A new line gets its price and stock ceiling by document type; the default branch
				// covers types not listed.
				doc = new CstObjProductToDoc(product);
				switch (mDoc.getDocType().getValue())
				{
					default:
					{
						// Types without a listed case get no ceiling and the price from
						// getPriceForDoc.
						doc.setTotal(Double.MAX_VALUE);
						doc.setPrice(product.getPriceForDoc(mDoc));
						break;
					}
					case SALE:
					{
						// Sale lines take the larger discount, the store price, and a ceiling from
						// getCostForDoc that drives the over-stock warning in the sheet.
						doc.setDiscountPercent(mDoc.getDiscountPercent() > product.getDiscount() ? mDoc.getDiscountPercent() : product.getDiscount());
						doc.setPrice(product.getPriceForDoc(mDoc));
						doc.setTotal(product.getCostForDoc(mDoc));
						break;
					}
					case RETURN_SALE:
					{
						doc.setPrice(product.getPriceForDoc(mDoc));
						doc.setTotal(Double.MAX_VALUE);
						break;
					}
					case PURCHASE:
					{
						doc.setTotal(Double.MAX_VALUE);
						// Purchases are priced at the product's purchase price and have no
						// quantity ceiling.
						doc.setPrice(product.getPurchase());
						break;
					}
					case MOVEMENT:
					{
						// Movements carry no price; the ceiling comes from getCostForDoc and is
						// checked by the movement sheet.
						doc.setPrice(0d);
						doc.setTotal(product.getCostForDoc(mDoc));
						break;
					}
					case CHANGE:
					{
						// CHANGE documents branch three ways: incoming ones use the purchase price
						// and no ceiling, and outgoing ones are priced by the document's price
						// setting.
						if (mDoc.isChangeIn())
						{
							doc.setPrice(doc.getProduct().getPurchase());
							doc.setTotal(Double.MAX_VALUE);
						}
						else if (mDoc.isChangeOut())
						{
							// The document's price setting picks the source; "store" and any
							// unknown value both fall back to getPriceForDoc.
							switch (mDoc.getPrice())
							{
								case "price":
								{
									doc.setPrice(doc.getProduct().getPrice());
									break;
								}
								case "cost":
								{
									doc.setPrice(doc.getProduct().getCost());
									break;
								}
								case "purchase":
								{
									doc.setPrice(doc.getProduct().getPurchase());
									break;
								}
								case "store":
								default:
								{
									doc.setPrice(doc.getProduct().getPriceForDoc(mDoc));
									break;
								}
							}
							doc.setTotal(product.getCostForDoc(mDoc));
						}
						else
						{
							// A CHANGE that is neither incoming nor outgoing starts counting at 1
							// and stores the difference from the stock held at the source
							// counterparty, or at the "" key when none is set.
							CstObjParrent part = mDoc.getFromCntr();
							doc.setTotal(1d);
							// For example, 4 in stock at that counterparty gives qty 1 − 4 = −3.
							doc.setQty(1d - product.getStockFor(part != null ? part.getId() : ""));
							// Same price sources as above, except that an unknown setting gives
							// price 0 instead of the store price.
							switch (mDoc.getPrice())
							{
								case "price":
								{
									doc.setPrice(doc.getProduct().getPrice());
									break;
								}
								case "cost":
								{
									doc.setPrice(doc.getProduct().getCost());
									break;
								}
								case "purchase":
								{
									doc.setPrice(doc.getProduct().getPurchase());
									break;
								}
								case "store":
								{
									doc.setPrice(doc.getProduct().getPriceForDoc(mDoc));
									break;
								}
								default:
								{
									doc.setPrice(0d);
									break;
								}
							}
						}
						break;
					}
					case RETURN_PURCHASE:
					{
						doc.setTotal(product.getCostForDoc(mDoc));
						doc.setPrice(product.getPurchase());
						break;
					}
				}
			}
			// With quantity requests on, the sheet is chosen by document type, and the line is
			// stored only when the sheet's OK is pressed.
			if (App.getPrefs().getBoolean("scan_request_qty", true))
			{
				// Sales get the sheet with discount and pack handling, movements a plain quantity
				// sheet, inventory the counted-total sheet, and all other types the general one.
				switch (mDoc.getDocType().getValue())
				{
					case SALE:
					{
						showOperationSheet(R.id.ll_bs_operation_max, doc);
						break;
					}
					case MOVEMENT:
					{
						showOperationSheet(R.id.ll_bs_operation_movement, doc);
						break;
					}
					case CHANGE:
					{
						if (mDoc.isChangeInventory())
							showOperationSheet(R.id.ll_bs_operation_inventory, doc);
						else
							showOperationSheet(R.id.ll_bs_operation_tipical, doc);
						break;
					}
					default:
					{
						showOperationSheet(R.id.ll_bs_operation_tipical, doc);
						break;
					}
				}
			}
			else
			{
				// Stored at once under the product id, replacing any earlier line for that
				// product.
				mProductsSelected.put(doc.getProduct().getId(), doc);
				// Same confirmation and resume-or-finish rule as for weighted items.
				if (App.getPrefs().getBoolean("scan_continuous", true))
				{
					Snackbar snackbar = Snackbar.make(scanView, "", Snackbar.LENGTH_SHORT);
					View lay = LayoutInflater.from(ActHmsBCProductToDoc.this).inflate(R.layout.lay_single_tv_multiline, null);
					((ViewGroup) snackbar.getView()).removeAllViews();
					((ViewGroup) snackbar.getView()).addView(lay);
					// Inventory shows the counted total and other types the quantity, each
					// converted to the chosen pack unit.
					if (mDoc.isChangeInventory())
					{
						((TextView) lay.findViewById(R.id.text)).setText(App.getAppContext().getString(R.string.toast_item_is_adding_to_doc,
								doc.getProduct().getName(),
								UtilsConverter.formatNumberWithUnit(doc.getTotal() / doc.getPackQty(), 3, doc.getPackName())));
					}
					else
					{
						((TextView) lay.findViewById(R.id.text)).setText(App.getAppContext().getString(R.string.toast_item_is_adding_to_doc,
								doc.getProduct().getName(),
								UtilsConverter.formatNumberWithUnit(doc.getQty() / doc.getPackQty(), 3, doc.getPackName())));
					}
					snackbar.addCallback(new Snackbar.Callback()
					{
						@Override
						public void onDismissed(Snackbar transientBottomBar, int event)
						{
							scanView.resumeContinuouslyScan();
						}

						@Override
						public void onShown(Snackbar transientBottomBar)
						{
							scanView.pauseContinuouslyScan();
						}
					});
					snackbar.show();
				}
				else
					finishWithSelection();
			}
		}
		else
		{
			// Nothing in the catalogue matched, so the user is told and scanning restarts when the
			// message closes.
			Snackbar snackbar = Snackbar.make(scanView, R.string.toast_item_is_not_found, Snackbar.LENGTH_SHORT);
			snackbar.addCallback(new Snackbar.Callback()
			{
				@Override
				public void onDismissed(Snackbar transientBottomBar, int event)
				{
					scanView.resumeContinuouslyScan();
				}

				@Override
				public void onShown(Snackbar transientBottomBar)
				{
					scanView.pauseContinuouslyScan();
				}
			});
			snackbar.show();
		}
	}

	/**
	 * Returns the id of the counterparty whose stock the inventory sheet reads: the source for
	 * outgoing types and the destination for incoming ones.
	 */
	private String getSelectionKey()
	{
		// Without a document there is no counterparty, so "" is used as the stock key.
		if (mDoc == null) return "";
		switch (mDoc.getDocType().getValue())
		{
			case CHANGE:
			case MOVEMENT:
			case RETURN_PURCHASE:
			case SALE:
			{
				// These types take goods out of the source counterparty, so its id is the key;
				// unlisted types use the source as well.
				return mDoc.getFromCntr().getId();
			}
			case PURCHASE:
			case RETURN_SALE:
			{
				// Purchases and sale returns bring goods into the destination counterparty, so its
				// id is used.
				return mDoc.getToCntr().getId();
			}
			default:
			{
				return mDoc.getFromCntr().getId();
			}
		}
	}

	/**
	 * Show operation bottom sheet
	 *
	 * @param idResLayout Operation sheet ID
	 * @param doc1        CstObjProductToDoc
	 */
	private void showOperationSheet(int idResLayout, CstObjProductToDoc doc1)
	{
		// Builds one bottom sheet per call around doc1; the layout is chosen by idResLayout, and
		// every control writes straight into doc1 so totals stay current.
		BottomSheetDialog sheet = new BottomSheetDialog(ActHmsBCProductToDoc.this, R.style.BSDialogStyle);
		// Every dismissal, whether by OK or by swiping away, ends in onSheetDismissed, which
		// resumes scanning or finishes.
		sheet.setOnDismissListener(this::onSheetDismissed);
		// One listener serves the OK button of every layout; it stores doc1 and closes the sheet.
		View.OnClickListener listener = b -> onSheetButton(doc1, sheet, b);
		View sheetDetailLay = null;
		switch (idResLayout)
		{
			case R.id.ll_bs_operation_inventory:
			{
				// Inventory sheet: the user enters the counted total, and the difference from the
				// stock already recorded is shown as a delta.
				sheetDetailLay = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_inventory, null, false);
				sheetDetailLay.findViewById(R.id.btn_ok).setOnClickListener(listener);
				((TextView) sheetDetailLay.findViewById(R.id.tv_name)).setText(doc1.getProduct().getName());
				final AppCompatEditText qty = sheetDetailLay.findViewById(R.id.et_qty);
				// Sets take a plain number filter and other products the quantity filter.
				qty.setFilters(new InputFilter[]{doc1.getProduct().getProductType().getValue() == Enums.Products.SET ? new LibNumberInputFilter() : new LibQtyInputFilter()});
				final TextView onDocs = sheetDetailLay.findViewById(R.id.tv_to_doc);
				final TextView delta = sheetDetailLay.findViewById(R.id.tv_delta);
				ImageView plus = sheetDetailLay.findViewById(R.id.iv_qty_plus);
				plus.setOnClickListener(view -> incrementQty(doc1, qty, view));
				final ImageView minus = sheetDetailLay.findViewById(R.id.iv_qty_minus);
				minus.setOnClickListener(view -> decrementQty(doc1, qty, view));
				// mQtyOnDocs is shared with incrementQty, decrementQty and the watcher below, so
				// it is reset each time this sheet opens and then loaded from the product's stock
				// for the counterparty key.
				String docId = getSelectionKey();
				mQtyOnDocs = 0d;
				// When the product has no stock entry for that key, the recorded quantity stays 0.
				if (doc1.getProduct().getStock().containsKey(docId)) mQtyOnDocs = doc1.getProduct().getStock().get(docId);
				if (onDocs != null) onDocs.setText(getString(R.string.lbl_on_documents) + ": " + UtilsConverter.formatNumberWithUnit(mQtyOnDocs, 3, doc1.getPackName()));
				qty.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
						
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{

					}

					@Override
					public void afterTextChanged(Editable editable)
					{
						UtilsLog.logVerbose(TAG, "afterTextChanged QTY");
						// Unparseable or empty text counts as 0.
						double val = UtilsStatic.parseDouble(qty.getText().toString(), 0d);
						doc1.setTotal(val);
						// qty holds the difference, e.g. a count of 8 with 5 already recorded
						// gives qty 3.
						doc1.setQty(val - mQtyOnDocs);
						if (delta != null)
							delta.setText(getString(R.string.lbl_on_delta) + ": " + UtilsConverter.formatNumberWithUnit(doc1.getQty(), 3, doc1.getPackName()));
						// The minus icon is tinted active only while the count is above zero.
						minus.setColorFilter(val > 0
								? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue)
								: ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));
					}
				});
				// Setting the text after the watcher is attached fires it once, so qty, the delta
				// label and the icon tint match the starting total.
				qty.setText(UtilsConverter.formatTrimmed(doc1.getTotal()));
				qty.selectAll();
				break;
			}
			case R.id.ll_bs_operation_max:
			{
				sheetDetailLay = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_max, null, false);
				sheetDetailLay.findViewById(R.id.btn_ok).setOnClickListener(listener);
				((TextView) sheetDetailLay.findViewById(R.id.tv_name)).setText(doc1.getProduct().getName());
				final com.google.android.material.textfield.TextInputLayout til_qty = sheetDetailLay.findViewById(R.id.til_qty);
				if (til_qty != null)
				{
					boolean checkStock = !doc1.getProduct().isService();
					if (doc1.getProduct().isSet() && doc1.getTotal() < 0) checkStock = false;
					// Flags a quantity above the stock ceiling; services are never checked, and
					// neither are sets with a negative total, e.g. total 3 and qty 5 shows the
					// warning.
					til_qty.setError(doc1.getQty() > doc1.getTotal() && doc1.getQty() > 0 && checkStock ? getString(R.string.msg_qty_upper_stock) : null);
				}
				final AppCompatEditText qty = sheetDetailLay.findViewById(R.id.et_qty);
				qty.setFilters(new InputFilter[]{doc1.getProduct().getProductType().getValue() == Enums.Products.SET ? new LibNumberInputFilter() : new LibQtyInputFilter()});
				final AppCompatEditText price = sheetDetailLay.findViewById(R.id.et_price);
				// Price stays editable only with the "document_edit_price" menu right or for a
				// free-price product.
				if (!UtilsStatic.isMenuAllowed("document_edit_price") && !doc1.getProduct().isFreePrice())
					price.setEnabled(false);
				price.setFilters(new InputFilter[]{new LibPriceInputFilter()});
				// The price field is filled before its watcher is attached, so this first setText
				// does not pass through the watcher's division by pack size.
				price.setText(UtilsConverter.formatFixedBoxed(doc1.getPrice(), 2));
				final TextView tvTotal = sheetDetailLay.findViewById(R.id.tv_total);
				tvTotal.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.formatCurrencyDigits(doc1.getSum(), 2));
				final TextView tvDiscount = sheetDetailLay.findViewById(R.id.tv_discount);
				tvDiscount.setText(getString(R.string.dtl_discount_edit) + ": " + UtilsConverter.formatCurrencyDigits(doc1.getDiscountSum(), 2) + " (" + UtilsConverter.formatPercent(doc1.getDiscountPercent() / 100, 2) + ")");
				ImageView plus = sheetDetailLay.findViewById(R.id.iv_qty_plus);
				plus.setOnClickListener(view -> incrementPackAmount(doc1, qty, price, view));
				final ImageView minus = sheetDetailLay.findViewById(R.id.iv_qty_minus);
				minus.setOnClickListener(view -> decrementPackAmount(doc1, qty, price, view));
				final Spinner spinner = sheetDetailLay.findViewById(R.id.sp_pack);
				// Pack definitions are refreshed from the logged-in product list before the
				// spinner is built, when that list has the product.
				CstObjProduct productUpdate = UtilsNetwork.getProductsLogged(false).get(doc1.getProduct().getId());
				if (productUpdate != null) doc1.getProduct().setPacks(productUpdate.getPacks());
				// With no packs the whole pack row is hidden, and quantities stay in base units.
				if (doc1.getProduct().getPacks().isEmpty())
				{
					sheetDetailLay.findViewById(R.id.ll_pack).setVisibility(View.GONE);
				}
				else
				{
					// Spinner position i is looked up in items, so the adapter labels are expected
					// in the same order: the base unit first, then the pack names.
					ArrayList<String> items = new ArrayList<>();
					items.add(doc1.getProduct().getUnit());
					items.addAll(doc1.getProduct().getPacks().keySet());
					spinner.setAdapter(new AdapterSimpleSpinnerDropDown(ActHmsBCProductToDoc.this, AdapterSimpleSpinnerDropDown.buildLabels(doc1.getProduct().getUnit(), doc1.getProduct().getPacks())));
					// A pack name the product no longer knows falls back to the base unit at
					// position 0.
					if (items.contains(doc1.getPackName()))
					{
						spinner.setSelection(items.indexOf(doc1.getPackName()));
					}
					else
					{
						// Only the name is reset here; packQty is updated by the selection
						// listener.
						doc1.setPackName(items.get(0));
						spinner.setSelection(0);
					}
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
						{
							// The line keeps qty and price per base unit; only the shown values
							// are converted to the selected pack.
							doc1.setPackName(items.get(i));
							doc1.setPackQty(doc1.getProduct().getPacks().get(items.get(i)));
							// A name with no pack entry, such as the base unit when it is not a
							// pack key, gets size 1 so the divisions below stay valid.
							if (doc1.getPackQty() == null) doc1.setPackQty(1d);
							UtilsLog.logVerbose(TAG, "Count is -> " + doc1.getPackQty());
							// For example, qty 12 with a pack of 6 shows 2, and a unit price of 10
							// shows a pack price of 60.
							qty.setText(UtilsConverter.formatTrimmed(doc1.getQty() / doc1.getPackQty()));
							// A changed price field then runs the price watcher, which divides by
							// the pack size and gets back the unit price.
							price.setText(UtilsConverter.formatFixedBoxed(doc1.getPrice() * doc1.getPackQty(), 2));
						}

						@Override
						public void onNothingSelected(AdapterView<?> adapterView)
						{

						}
					});
				}
				qty.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{

					}

					@Override
					public void afterTextChanged(Editable editable)
					{
						UtilsLog.logVerbose(TAG, "afterTextChanged QTY");
						String newQty = qty.getText().toString().trim();
						// Entered amounts are counted in packs, e.g. 3 packs of 6 store qty 18.
						doc1.setQty(UtilsStatic.parseDouble(newQty, 0d) * doc1.getPackQty());
						if (tvTotal != null) tvTotal.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.formatCurrencyDigits(doc1.getSum(), 2));
						if (tvDiscount != null)
							tvDiscount.setText(getString(R.string.dtl_discount_edit) + ": " + UtilsConverter.formatCurrencyDigits(doc1.getDiscountSum(), 2) + " (" + UtilsConverter.formatPercent(doc1.getDiscountPercent() / 100, 2) + ")");
						minus.setColorFilter(doc1.getQty() > 0
								? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue)
								: ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));
						if (til_qty != null)
						{
							boolean checkStock = !doc1.getProduct().isService();
							if (doc1.getProduct().isSet() && doc1.getTotal() < 0) checkStock = false;
							til_qty.setError(doc1.getQty() > doc1.getTotal() && doc1.getQty() > 0 && checkStock ? getString(R.string.msg_qty_upper_stock) : null);
						}
					}
				});
				price.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{

					}

					@Override
					public void afterTextChanged(Editable editable)
					{
						UtilsLog.logVerbose(TAG, "afterTextChanged ALL");
						String newPrice = price.getText().toString().trim();
						// An empty price field leaves the stored price unchanged; otherwise the
						// pack price is turned into a unit price, e.g. 60 for a pack of 6 stores
						// 10.
						if (!TextUtils.isEmpty(newPrice))
							doc1.setPrice(UtilsStatic.parseDouble(newPrice, 0d) / doc1.getPackQty());
						if (tvTotal != null) tvTotal.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.formatCurrencyDigits(doc1.getSum(), 2));
						if (tvDiscount != null)
							tvDiscount.setText(getString(R.string.dtl_discount_edit) + ": " + UtilsConverter.formatCurrencyDigits(doc1.getDiscountSum(), 2) + " (" + UtilsConverter.formatPercent(doc1.getDiscountPercent() / 100, 2) + ")");
					}
				});
				// Fires the quantity watcher once, so sum, discount, tint and stock warning match
				// the starting line.
				qty.setText(UtilsConverter.formatTrimmed(doc1.getQty() / doc1.getPackQty()));
				qty.selectAll();
				break;
			}
			case R.id.ll_bs_operation_movement:
			{
				sheetDetailLay = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_movement, null, false);
				sheetDetailLay.findViewById(R.id.btn_ok).setOnClickListener(listener);
				((TextView) sheetDetailLay.findViewById(R.id.tv_name)).setText(doc1.getProduct().getName());
				// Movement sheet: quantities are in base units with steps of one, and there are no
				// pack or price controls.
				final com.google.android.material.textfield.TextInputLayout til_qty1 = sheetDetailLay.findViewById(R.id.til_qty);
				final AppCompatEditText qty = sheetDetailLay.findViewById(R.id.et_qty);
				qty.setFilters(new InputFilter[]{doc1.getProduct().getProductType().getValue() == Enums.Products.SET ? new LibNumberInputFilter() : new LibQtyInputFilter()});
				ImageView plus = sheetDetailLay.findViewById(R.id.iv_qty_plus);
				plus.setOnClickListener(view -> incrementMovementQty(doc1, qty, view));
				final ImageView minus = sheetDetailLay.findViewById(R.id.iv_qty_minus);
				minus.setOnClickListener(view -> decrementMovementQty(doc1, qty, view));
				qty.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{

					}

					@Override
					public void afterTextChanged(Editable editable)
					{
						UtilsLog.logVerbose(TAG, "afterTextChanged QTY");
						String newQty = qty.getText().toString().trim();
						// Unlike the pack sheets, the entered number is stored as it is.
						doc1.setQty(UtilsStatic.parseDouble(newQty, 0d));
						minus.setColorFilter(doc1.getQty() > 0
								? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue)
								: ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));
						if (til_qty1 != null)
						{
							// Warns when the quantity exceeds the ceiling set from getCostForDoc.
							til_qty1.setError(doc1.getQty() > doc1.getTotal() && doc1.getQty() > 0 ? getString(R.string.msg_qty_upper_stock) : null);
						}
					}
				});
				// Triggers the watcher once so the tint and warning reflect the starting quantity.
				qty.setText(UtilsConverter.formatTrimmed(doc1.getQty()));
				qty.selectAll();
				break;
			}
			case R.id.ll_bs_operation_plu:
			{
				sheetDetailLay = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_plu, null, false);
				sheetDetailLay.findViewById(R.id.btn_ok).setOnClickListener(listener);
				((TextView) sheetDetailLay.findViewById(R.id.tv_name)).setText(doc1.getProduct().getName());
				// The PLU sheet shows only the weight of this scan, kept in extra, in the pack
				// unit's name.
				final TextView tvTotal1 = sheetDetailLay.findViewById(R.id.tv_qty);
				if (tvTotal1 != null) tvTotal1.setText(UtilsConverter.formatNumberWithUnit(doc1.getExtra(), 3, doc1.getPackName()));
				break;
			}
			case R.id.ll_bs_operation_tipical:
			{
				sheetDetailLay = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_tipical, null, false);
				sheetDetailLay.findViewById(R.id.btn_ok).setOnClickListener(listener);
				((TextView) sheetDetailLay.findViewById(R.id.tv_name)).setText(doc1.getProduct().getName());
				UtilsLog.logVerbose("TTT", "product " + doc1.getProduct().getName() + " -> " + doc1.getTotal());
				final com.google.android.material.textfield.TextInputLayout til_qty = sheetDetailLay.findViewById(R.id.til_qty);
				if (til_qty != null)
				{
					// Unlike the sale sheet, this stock check applies to services and sets too;
					// lines with a Double.MAX_VALUE total never warn.
					til_qty.setError(doc1.getQty() > doc1.getTotal() && doc1.getQty() > 0 ? getString(R.string.msg_qty_upper_stock) : null);
				}
				final AppCompatEditText qty = sheetDetailLay.findViewById(R.id.et_qty);
				qty.setFilters(new InputFilter[]{doc1.getProduct().getProductType().getValue() == Enums.Products.SET ? new LibNumberInputFilter() : new LibQtyInputFilter()});
				final AppCompatEditText price = sheetDetailLay.findViewById(R.id.et_price);
				price.setFilters(new InputFilter[]{new LibPriceInputFilter()});
				price.setText(UtilsConverter.formatFixedBoxed(doc1.getPrice(), 2));
				final TextView tvTotal = sheetDetailLay.findViewById(R.id.tv_total);
				tvTotal.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.formatCurrencyDigits(doc1.getSum(), 2));
				ImageView plus = sheetDetailLay.findViewById(R.id.iv_qty_plus);
				plus.setOnClickListener(view -> incrementPackAndUpdate(doc1, qty, price, view));
				final ImageView minus = sheetDetailLay.findViewById(R.id.iv_qty_minus);
				minus.setOnClickListener(view -> decrementPackAndUpdate(doc1, qty, price, view));
				final Spinner spinner = sheetDetailLay.findViewById(R.id.sp_pack);
				// The pack refresh and spinner below work as in the sale sheet.
				CstObjProduct productUpdate = UtilsNetwork.getProductsLogged(false).get(doc1.getProduct().getId());
				if (productUpdate != null) doc1.getProduct().setPacks(productUpdate.getPacks());
				if (doc1.getProduct().getPacks().isEmpty())
				{
					sheetDetailLay.findViewById(R.id.ll_pack).setVisibility(View.GONE);
				}
				else
				{
					ArrayList<String> items = new ArrayList<>();
					items.add(doc1.getProduct().getUnit());
					items.addAll(doc1.getProduct().getPacks().keySet());
					spinner.setAdapter(new AdapterSimpleSpinnerDropDown(ActHmsBCProductToDoc.this, AdapterSimpleSpinnerDropDown.buildLabels(doc1.getProduct().getUnit(), doc1.getProduct().getPacks())));
					if (items.contains(doc1.getPackName()))
					{
						spinner.setSelection(items.indexOf(doc1.getPackName()));
					}
					else
					{
						doc1.setPackName(items.get(0));
						spinner.setSelection(0);
					}
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
						{
							doc1.setPackName(items.get(i));
							doc1.setPackQty(doc1.getProduct().getPacks().get(items.get(i)));
							if (doc1.getPackQty() == null) doc1.setPackQty(1d);
							UtilsLog.logVerbose(TAG, "Count is -> " + doc1.getPackQty());
							qty.setText(UtilsConverter.formatTrimmed(doc1.getQty() / doc1.getPackQty()));
							price.setText(UtilsConverter.formatFixedBoxed(doc1.getPrice() * doc1.getPackQty(), 2));
						}

						@Override
						public void onNothingSelected(AdapterView<?> adapterView)
						{

						}
					});
				}
				qty.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{

					}

					@Override
					public void afterTextChanged(Editable editable)
					{
						UtilsLog.logVerbose(TAG, "afterTextChanged QTY");
						String newQty = qty.getText().toString().trim();
						// Converts the amount entered in packs back to base units before the sum
						// and stock check are refreshed.
						doc1.setQty(UtilsStatic.parseDouble(newQty, 0d) * doc1.getPackQty());
						if (tvTotal != null) tvTotal.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.formatCurrencyDigits(doc1.getSum(), 2));
						minus.setColorFilter(doc1.getQty() > 0
								? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue)
								: ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));
						if (til_qty != null)
						{
							til_qty.setError(doc1.getQty() > doc1.getTotal() && doc1.getQty() > 0 ? getString(R.string.msg_qty_upper_stock) : null);
						}
					}
				});
				price.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{

					}

					@Override
					public void afterTextChanged(Editable editable)
					{
						UtilsLog.logVerbose(TAG, "afterTextChanged ALL");
						String newPrice = price.getText().toString().trim();
						// The entered pack price is stored per base unit, and an empty field keeps
						// the old price.
						if (!TextUtils.isEmpty(newPrice))
							doc1.setPrice(UtilsStatic.parseDouble(newPrice, 0d) / doc1.getPackQty());
						if (tvTotal != null) tvTotal.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.formatCurrencyDigits(doc1.getSum(), 2));
					}
				});
				// Fires the quantity watcher once so the sum, tint and warning are current.
				qty.setText(UtilsConverter.formatTrimmed(doc1.getQty() / doc1.getPackQty()));
				qty.selectAll();
				break;
			}
			default:
				break;
		}
		// Only a recognised layout id produces a visible sheet.
		if (sheetDetailLay != null)
		{
			sheet.setContentView(sheetDetailLay);
			// The parent of the content is the sheet container that BottomSheetBehavior controls,
			// so it is only available after setContentView.
			BottomSheetBehavior.from((View) sheetDetailLay.getParent()).setHideable(true);
			// A peek height of the full display height makes the sheet open fully expanded instead
			// of half-collapsed.
			BottomSheetBehavior.from((View) sheetDetailLay.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);
			sheet.setOnShowListener(dialog -> onSheetShown(sheet, dialog));
			// The container's default background is cleared so the layout's own background and
			// shape show through.
			sheet.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
			sheet.show();
		}
	}

	/**
	 * On tablets the sheet window keeps its content width and fills the height instead of spanning
	 * the full width.
	 */
	private static void onSheetShown(BottomSheetDialog sheet, DialogInterface dialog)
	{
		if (App.isTablet())
		{
			Window window = sheet.getWindow();
			if (window != null)
				window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * Only OK stores the edited line, replacing any earlier one for the product; any other view
	 * just closes the sheet and leaves the selection unchanged.
	 */
	private void onSheetButton(CstObjProductToDoc doc1, BottomSheetDialog sheet, View btn)
	{
		// A null view is treated as id 0, which matches no case.
		int layId = btn != null ? btn.getId() : 0;
		switch (layId)
		{
			case R.id.btn_ok:
			{
				mProductsSelected.put(doc1.getProduct().getId(), doc1);
				break;
			}
		}
		// Dismissal always follows, and it reaches onSheetDismissed.
		sheet.dismiss();
	}

	/**
	 * Runs after OK and after a swipe-away alike, so a single-scan session also returns when the
	 * user just closes the sheet.
	 */
	private void onSheetDismissed(DialogInterface dialogInterface)
	{
		if (App.getPrefs().getBoolean("scan_continuous", true))
			scanView.resumeContinuouslyScan();
		else
			finishWithSelection();
	}

	/**
	 * Required by IntrActionFromDlg; no dialog results are handled here.
	 */
	@Override
	public void onDialogResult(int request, int code, Bundle bundle)
	{

	}

	/**
	 * Required by IntrActionFromDlg; no dialog actions are handled here.
	 */
	@Override
	public void onDialogAction(int code, Bundle bundle)
	{

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		UtilsLog.logCaller();
		super.onSaveInstanceState(outState);
		// Removes what the superclass wrote, so the bundle holds only what Bridge stores for the
		// @State fields.
		outState.clear();
		Bridge.saveInstanceState(this, outState);
	}

	/**
	 * Adds one pack in base units, then shows the amount in packs and the pack price, e.g. qty 6
	 * with pack 6 becomes 12, shown as 2.
	 */
	private static void incrementPackAndUpdate(CstObjProductToDoc doc, AppCompatEditText qty, AppCompatEditText price, View v)
	{
		doc.setQty(doc.getQty() + doc.getPackQty());
		qty.setText(UtilsConverter.formatTrimmed(doc.getQty() / doc.getPackQty()));
		price.setText(UtilsConverter.formatFixedBoxed(doc.getPrice() * doc.getPackQty(), 2));
	}

	/**
	 * Removes one pack but never goes below zero.
	 */
	private static void decrementPackAndUpdate(CstObjProductToDoc doc, AppCompatEditText qty, AppCompatEditText price, View v)
	{
		// For example, qty 5 with pack size 6 gives −1, which is not above 0, so qty becomes 0.
		doc.setQty(doc.getQty() - doc.getPackQty() > 0 ? doc.getQty() - doc.getPackQty() : 0d);
		qty.setText(UtilsConverter.formatTrimmed(doc.getQty() / doc.getPackQty()));
		price.setText(UtilsConverter.formatFixedBoxed(doc.getPrice() * doc.getPackQty(), 2));
	}

	/**
	 * Inventory plus: raises the counted total by one and recomputes the difference from the
	 * recorded stock in mQtyOnDocs.
	 */
	private void incrementQty(CstObjProductToDoc doc, AppCompatEditText qty, View v)
	{
		doc.setTotal(doc.getTotal() + 1);
		// Depends on mQtyOnDocs having been loaded when the inventory sheet opened.
		doc.setQty(doc.getTotal() - mQtyOnDocs);
		qty.setText(UtilsConverter.formatTrimmed(doc.getTotal()));
	}

	/**
	 * Inventory minus: lowers the counted total by one, but not below zero.
	 */
	private void decrementQty(CstObjProductToDoc doc, AppCompatEditText qty, View v)
	{
		// For example, a total of 0.5 gives −0.5, which is not above 0, so the total becomes 0;
		// the difference may still be negative.
		doc.setTotal(doc.getTotal() - 1 > 0 ? doc.getTotal() - 1 : 0d);
		doc.setQty(doc.getTotal() - mQtyOnDocs);
		qty.setText(UtilsConverter.formatTrimmed(doc.getTotal()));
	}

	/**
	 * Movement plus: adds one base unit; the field's watcher then refreshes the tint and stock
	 * warning.
	 */
	private static void incrementMovementQty(CstObjProductToDoc doc, AppCompatEditText qty, View v)
	{
		doc.setQty(doc.getQty() + 1);
		qty.setText(UtilsConverter.formatTrimmed(doc.getQty()));
	}

	/**
	 * Sale-sheet plus: same pack step as incrementPackAndUpdate, and the new text runs the
	 * quantity watcher to refresh sum and discount.
	 */
	private static void incrementPackAmount(CstObjProductToDoc doc, AppCompatEditText qty, AppCompatEditText price, View v)
	{
		doc.setQty(doc.getQty() + doc.getPackQty());
		qty.setText(UtilsConverter.formatTrimmed(doc.getQty() / doc.getPackQty()));
		price.setText(UtilsConverter.formatFixedBoxed(doc.getPrice() * doc.getPackQty(), 2));
	}

	/**
	 * Sale-sheet minus: removes one pack, clamped at zero, then redraws quantity and pack price.
	 */
	private static void decrementPackAmount(CstObjProductToDoc doc, AppCompatEditText qty, AppCompatEditText price, View v)
	{
		doc.setQty(doc.getQty() - doc.getPackQty() > 0 ? doc.getQty() - doc.getPackQty() : 0d);
		qty.setText(UtilsConverter.formatTrimmed(doc.getQty() / doc.getPackQty()));
		price.setText(UtilsConverter.formatFixedBoxed(doc.getPrice() * doc.getPackQty(), 2));
	}

	/**
	 * Movement minus: removes one base unit, never below zero, e.g. 0.4 becomes 0.
	 */
	private static void decrementMovementQty(CstObjProductToDoc doc, AppCompatEditText qty, View v)
	{
		doc.setQty(doc.getQty() - 1 > 0 ? doc.getQty() - 1 : 0d);
		qty.setText(UtilsConverter.formatTrimmed(doc.getQty()));
	}
}
