/*
 * Runs a camera barcode scanner that adds product lines to a document being edited and hands the
 * resulting selection back to the calling screen. Each detected value goes through handler2 to
 * handleMessage and on to onBarcodeScanned. Weight barcodes that carry a known PLU are passed to
 * addScannedProduct; other values are matched against the loaded catalogue by barcode. A hit
 * becomes either a copy of the product's existing line or a new line priced and capped by the
 * document type. The line is then stored straight into mProductsSelected or opened in a bottom
 * sheet, where it is stored when OK is pressed. The isScanPaused flag blocks new scans while a
 * snackbar or sheet is up, and the scan_request_qty and scan_continuous preferences choose between
 * editing and direct adding, and between scanning on and returning after one item.
 */
package com.mellelor.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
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
import com.mellelor.utils.WeakHandler;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.livefront.bridge.Bridge;

import icepick.State;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses members it does not declare (cameraPreview, cameraSource, okButton, focusRunning,
 * playScanFeedback), so it depends on ActBarcodeCapture for the camera setup. As a
 * Handler.Callback it receives the messages that handler2 carries.
 */
public class ActBarcodeProductToDoc extends ActBarcodeCapture implements IntrActionFromDlg, Handler.Callback {

    /**
     * Used as the log tag and as the task id for the catalogue download in onCreate.
     */
    public static final String TAG3 = "ActBarcodeProductToDoc";

    /**
     * Created in onCreate with this activity as its callback. onBarcodeDetected posts scanned
     * values through it as message 100 instead of processing them inside the detector callback.
     */
    private WeakHandler handler2;

    /**
     * isScanPaused starts true and is cleared in onResume, when a snackbar is dismissed, or when a
     * sheet closes in continuous mode. While it is true, onBarcodeDetected drops every detection,
     * so only one scan is processed at a time.
     */
    private boolean isBusy = false, isScanPaused = true;

    /**
     * The document being filled, read from the shared LibCons bundle in onCreate. Its type,
     * counterparties, price mode and discount decide the prices, ceilings and sheets used for each
     * scanned product.
     */
    @State
    CstObjDoc mDoc;

    /**
     * Holds the most recent raw scanned value. onCreate sets it to an empty string when nothing
     * was restored.
     */
    @State
    String mLastBarcode;

    /**
     * Catalogue keyed by product id. Barcode lookup walks it in insertion order, so when several
     * products match, the first one inserted wins.
     */
    @State
    LinkedHashMap<String, CstObjProduct> mProducts;

    @State
    LinkedHashMap<String, CstObjProductToDoc> mProductsSelected = null;

    private Random random = new Random();
    /**
     * Stock figure shown by the inventory sheet. It is shared by that sheet's text watcher and by
     * incrementQty/decrementQty, which subtract it from the counted total to get the delta. It is
     * reset to 0 each time an inventory sheet opens.
     */
    Double stockOnDocs = 0d;

    /**
     * Returns the id of the counterparty whose stock the document affects, or "" without a
     * document. CHANGE, MOVEMENT, SALE, RETURN_PURCHASE and any other type use the source
     * (getFromCntr); RETURN_SALE and PURCHASE use the destination (getToCntr). The inventory sheet
     * uses this key to look up the product's stock map.
     */
    private String getStockKey() {
        if (mDoc == null) return "";
        String key;
        switch (mDoc.getDocType().getType()) {
            case CHANGE:
            case MOVEMENT:
            case SALE:
            case RETURN_PURCHASE:
                key = mDoc.getFromCntr().getId();
                break;
            case RETURN_SALE:
            case PURCHASE:
                key = mDoc.getToCntr().getId();
                break;
            default:
                key = mDoc.getFromCntr().getId();
        }
        return key;
    }

    /**
     * Handles weight barcodes: barCode is the PLU and weight the amount decoded from the scan. The
     * weight is used as the quantity in base units and is also kept in extra, which the PLU sheet
     * displays. Unlike onBarcodeScanned, a new line always takes getPriceForDoc as its price,
     * whatever the document type.
     */
    private void addScannedProduct(String barCode, double weight) {
        // Every snackbar here is anchored to the camera preview.
        final View view = cameraPreview;
        final CstObjProduct product = UtilsNetwork.getProductByBarcode(barCode);
        if (product != null) {
            switch (mDoc.getDocType().getType()) {
                case CHANGE:
                case MOVEMENT:
                case PURCHASE:
                case RETURN_PURCHASE:
                    // For these document types, services and sets cannot be added by weight. The
                    // scan is refused and nothing is stored.
                    if (product.isService() || product.isSet()) {
                        Snackbar info = Snackbar.make(view, R.string.toast_no_set_in_inventory_doc, Snackbar.LENGTH_SHORT);
                        // Pauses scanning while the message is visible and resumes it on
                        // dismissal. Without this, the paused state set in onBarcodeScanned would
                        // never be lifted on this path.
                        info.addCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                isScanPaused = false;
                            }

                            @Override
                            public void onShown(Snackbar snackbar) {
                                isScanPaused = true;
                            }
                        });
                        info.show();
                        return;
                    }
            }

            // The preference defaults to true when it has never been set, so the editing sheet is
            // the default behaviour.
            if (App.getPrefs().getBoolean("scan_request_qty", true)) {
                CstObjProductToDoc doc;
                // A repeat scan works on a copy of the stored line, so the stored line only
                // changes when OK in the sheet puts the copy back.
                if (mProductsSelected.containsKey(product.getId())) {
                    doc = new CstObjProductToDoc(mProductsSelected.get(product.getId()));
                    doc.setExtra(weight);
                    if (mDoc.isChangeInventory()) {
                        // In inventory counting, the weight adds to the counted total and qty
                        // becomes the difference from getCostForDoc. Example: total 1.2 plus
                        // weight 0.5 gives 1.7; with getCostForDoc at 1.0, qty becomes 0.7.
                        doc.setTotal(doc.getTotal() + weight);
                        doc.setQty(doc.getTotal() - product.getCostForDoc(mDoc));
                    } else {
                        // Other document types add the scanned weight to the quantity already on
                        // the line.
                        doc.addQty(weight);
                    }
                } else {
                    doc = new CstObjProductToDoc(product);
                    doc.setQty(weight);
                    doc.setExtra(weight);
                    // New line: quantity and extra both start at the scanned weight.
                    doc.setPrice(product.getPriceForDoc(mDoc));
                    // total works as the ceiling that the sheets compare qty against, except in
                    // inventory counting, where it is the counted amount. Outgoing types get
                    // getCostForDoc as the ceiling. Other types get Double.MAX_VALUE, so the check
                    // qty > total can never trigger.
                    if (mDoc.isChangeInventory()) {
                        doc.setTotal(weight);
                        doc.setQty(weight - product.getCostForDoc(mDoc));
                    } else if (mDoc.isSale() || mDoc.isReturnPurchase() || mDoc.isChangeOut() || mDoc.isMovement()) {
                        doc.setTotal(product.getCostForDoc(mDoc));
                    } else {
                        doc.setTotal(Double.MAX_VALUE);
                    }
                    if (mDoc.isSale()) {
                        // Sales take the larger of the document's and the product's discount
                        // percent. Example: document 5 and product 10 gives 10.
                        doc.setDiscountPercent((mDoc.getDiscountPercent() > product.getDiscount()) ? mDoc.getDiscountPercent() : product.getDiscount());
                    }
                }
                // The PLU sheet only shows the weight; OK stores this line.
                showOperationSheet(R.id.ll_bs_operation_plu, doc);
            } else {
                // Direct-add path: the same line values are computed, but no sheet is shown.
                CstObjProductToDoc doc;
                if (mProductsSelected.containsKey(product.getId())) {
                    doc = new CstObjProductToDoc(mProductsSelected.get(product.getId()));
                    if (mDoc.isChangeInventory()) {
                        doc.setTotal(doc.getTotal() + weight);
                        doc.setQty(doc.getTotal() - product.getCostForDoc(mDoc));
                    } else {
                        doc.addQty(weight);
                    }
                } else {
                    doc = new CstObjProductToDoc(product);
                    doc.setQty(weight);
                    doc.setPrice(product.getPriceForDoc(mDoc));
                    if (mDoc.isChangeInventory()) {
                        doc.setTotal(weight);
                        doc.setQty(weight - product.getCostForDoc(mDoc));
                    } else if (mDoc.isSale() || mDoc.isReturnPurchase() || mDoc.isChangeOut() || mDoc.isMovement()) {
                        doc.setTotal(product.getCostForDoc(mDoc));
                    } else {
                        doc.setTotal(Double.MAX_VALUE);
                    }
                    if (mDoc.isSale()) {
                        doc.setDiscountPercent((mDoc.getDiscountPercent() > product.getDiscount()) ? mDoc.getDiscountPercent() : product.getDiscount());
                    }
                }
                // Replaces any earlier line for this product.
                mProductsSelected.put(doc.getProduct().getId(), doc);
                if (App.getPrefs().getBoolean("scan_continuous", true)) {
                    // An empty snackbar whose default content is swapped for a multiline layout,
                    // so long product names fit.
                    Snackbar info = Snackbar.make(view, "", Snackbar.LENGTH_SHORT);
                    View frame = LayoutInflater.from(this).inflate(R.layout.lay_single_tv_multiline, null);
                    ((ViewGroup) info.getView()).removeAllViews();
                    ((ViewGroup) info.getView()).addView(frame);
                    // The message shows the amount in the selected pack unit. Inventory counting
                    // shows total / packQty, other types qty / packQty. Example: qty 24 with
                    // packQty 12 is shown as 2 of that pack, formatted with 3 as the digit count.
                    if (mDoc.isChangeInventory()) {
                        ((TextView) frame.findViewById(R.id.text)).setText(App.getAppResources().getString(R.string.toast_item_is_adding_to_doc, doc.getProduct().getName(),
                                UtilsConverter.formatNumberWithUnit(doc.getTotal() / doc.getPackQty(), 3, doc.getPackName())));
                    } else {
                        ((TextView) frame.findViewById(R.id.text)).setText(App.getAppResources().getString(R.string.toast_item_is_adding_to_doc, doc.getProduct().getName(),
                                UtilsConverter.formatNumberWithUnit(doc.getQty() / doc.getPackQty(), 3, doc.getPackName())));
                    }
                    info.addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            isScanPaused = false;
                        }

                        @Override
                        public void onShown(Snackbar snackbar) {
                            isScanPaused = true;
                        }
                    });
                    info.show();
                } else {
                    // With continuous scanning off, one scanned product ends the screen at once.
                    returnSelectedProducts();
                }
            }
        } else {
            // No product has this PLU; a message is shown and scanning resumes on dismissal.
            Snackbar info = Snackbar.make(view, R.string.toast_item_is_not_found, Snackbar.LENGTH_SHORT);
            info.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    isScanPaused = false;
                }

                @Override
                public void onShown(Snackbar snackbar) {
                    isScanPaused = true;
                }
            });
            info.show();
        }
    }

    private void onDoneClick(View view) {
        // Finishes the screen with everything selected so far, just as the back button does.
        returnSelectedProducts();
    }

    /** Whether code stands in value as a whole: not as part of a longer run of letters or digits. */
    static boolean containsBarcode(String value, String code) {
        // Tries every start position where code fits inside value. Example: value
        // "4601234,4609999" and code "4609999" fail at i = 0 but match at i = 8, because the
        // preceding ',' is not a letter or digit and the code ends at the end of value.
        for (int i = 0; i + code.length() <= value.length(); i++) {
            int end = i + code.length();
            // Both neighbours must be non-alphanumeric. Example: code "460" inside "4601234" is
            // rejected at i = 0, because the next character '1' is a digit.
            if (value.startsWith(code, i)
                    && (i == 0 || !Character.isLetterOrDigit(value.charAt(i - 1)))
                    && (end == value.length() || !Character.isLetterOrDigit(value.charAt(end)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on every dismissal, including the one after OK and any close without confirming.
     * Continuous mode resumes scanning; otherwise the screen ends with the current selection.
     */
    private void onSheetDismissed(DialogInterface dialog) {
        if (App.getPrefs().getBoolean("scan_continuous", true)) {
            isScanPaused = false;
        } else {
            returnSelectedProducts();
        }
    }

    /**
     * Lowers the movement quantity by one base unit, never below 0. Example: 0.5 - 1 is not above
     * 0, so qty becomes 0. Setting the text also runs the movement sheet's watcher, which reads
     * the number back into qty.
     */
    private static void decrementPlainQty(final CstObjProductToDoc doc, final AppCompatEditText input, final View v) {
        doc.setQty((doc.getQty() - 1d > 0) ? doc.getQty() - 1d : 0d);
        input.setText(UtilsConverter.formatTrimmed(doc.getQty()));
    }

    /**
     * On large screens, the sheet window is set to wrap its content in width and fill the height,
     * instead of spanning the full width.
     */
    private static void onSheetShown(final BottomSheetDialog sheet, DialogInterface dialog) {
        if (App.isLargeScreen()) {
            Window window = sheet.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Only the OK button stores the edited copy. A null view switches on 0 and only closes the
     * sheet.
     */
    private void onSheetConfirm(final CstObjProductToDoc doc, final BottomSheetDialog sheet, final View v) {
        switch (v != null ? v.getId() : 0) {
            case R.id.btn_ok:
                // Puts the edited copy in place of the product's earlier line, keyed by product
                // id.
                mProductsSelected.put(doc.getProduct().getId(), doc);
                break;
        }
        // Dismissing the sheet runs onSheetDismissed, which resumes scanning or returns the
        // selection.
        sheet.dismiss();
    }

    /**
     * Adds one pack to qty, which is kept in base units, then shows the result in packs. Example:
     * qty 24 with packQty 12 becomes 36, and the field shows 3. Both setText calls run the sheet's
     * watchers, which read the values back through packQty.
     */
    private static void incrementPackQtyMax(final CstObjProductToDoc doc, final AppCompatEditText qtyField,
                                            final AppCompatEditText priceField, final View v) {
        doc.setQty(doc.getQty() + doc.getPackQty());
        qtyField.setText(UtilsConverter.formatTrimmed(doc.getQty() / doc.getPackQty()));
        // The price field shows the price per pack: the unit price times packQty.
        priceField.setText(UtilsConverter.formatFixedBoxed(doc.getPrice() * doc.getPackQty(), 2));
    }

    /**
     * Removes one pack, never going below 0. Example: qty 6 with packQty 12 gives -6, which is not
     * above 0, so qty becomes 0.
     */
    private static void decrementPackQtyMax(final CstObjProductToDoc doc, final AppCompatEditText qtyField,
                                            final AppCompatEditText priceField, final View v) {
        doc.setQty((doc.getQty() - doc.getPackQty() > 0) ? doc.getQty() - doc.getPackQty() : 0d);
        qtyField.setText(UtilsConverter.formatTrimmed(doc.getQty() / doc.getPackQty()));
        priceField.setText(UtilsConverter.formatFixedBoxed(doc.getPrice() * doc.getPackQty(), 2));
    }

    /**
     * Same steps as incrementPackQtyMax, applied to the fields of the tipical sheet.
     */
    private static void incrementPackQtyTypical(final CstObjProductToDoc doc, final AppCompatEditText qtyField,
                                                final AppCompatEditText priceField, final View v) {
        doc.setQty(doc.getQty() + doc.getPackQty());
        qtyField.setText(UtilsConverter.formatTrimmed(doc.getQty() / doc.getPackQty()));
        priceField.setText(UtilsConverter.formatFixedBoxed(doc.getPrice() * doc.getPackQty(), 2));
    }

    /**
     * Same steps as decrementPackQtyMax, applied to the fields of the tipical sheet, with the same
     * 0 floor.
     */
    private static void decrementPackQtyTypical(final CstObjProductToDoc doc, final AppCompatEditText qtyField,
                                                final AppCompatEditText priceField, final View v) {
        doc.setQty((doc.getQty() - doc.getPackQty() > 0) ? doc.getQty() - doc.getPackQty() : 0d);
        qtyField.setText(UtilsConverter.formatTrimmed(doc.getQty() / doc.getPackQty()));
        priceField.setText(UtilsConverter.formatFixedBoxed(doc.getPrice() * doc.getPackQty(), 2));
    }

    /**
     * In the inventory sheet, + raises the counted total by one, and qty is rebuilt as the
     * difference from stockOnDocs. Example: stockOnDocs 7 and total 9 give total 10 and qty 3.
     */
    private void incrementQty(final CstObjProductToDoc doc, final AppCompatEditText input, final View v) {
        doc.setTotal(doc.getTotal() + 1d);
        doc.setQty(doc.getTotal() - stockOnDocs);
        input.setText(UtilsConverter.formatTrimmed(doc.getTotal()));
    }
    private void decrementQty(final CstObjProductToDoc doc, final AppCompatEditText input, final View v){
        // The counted total never goes below 0. At total 0, qty becomes -stockOnDocs.
        doc.setTotal((doc.getTotal() - 1d > 0) ? doc.getTotal() - 1d : 0d);
        doc.setQty(doc.getTotal() - stockOnDocs);
        input.setText(UtilsConverter.formatTrimmed(doc.getTotal()));
    }

    /**
     * Raises the movement quantity by one base unit. Pack sizes are not used on this sheet.
     */
    private static void incrementPlainQty(final CstObjProductToDoc doc, final AppCompatEditText input, final View v) {
        doc.setQty(doc.getQty() + 1d);
        input.setText(UtilsConverter.formatTrimmed(doc.getQty()));

    }

    /**
     * Main scan handler, called through handleMessage with each detected value.
     */
    private void onBarcodeScanned(String barCode) {
        mLastBarcode = barCode;
        // Pausing first keeps further detections from arriving while this one is handled. The
        // pause is lifted by a snackbar dismissal, by a sheet dismissal in continuous mode, or by
        // onResume.
        isScanPaused = true;
        playScanFeedback();
        String plu = UtilsStatic.getPluCode(barCode);
        Double qty = UtilsStatic.getBarcodeWeight(barCode);
        final View view = cameraPreview;
        // Weight path: it needs a non-empty PLU, a positive weight, and a product registered with
        // that PLU. Anything else falls through to matching the full value against product
        // barcodes.
        if (!TextUtils.isEmpty(plu) && qty > 0 && UtilsNetwork.hasProductBarcode(plu)) {
            addScannedProduct(plu, qty);
            return;
        }
        CstObjProduct product = null;
        switch (mDoc.getDocType().getType()) {
            case RETURN_PURCHASE:
            case PURCHASE:
            case MOVEMENT:
            case CHANGE:
                // For these document types, the first product whose barcode field holds the
                // scanned code is taken. If that product is a service or a set, the scan is
                // refused and the search stops there.
                for (CstObjProduct obj : mProducts.values()) {
                    String value = obj.getBarcode();
                    if (!TextUtils.isEmpty(value) && containsBarcode(value, barCode)) {
                        if (obj.isService() || obj.isSet()) {
                            Snackbar info = Snackbar.make(view, R.string.toast_no_set_in_inventory_doc, Snackbar.LENGTH_SHORT);
                            info.addCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    isScanPaused = false;
                                }

                                @Override
                                public void onShown(Snackbar snackbar) {
                                    isScanPaused = true;
                                }
                            });
                            info.show();
                            return;
                        }
                        product = obj;
                        break;
                    }
                }
                break;
            default:
                // Other document types accept the first match of any product kind.
                for (CstObjProduct obj : mProducts.values()) {
                    String value = obj.getBarcode();
                    if (!TextUtils.isEmpty(value) && containsBarcode(value, barCode)) {
                        product = obj;
                        break;
                    }
                }
        }
        if (product != null) {
            CstObjProductToDoc doc;
            if (mProductsSelected.containsKey(product.getId())) {
                doc = new CstObjProductToDoc(mProductsSelected.get(product.getId()));
                // When no sheet will be shown, a repeat scan adds one step. Inventory counting
                // adds 1 to the counted total and recomputes qty; other types add one pack. When a
                // sheet follows, the copy is shown unchanged for the user to edit.
                if (!App.getPrefs().getBoolean("scan_request_qty", true)) {
                    if (mDoc.isChangeInventory()) {
                        doc.setTotal(doc.getTotal() + 1d);
                        doc.setQty(doc.getTotal() - product.getCostForDoc(mDoc));
                    } else {
                        doc.addQty(doc.getPackQty());
                    }
                }
            } else {
                doc = new CstObjProductToDoc(product);
                // New lines get their price and ceiling (total) from the document type.
                // Double.MAX_VALUE means no stock ceiling.
                switch (mDoc.getDocType().getType()) {
                    case RETURN_SALE:
                        // Returns from customers use the document price and have no ceiling.
                        doc.setPrice(product.getPriceForDoc(mDoc));
                        doc.setTotal(Double.MAX_VALUE);
                        break;
                    case PURCHASE:
                        // Purchases use the product's purchase price and have no ceiling.
                        doc.setTotal(Double.MAX_VALUE);
                        doc.setPrice(product.getPurchase());
                        break;
                    case RETURN_PURCHASE:
                        // Returns to suppliers are capped by getCostForDoc and priced at purchase.
                        doc.setTotal(product.getCostForDoc(mDoc));
                        doc.setPrice(product.getPurchase());
                        break;
                    case SALE:
                        // Sales take the larger of the two discount percents, the document price,
                        // and getCostForDoc as the ceiling.
                        doc.setDiscountPercent((mDoc.getDiscountPercent() > product.getDiscount()) ? mDoc.getDiscountPercent() : product.getDiscount());
                        doc.setPrice(product.getPriceForDoc(mDoc));
                        doc.setTotal(product.getCostForDoc(mDoc));
                        break;
                    case MOVEMENT:
                        // Movements carry no price; only quantity matters.
                        doc.setPrice(0d);
                        doc.setTotal(product.getCostForDoc(mDoc));
                        break;
                    // CHANGE has three modes: incoming (no ceiling, purchase price), outgoing
                    // (capped, price chosen by the document's price mode), and inventory counting.
                    case CHANGE:
                        if (mDoc.isChangeIn()) {
                            doc.setPrice(doc.getProduct().getPurchase());
                            doc.setTotal(Double.MAX_VALUE);
                        } else if (mDoc.isChangeOut()) {
                            // mDoc.getPrice() picks the price source and must not be null, because
                            // a string switch on null throws NullPointerException. An unknown mode
                            // falls back to getPriceForDoc here.
                            switch (mDoc.getPrice()) {
                                case "price":
                                    doc.setPrice(doc.getProduct().getPrice());   // price
                                    break;
                                case "purchase":
                                    doc.setPrice(doc.getProduct().getPurchase());
                                    break; // purchase
                                case "store":
                                    doc.setPrice(doc.getProduct().getPriceForDoc(mDoc));
                                    break; // store
                                case "cost":
                                    doc.setPrice(doc.getProduct().getCost());
                                    break;
                                default:
                                    doc.setPrice(doc.getProduct().getPriceForDoc(mDoc));
                            }
                            doc.setTotal(product.getCostForDoc(mDoc));
                        } else {
                            // Inventory counting starts at a counted total of 1, and qty is the
                            // difference from the stock held at the source. Example: source stock
                            // 5 gives qty 1 - 5 = -4. Without a source, the stock is looked up
                            // under "".
                            CstObjParrent parrent = mDoc.getFromCntr();
                            doc.setTotal(1d);
                            doc.setQty(1d - product.getStockFor((parrent != null) ? parrent.getId() : ""));
                            // Same price modes as outgoing changes, but an unknown mode leaves the
                            // price at 0 instead of the document price.
                            switch (mDoc.getPrice()) {
                                case "price":
                                    doc.setPrice(doc.getProduct().getPrice());   // price
                                    break;
                                case "purchase":
                                    doc.setPrice(doc.getProduct().getPurchase());
                                    break; // purchase
                                case "store":
                                    doc.setPrice(doc.getProduct().getPriceForDoc(mDoc));
                                    break; // store
                                case "cost":
                                    doc.setPrice(doc.getProduct().getCost());
                                    break;
                                default:
                                    doc.setPrice(0d);
                            }
                        }
                        break;
                    default:
                        // Any other type gets no ceiling and the document price.
                        doc.setTotal(Double.MAX_VALUE);
                        doc.setPrice(product.getPriceForDoc(mDoc));
                }
            }
            if (App.getPrefs().getBoolean("scan_request_qty", true)) {
                // The sheet follows the document type: inventory counting and movement have their
                // own sheets, sales use the max sheet with discount and stock checks, and the rest
                // use the tipical sheet.
                switch (mDoc.getDocType().getType()) {
                    case CHANGE:
                        if (mDoc.isChangeInventory()) {
                            showOperationSheet(R.id.ll_bs_operation_inventory, doc);
                        } else {
                            showOperationSheet(R.id.ll_bs_operation_tipical, doc);
                        }
                        break;
                    case MOVEMENT:
                        showOperationSheet(R.id.ll_bs_operation_movement, doc);
                        break;
                    case SALE:
                        showOperationSheet(R.id.ll_bs_operation_max, doc);
                        break;
                    default:
                        showOperationSheet(R.id.ll_bs_operation_tipical, doc);
                }
            } else {
                // Direct add: stores the line without asking and then reports it like the weight
                // path does.
                mProductsSelected.put(doc.getProduct().getId(), doc);
                if (App.getPrefs().getBoolean("scan_continuous", true)) {
                    Snackbar info = Snackbar.make(view, "", Snackbar.LENGTH_SHORT);
                    View frame = LayoutInflater.from(this).inflate(R.layout.lay_single_tv_multiline, null);
                    ((ViewGroup) info.getView()).removeAllViews();
                    ((ViewGroup) info.getView()).addView(frame);
                    // Shows the counted total for inventory counting and qty for other types, both
                    // divided by packQty.
                    if (mDoc.isChangeInventory()) {
                        ((TextView) frame.findViewById(R.id.text)).setText(App.getAppResources().getString(R.string.toast_item_is_adding_to_doc, doc.getProduct().getName(),
                                UtilsConverter.formatNumberWithUnit(doc.getTotal() / doc.getPackQty(), 3, doc.getPackName())));
                    } else {
                        ((TextView) frame.findViewById(R.id.text)).setText(App.getAppResources().getString(R.string.toast_item_is_adding_to_doc, doc.getProduct().getName(),
                                UtilsConverter.formatNumberWithUnit(doc.getQty() / doc.getPackQty(), 3, doc.getPackName())));
                    }
                    info.addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            isScanPaused = false;
                        }

                        @Override
                        public void onShown(Snackbar snackbar) {
                            isScanPaused = true;
                        }
                    });
                    info.show();
                } else {
                    // With continuous scanning off, the first stored product ends the screen.
                    returnSelectedProducts();
                }
            }
        } else {
            // Nothing in the catalogue matched; scanning resumes once the message is dismissed.
            Snackbar info = Snackbar.make(view, R.string.toast_item_is_not_found, Snackbar.LENGTH_SHORT);
            info.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    isScanPaused = false;
                }

                @Override
                public void onShown(Snackbar snackbar) {
                    isScanPaused = true;
                }
            });
            info.show();
        }
    }

    /**
     * Shows the bottom sheet for the given operation layout id.
     *
     * @param id  operation layout id
     * @param doc product line being edited
     */
    private void showOperationSheet(final int id, final CstObjProductToDoc doc) {
        // A new dialog is built on every call. Its dismiss listener decides whether scanning
        // continues or the screen returns.
        final BottomSheetDialog sheet = new BottomSheetDialog(this);
        sheet.setOnDismissListener((dialogInterface) -> {
            onSheetDismissed(dialogInterface);
        });
        // Shared by every layout's OK button. It stores the doc copy only through onSheetConfirm.
        final View.OnClickListener onConfirm = (v) -> {
            onSheetConfirm(doc, sheet, v);
        };
        View content = null;
        switch (id) {
            // Sales sheet: quantity and price in the selected pack unit, sum and discount
            // readouts, a stock warning, and + and - buttons that step by one pack.
            case R.id.ll_bs_operation_max: {
                content = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_max, null, false);
                content.findViewById(R.id.btn_ok).setOnClickListener(onConfirm);
                ((TextView) content.findViewById(R.id.tv_name)).setText(doc.getProduct().getName());
                final TextInputLayout errorLayout = content.findViewById(R.id.til_qty);
                if (errorLayout != null) {
                    boolean isStock_is_checkable = !doc.getProduct().isService();
                    // Services are never checked against stock, and neither are sets whose ceiling
                    // is negative.
                    if (doc.getProduct().isSet() && doc.getTotal() < 0) isStock_is_checkable = false;
                    // Warns when a positive qty exceeds the ceiling. Example: qty 5 with total 3
                    // shows the warning; qty 0 never does.
                    errorLayout.setError((doc.getQty() > doc.getTotal() && doc.getQty() > 0 && isStock_is_checkable) ? getString(R.string.msg_qty_upper_stock) : null);
                }
                final AppCompatEditText qtyField = content.findViewById(R.id.et_qty);

                // Sets get LibNumberInputFilter and all other products LibQtyInputFilter.
                qtyField.setFilters(new InputFilter[]{doc.getProduct().getProductType().getProduct() == Enums.Products.SET ? new LibNumberInputFilter() : new LibQtyInputFilter()});
                final AppCompatEditText priceField = content.findViewById(R.id.et_price);
                // Если в документе не разрешено редактировать цену ищем совпадение с правами работы с документом
                if (UtilsStatic.isMenuAllowed("document_edit_price") || doc.getProduct().isFreePrice()) {
                } else {
                    // The price stays editable only with the document_edit_price permission or for
                    // free-price products.
                    priceField.setEnabled(false);
                }
                priceField.setFilters(new InputFilter[]{new LibPriceInputFilter()});
                // Filled before the price watcher is attached, so this initial text does not
                // re-derive the price.
                priceField.setText(UtilsConverter.formatFixedBoxed(doc.getPrice(), 2));
                final TextView amountField = content.findViewById(R.id.tv_total);
                amountField.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.formatCurrencyDigits(doc.getSum(), 2));
                final TextView discountField = content.findViewById(R.id.tv_discount);
                discountField.setText(getString(R.string.dtl_discount_edit) + ": " + UtilsConverter.formatCurrencyDigits(doc.getDiscountSum(), 2)
                        + " (" + UtilsConverter.formatPercent(doc.getDiscountPercent() / 100d, 2) + ")");
                /// Возможность изменить количество кнопками -/+
                ((ImageView) content.findViewById(R.id.iv_qty_plus)).setOnClickListener((v) -> {
                    incrementPackQtyMax(doc, qtyField, priceField, v);
                });
                final ImageView qtyIndicator = content.findViewById(R.id.iv_qty_minus);
                qtyIndicator.setOnClickListener((v) -> {
                    decrementPackQtyMax(doc, qtyField, priceField, v);
                });
                Spinner pack = content.findViewById(R.id.sp_pack);
                // Refreshes pack sizes from the logged product list when the product is found
                // there. The packs map drives both the spinner and the packQty lookup.
                CstObjProduct prd = (CstObjProduct) UtilsNetwork.getProductsLogged(false).get(doc.getProduct().getId());
                if (prd != null) {
                    doc.getProduct().setPacks(prd.getPacks());
                }
                // Without packs, the pack row is hidden and packQty stays as the line has it.
                if (doc.getProduct().getPacks().isEmpty()) {
                    content.findViewById(R.id.ll_pack).setVisibility(View.GONE);
                } else {
                    // kv lists the base unit first, then the pack names, and the spinner position
                    // is read as an index into kv.
                    final List<String> kv = new ArrayList<>();
                    kv.add(doc.getProduct().getUnit());
                    kv.addAll(doc.getProduct().getPacks().keySet());
                    AdapterSimpleSpinnerDropDown adapter =
                            new AdapterSimpleSpinnerDropDown(ActBarcodeProductToDoc.this, AdapterSimpleSpinnerDropDown
                                    .buildLabels(doc.getProduct().getUnit(), doc.getProduct().getPacks()));
                    pack.setAdapter(adapter);
                    // A saved pack name reselects its entry. An unknown name resets the line to
                    // the base unit.
                    if (kv.contains(doc.getPackName())) pack.setSelection(kv.indexOf(doc.getPackName()));
                    else {
                        doc.setPackName(kv.get(0));
                        pack.setSelection(0);
                    }
                    pack.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            doc.setPackName(kv.get(position));
                            // Position 0 looks up the unit name in the packs map; when that name
                            // has no entry, the result is null and packQty falls back to 1 below.
                            doc.setPackQty((Double) doc.getProduct().getPacks().get(kv.get(position)));
                            if (doc.getPackQty() == null)
                                doc.setPackQty((double) 1);
                            UtilsLog.logVerbose(TAG3, "Count is -> " + doc.getPackQty());
                            // Shows the same base quantity in the new unit. Example: qty 24 with
                            // packQty 12 shows 2, and a unit price of 2.5 shows a pack price of
                            // 30.
                            qtyField.setText(UtilsConverter.formatTrimmed(doc.getQty() / doc.getPackQty()));
                            priceField.setText(UtilsConverter.formatFixedBoxed(doc.getPrice() * doc.getPackQty(), 2));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }

                // Converts the typed pack count back into base units and refreshes the sum,
                // discount, minus-button tint and stock warning from the doc.
                qtyField.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                        UtilsLog.logVerbose(TAG3, "afterTextChanged QTY");
                        String tmp = qtyField.getText().toString().trim();
                        // Empty or unparsable text counts as 0.
                        double x = UtilsStatic.parseDouble(tmp, 0d);
                        // Example: 3 typed with packQty 12 stores qty 36.
                        doc.setQty(x * doc.getPackQty());
                        if (amountField != null)
                            amountField.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.formatCurrencyDigits(doc.getSum(), 2));
                        if (discountField != null)
                            discountField.setText(getString(R.string.dtl_discount_edit) + ": " + UtilsConverter.formatCurrencyDigits(doc.getDiscountSum(), 2)
                                    + " (" + UtilsConverter.formatPercent(doc.getDiscountPercent() / 100d, 2) + ")");
                        // The minus icon turns active blue only while qty is above 0.
                        qtyIndicator.setColorFilter(doc.getQty() > 0 ? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue) :
                                ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));
                        if (errorLayout != null) {
                            boolean isStock_is_checkable = !doc.getProduct().isService();
                            if (doc.getProduct().isSet() && doc.getTotal() < 0) isStock_is_checkable = false;
                            errorLayout.setError((doc.getQty() > doc.getTotal() && doc.getQty() > 0 && isStock_is_checkable) ? getString(R.string.msg_qty_upper_stock) : null);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                // Stores the unit price derived from the typed pack price.
                priceField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        UtilsLog.logVerbose(TAG3, "afterTextChanged ALL");
                        String tmp = priceField.getText().toString().trim();
                        // Clearing the field keeps the previous price instead of setting it to 0.
                        if (!TextUtils.isEmpty(tmp))
                            doc.setPrice(UtilsStatic.parseDouble(tmp, 0d) / doc.getPackQty());
                        if (amountField != null)
                            amountField.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.formatCurrencyDigits(doc.getSum(), 2));
                        if (discountField != null)
                            discountField.setText(getString(R.string.dtl_discount_edit) + ": " + UtilsConverter.formatCurrencyDigits(doc.getDiscountSum(), 2)
                                    + " (" + UtilsConverter.formatPercent(doc.getDiscountPercent() / 100d, 2) + ")");
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                // Set after the watchers are attached, so it fires the qty watcher once, which
                // sets the initial sum, discount, tint and warning. selectAll makes the first
                // keystroke replace the value.
                qtyField.setText(UtilsConverter.formatTrimmed(doc.getQty() / doc.getPackQty()));
                qtyField.selectAll();
                break;
            }
            // Like the sales sheet but without the discount readout: the price is always editable,
            // and the stock warning has no service or set exemptions.
            case R.id.ll_bs_operation_tipical: {
                content = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_tipical, null, false);
                content.findViewById(R.id.btn_ok).setOnClickListener(onConfirm);
                ((TextView) content.findViewById(R.id.tv_name)).setText(doc.getProduct().getName());
                UtilsLog.logVerbose("TTT", "product " + doc.getProduct().getName() + " -> " + doc.getTotal());

                final TextInputLayout errorLayout = content.findViewById(R.id.til_qty);
                if (errorLayout != null) {
                    // Double.MAX_VALUE ceilings can never trigger this warning.
                    errorLayout.setError(
                            (doc.getQty() > doc.getTotal() && doc.getQty() > 0) ?
                                    getString(R.string.msg_qty_upper_stock) : null);
                }

                // Same set/quantity filter rule as the sales sheet.
                final AppCompatEditText qtyField = content.findViewById(R.id.et_qty);
                qtyField.setFilters(new InputFilter[]{doc.getProduct().getProductType().getProduct() == Enums.Products.SET ? new LibNumberInputFilter() : new LibQtyInputFilter()});

                final AppCompatEditText priceField = content.findViewById(R.id.et_price);
                priceField.setFilters(new InputFilter[]{new LibPriceInputFilter()});
                // Filled before the price watcher is attached, so the initial text does not
                // re-derive the price.
                priceField.setText(UtilsConverter.formatFixedBoxed(doc.getPrice(), 2));
                final TextView amountField = content.findViewById(R.id.tv_total);
                amountField.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.formatCurrencyDigits(doc.getSum(), 2));

                /// Возможность изменить количество кнопками -/+
                ((ImageView) content.findViewById(R.id.iv_qty_plus)).setOnClickListener((v) -> {
                    // Steps by one pack and rewrites both fields in pack terms, as on the sales
                    // sheet.
                    incrementPackQtyTypical(doc, qtyField, priceField, v);
                });
                final ImageView qtyIndicator = content.findViewById(R.id.iv_qty_minus);
                qtyIndicator.setOnClickListener((v) -> {
                    decrementPackQtyTypical(doc, qtyField, priceField, v);
                });

                Spinner pack = content.findViewById(R.id.sp_pack);
                // Pack refresh, spinner setup and unit switching follow the same rules as on the
                // sales sheet.
                CstObjProduct prd = (CstObjProduct) UtilsNetwork.getProductsLogged(false).get(doc.getProduct().getId());
                if (prd != null) {
                    doc.getProduct().setPacks(prd.getPacks());
                }
                if (doc.getProduct().getPacks().isEmpty()) {
                    content.findViewById(R.id.ll_pack).setVisibility(View.GONE);
                } else {
                    final List<String> kv = new ArrayList<>();
                    kv.add(doc.getProduct().getUnit());
                    kv.addAll(doc.getProduct().getPacks().keySet());
                    AdapterSimpleSpinnerDropDown adapter =
                            new AdapterSimpleSpinnerDropDown(ActBarcodeProductToDoc.this, AdapterSimpleSpinnerDropDown
                                    .buildLabels(doc.getProduct().getUnit(), doc.getProduct().getPacks()));
                    pack.setAdapter(adapter);
                    if (kv.contains(doc.getPackName())) pack.setSelection(kv.indexOf(doc.getPackName()));
                    else {
                        doc.setPackName(kv.get(0));
                        pack.setSelection(0);
                    }
                    pack.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            doc.setPackName(kv.get(position));
                            doc.setPackQty((Double) doc.getProduct().getPacks().get(kv.get(position)));
                            if (doc.getPackQty() == null)
                                doc.setPackQty((double) 1);
                            UtilsLog.logVerbose(TAG3, "Count is -> " + doc.getPackQty());
                            qtyField.setText(UtilsConverter.formatTrimmed(doc.getQty() / doc.getPackQty()));
                            priceField.setText(UtilsConverter.formatFixedBoxed(doc.getPrice() * doc.getPackQty(), 2));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }

                qtyField.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                        UtilsLog.logVerbose(TAG3, "afterTextChanged QTY");
                        String tmp = qtyField.getText().toString().trim();
                        double x = UtilsStatic.parseDouble(tmp, 0d);
                        // Typed pack count times packQty gives the base quantity. Empty text gives
                        // 0.
                        doc.setQty(x * doc.getPackQty());
                        if (amountField != null)
                            amountField.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.formatCurrencyDigits(doc.getSum(), 2));

                        qtyIndicator.setColorFilter(doc.getQty() > 0 ? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue) :
                                ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));

                        if (errorLayout != null) {
                            // The warning appears only when a positive qty exceeds the ceiling.
                            errorLayout.setError((doc.getQty() > doc.getTotal() && doc.getQty() > 0) ? getString(R.string.msg_qty_upper_stock) : null);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                });

                priceField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        UtilsLog.logVerbose(TAG3, "afterTextChanged ALL");
                        // Empty text keeps the old price; otherwise the pack price is divided by
                        // packQty.
                        String tmp = priceField.getText().toString().trim();
                        if (!TextUtils.isEmpty(tmp))
                            doc.setPrice(UtilsStatic.parseDouble(tmp, 0d) / doc.getPackQty());
                        if (amountField != null)
                            amountField.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.formatCurrencyDigits(doc.getSum(), 2));
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                // Fires the qty watcher once to set the sum, tint and warning, then selects all
                // for quick overwrite.
                qtyField.setText(UtilsConverter.formatTrimmed(doc.getQty() / doc.getPackQty()));
                qtyField.selectAll();
                break;
            }

            // Movement sheet: base-unit quantity only, with no price, pack or sum, and + and -
            // buttons that step by 1.
            case R.id.ll_bs_operation_movement: {
                content = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_movement, null, false);
                content.findViewById(R.id.btn_ok).setOnClickListener(onConfirm);
                ((TextView) content.findViewById(R.id.tv_name)).setText(doc.getProduct().getName());

                final TextInputLayout errorLayout = content.findViewById(R.id.til_qty);

                final AppCompatEditText qtyField = content.findViewById(R.id.et_qty);
                qtyField.setFilters(new InputFilter[]{doc.getProduct().getProductType().getProduct() == Enums.Products.SET ? new LibNumberInputFilter() : new LibQtyInputFilter()});
                ((ImageView) content.findViewById(R.id.iv_qty_plus)).setOnClickListener((v) -> {
                    incrementPlainQty(doc, qtyField, v);
                });
                ((ImageView) content.findViewById(R.id.iv_qty_minus)).setOnClickListener((v) -> {
                    decrementPlainQty(doc, qtyField, v);
                });
                // The same view as the minus button, looked up again so the watcher can tint it.
                final ImageView qtyIndicator = content.findViewById(R.id.iv_qty_minus);

                // Holds the error layout for the watcher. A layout without til_qty leaves it null
                // and skips the warning.
                final TextInputLayout barrierErrorLayout = errorLayout;
                qtyField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        UtilsLog.logVerbose(TAG3, "afterTextChanged QTY");
                        String tmp = qtyField.getText().toString().trim();
                        double x = UtilsStatic.parseDouble(tmp, 0d);
                        // The typed value is the base quantity itself; no pack conversion happens
                        // here.
                        doc.setQty(x);


                        qtyIndicator.setColorFilter(doc.getQty() > 0 ? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue) :
                                ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));

                        if (barrierErrorLayout != null) {
                            barrierErrorLayout.setError((doc.getQty() > doc.getTotal() && doc.getQty() > 0) ? getString(R.string.msg_qty_upper_stock) : null);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                });
                // Fires the watcher once so the tint and warning match the starting quantity.
                qtyField.setText(UtilsConverter.formatTrimmed(doc.getQty()));
                qtyField.selectAll();
                break;
            }
            // PLU sheet: read-only display of the scanned weight with the pack name; OK stores the
            // line unchanged.
            case R.id.ll_bs_operation_plu: {
                content = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_plu, null, false);
                content.findViewById(R.id.btn_ok).setOnClickListener(onConfirm);
                ((TextView) content.findViewById(R.id.tv_name)).setText(doc.getProduct().getName());
                TextView qty = content.findViewById(R.id.tv_qty);
                if (qty != null)
                    qty.setText(UtilsConverter.formatNumberWithUnit(doc.getExtra(), 3, doc.getPackName()));
                break;
            }
            // Inventory sheet: the user enters the counted amount (total), and qty is kept as the
            // difference from the stock at the getStockKey counterparty.
            case R.id.ll_bs_operation_inventory: {
                final String field = getStockKey();

                content = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_inventory, null, false);
                content.findViewById(R.id.btn_ok).setOnClickListener(onConfirm);
                ((TextView) content.findViewById(R.id.tv_name)).setText(doc.getProduct().getName());

                final AppCompatEditText qtyField = content.findViewById(R.id.et_qty);
                qtyField.setFilters(new InputFilter[]{doc.getProduct().getProductType().getProduct() == Enums.Products.SET ? new LibNumberInputFilter() : new LibQtyInputFilter()});
                // tv_to_doc shows the stock figure and tv_delta the resulting difference.
                final TextView amountField = content.findViewById(R.id.tv_to_doc);
                final TextView amountDeltaField = content.findViewById(R.id.tv_delta);

                ((ImageView) content.findViewById(R.id.iv_qty_plus)).setOnClickListener((v) -> {
                    incrementQty(doc, qtyField, v);
                });
                final ImageView qtyIndicator = content.findViewById(R.id.iv_qty_minus);
                qtyIndicator.setOnClickListener((v) -> {
                    decrementQty(doc, qtyField, v);
                });

                // Reset for every inventory sheet, so a product without stock under this key uses
                // 0 rather than the previous product's value.
                stockOnDocs = 0d;
                if (doc.getProduct().getStock().containsKey(field)) {
                    stockOnDocs = (Double) doc.getProduct().getStock().get(field);
                }
                if (amountField != null)
                    amountField.setText(getString(R.string.lbl_on_documents) + ": "
                            + (UtilsConverter.formatNumberWithUnit(stockOnDocs, 3, doc.getPackName())));
                // Example: stockOnDocs 7 and 10 typed give total 10 and qty 3; 5 typed gives qty
                // -2. Empty text counts as 0.
                qtyField.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                        UtilsLog.logVerbose(TAG3, "afterTextChanged QTY");
                        String tmp = qtyField.getText().toString();
                        double x = UtilsStatic.parseDouble(tmp, 0d);
                        doc.setTotal(x);
                        doc.setQty(x - stockOnDocs);

                        if (amountDeltaField != null)
                            amountDeltaField.setText(getString(R.string.lbl_on_delta) + ": " + UtilsConverter.formatNumberWithUnit(doc.getQty(), 3, doc.getPackName()));

                        // The tint follows the counted amount rather than the delta, so a negative
                        // delta can still show an active minus button.
                        qtyIndicator.setColorFilter(x > 0 ? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue) :
                                ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                // Fires the watcher once so the delta line and tint are filled for the starting
                // total.
                qtyField.setText(UtilsConverter.formatTrimmed(doc.getTotal()));
                qtyField.selectAll();
                break;
            }
        }
        // Content stays null for an id that matches no case, and then no sheet is shown.
        if (content != null) {
            sheet.setContentView(content);
            // Lets the user swipe the sheet away, which counts as a dismissal without OK.
            BottomSheetBehavior.from((View) content.getParent()).setHideable(true);
            // A peek height equal to the display height makes the sheet open at its full content
            // height instead of partly collapsed.
            BottomSheetBehavior.from((View) content.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);
            // Applies the large-screen window size once the dialog is showing.
            sheet.setOnShowListener((dialogInterface) -> {
                onSheetShown(sheet, dialogInterface);
            });
            // Makes the default sheet container transparent, so only the inflated layout's own
            // background is drawn.
            sheet.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);

            sheet.show();
        }
    }

    /**
     * Инициализация слушателей
     */
    public void setupListeners() {
        // The done button ends scanning and returns the selection.
        okButton.setOnClickListener((v) -> {
            onDoneClick(v);
        });
    }

    /**
     * Ends the screen with the current selection. It is called from the done button, the back
     * button, and the single-scan paths.
     */
    public void returnSelectedProducts() {
        if (!isScanPaused) isScanPaused = true;
        // Stops the camera preview before finishing, so no further frames are handled.
        if (cameraPreview != null) cameraPreview.stop();
        Intent dataIntent = new Intent();
        // The list travels through the shared LibCons bundle under the same key that held the
        // document on entry, replacing it there.
        LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain",
                new ArrayList<>(mProductsSelected.values()));
        // The intent carries only a boolean flag that tells the caller to read the shared bundle.
        dataIntent.putExtra("ARG.contain", true);
        setResult(RESULT_OK, dataIntent);
        finish();
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        // Ignores every detection while a scan is being handled, a message or sheet is open, or
        // the activity is paused.
        if (isScanPaused) return;
        // Empty values are dropped. Code 100 is the one handleMessage treats as a scanned value.
        if (!TextUtils.isEmpty(barcode.displayValue))
            handler2.sendMessage(handler2.obtainMessage(100, barcode.displayValue));
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Bundle ext) {

    }

    @Override
    public void onDialogAction(int code, Bundle ext) {

    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false tells the handler the message was not consumed.
        if (msg == null) return false;
        switch (msg.what) {
            case 100: // scanned barcode value
                onBarcodeScanned(String.valueOf(msg.obj));
                return true;
            case 101: // focus request
                // Code 101 asks for a focus pass on cameraSource, using autofocus only when the
                // camera is in auto focus mode.
                if (cameraSource != null) {
                    try {
                        if (TextUtils.equals(cameraSource.getFocusMode(), Camera.Parameters.FOCUS_MODE_AUTO)) {
                            cameraSource.autoFocus(null);
                        } else {
                            // Other focus modes only clear focusRunning.
                            focusRunning = false;
                        }
                    } catch (Exception ex) {
                        // Camera errors are printed and the message still counts as handled.
                        ex.printStackTrace();
                    }
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not cancel: it returns the selection just like the done button.
        returnSelectedProducts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before any detection arrives, because onBarcodeDetected posts through it.
        handler2 = new WeakHandler(this);

        // The document is read from the shared bundle first. Bridge.restoreInstanceState then
        // replaces the @State fields with saved values when the activity is being recreated.
        mDoc = (CstObjDoc) LibCons.DATA_TRANSFER.bundle.getSerializable("ARG.contain");
        Bridge.restoreInstanceState(this, savedInstanceState);

        // Skipped after a restore that brought back a non-empty catalogue.
        if (mProducts == null || mProducts.isEmpty()) {
            // Works on a copy of the cached catalogue, so adding downloaded products does not
            // touch the source map.
            mProducts = new LinkedHashMap<>(UtilsNetwork.getProducts());
            final String TASK_ID = ActBarcodeProductToDoc.TAG3;
            // With an empty cache, the catalogue is downloaded. The request does not block, so
            // scans made before the reply arrives find no product.
            if (mProducts.isEmpty()) {
                UtilsHttpHelper.getAllProducts(TASK_ID, new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onError(String message) {
                        LibErrors.dispatchErrorMessage(message, null);
                        UtilsLog.logError(TASK_ID, message);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        // Only a reply with status true fills the catalogue; any other reply goes
                        // to the error dispatcher with its error code, or 0 without a reply.
                        if (response != null && response.optBoolean("status", false)) {
                            int i, size;
                            JSONArray array = response.optJSONArray("data");
                            // A missing data array leaves size at 0, so the loop adds nothing.
                            if (array != null) {
                                i = 0;
                                size = array.length();

                            } else {
                                size = 0;
                                i = 0;
                            }

                            for (; i < size; i++) {
                                CstObjProduct obj = CstObjProduct.fromJson(array.optJSONObject(i));
                                // Entries that fromJson cannot build are skipped; the rest are
                                // keyed by product id.
                                if (obj != null) {
                                    mProducts.put(obj.getId(), obj);
                                }
                            }
                        } else {
                            LibErrors.dispatchError((response != null) ? response.optInt("error", 0) : 0, null);
                        }
                    }
                });
            }
        }
        // Built only on a fresh start; after a restore, the saved selection is kept as it was.
        if (mProductsSelected == null) {
            mProductsSelected = new LinkedHashMap<>();
            if (mDoc != null) {
                final ArrayList<CstObjProductToDoc> temp = mDoc.getProducts();
                if (temp != null && !temp.isEmpty()) {
                    for (CstObjProductToDoc product : temp) {
                        // Copies of the document's lines, so editing here does not change the
                        // document until the list is returned.
                        mProductsSelected.put(product.getProduct().getId(), new CstObjProductToDoc(product));
                    }
                }
            }
        }

        // Gives mLastBarcode a non-null empty default.
        if (mLastBarcode == null) mLastBarcode = "";

        // Wires the done button once the state above is ready.
        setupListeners();
    }

    @Override
    public void onDestroy() {
        // Only logs the lifecycle step before the superclass teardown.
        UtilsLog.logCaller();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        UtilsLog.logCaller();
        super.onPause();
        // Stops processing detections while the activity is in the background.
        isScanPaused = true;
    }

    @Override
    public void onResume() {
        UtilsLog.logCaller();
        super.onResume();
        // Resumes scanning on every return to the foreground.
        isScanPaused = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        UtilsLog.logCaller();
        super.onSaveInstanceState(outState);
        // Everything the superclass wrote is dropped, including saved view state, so only the
        // @State fields written by Bridge are restored in onCreate.
        outState.clear();
        Bridge.saveInstanceState(this, outState);
    }

    @Override
    public void onStart() {
        // Only logs the lifecycle step.
        UtilsLog.logCaller();
        super.onStart();
    }

    @Override
    public void onStop() {
        // Only logs the lifecycle step.
        UtilsLog.logCaller();
        super.onStop();
    }
}
