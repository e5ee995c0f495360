/*
 * Handles barcodes read by the camera capture base class and turns each one into a result or a new
 * product card. In search-and-create mode, a 13-character weighed code, or a code matching several
 * loaded products, is saved and the activity closes. A single match is returned in the result
 * Intent, and no match opens the create dialog, or a snackbar if creating is not allowed; every
 * other action always opens the dialog. The product list comes from extras, saved state, the
 * network cache or an HTTP load. The isPaused flag gates scanning and is cleared by onResume,
 * snackbar dismissal or a dialog result.
 */
package com.mellelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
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
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.snackbar.Snackbar;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Активити для поиска/добавления продуктов по штрих-кодам
 */
public class ActBarcodeAddProduct extends ActBarcodeCapture implements IntrActionFromDlg {

    /**
     * Log tag, also passed to the product load request as its tag.
     */
    public static final String TAG2 = "ActBarcodeAddProduct";
    /**
     * Приостановлена ли обработка считанных штрих-кодов
     */
    private boolean isPaused = true;
    /**
     * Restored from "ARG.data" in onCreate and written back in onSaveInstanceState so it survives
     * recreation.
     */
    private String data = "";
    /**
     * Replaced in onCreate, possibly by null from the bundle, in which case the cache or network
     * fallback builds a new list.
     */
    private ArrayList<CstObjProduct> products = new ArrayList<>();
    /**
     * Group id stamped onto each product created through the dialog; defaults to "0" when the
     * extras lack "ARG.id_group".
     */
    private String groupId = "0";
    /**
     * Set in onCreate before any scan can arrive, because onBarcodeUpdated switches on it and a
     * null string would throw.
     */
    private String action;

    /**
     * Ищет в загруженном списке продукты, штрих-коды которых содержат тег
     */
    private ArrayList<CstObjProduct> findProductsByBarcode(final String tag) {
        final ArrayList<CstObjProduct> results = new ArrayList<>();

        // Loops over a snapshot so that additions to the shared list, from the load callback or
        // onDialogResult, do not touch this iteration.
        final ArrayList<CstObjProduct> products_cache = new ArrayList<>(products);

        for (CstObjProduct productTemp : products_cache) {

            String product_barcodes = productTemp.getBarcodes();

            // Plain substring match, so tag "4601" also matches a product whose barcodes string is
            // "4601,4602" or "94601".
            if (!TextUtils.isEmpty(product_barcodes) && product_barcodes.contains(tag)) {
                results.add(productTemp);
            }
        }

        return results;
    }

    /**
     * Включает автоматический поиск продуктов в сети
     */
    private void enableNetworkSearch() {
        UtilsNetwork.setSearchEnabled(true);
    }

    @Override
    public void onBarcodeUpdated(Barcode barcode) {
        Log.v(TAG2, "onDetectUpdate>>>" + barcode.displayValue);
        Log.v(TAG2, "isPaused>>>" + isPaused);

        // Drops every detector update while paused, which includes the time before onResume.
        if (isPaused) return;

        // Set before any work so the repeated updates the detector sends for the same code are
        // ignored until something clears the flag.
        isPaused = true;

        playScanFeedback();

        switch (action) {
            case "com.mellelor.ActBarcodeAddProduct.ACTION_SEARCH_AND_CREATE":
                // Weighed goods: a non-empty code, a positive weight and exactly 13 characters
                // mean the code is saved as is, with no product lookup.
                String code = UtilsStatic.parsePluCode(barcode.displayValue);
                Double weight = UtilsStatic.parsePluWeight(barcode.displayValue);

                if (!TextUtils.isEmpty(code) && weight > 0 && barcode.displayValue.length() == 13) {
                    saveBarcode(barcode.displayValue);
                    setResult(RESULT_OK);
                    finish();
                } else {

                    // This local list shadows the field of the same name for the rest of this
                    // branch.
                    final ArrayList<CstObjProduct> products = findProductsByBarcode(barcode.displayValue);

                    if (products.isEmpty()) {
                        // Without the "catalog=>create" menu right, a snackbar is shown instead of
                        // the dialog, and scanning resumes only when it is dismissed.
                        if (!UtilsStatic.isMenuAllowed("catalog=>create")) {
                            Snackbar snackbar_access = Snackbar.make(cameraPreview, R.string.lbl_access_deny_not_create, Snackbar.LENGTH_LONG);
                            snackbar_access.addCallback(new Snackbar.Callback() {

                                @Override
                                public void onShown(Snackbar transientBottomBar) {
                                }

                                @Override
                                public void onDismissed(Snackbar transientBottomBar, int event) {
                                    // Resumes scanning once the access message has gone.
                                    if (isPaused) isPaused = false;
                                }
                            });
                            snackbar_access.show();
                        } else {
                            // не найдено ни одного товара с таким тегом. Предложим создать карточку товара.
                            final Bundle args = new Bundle();
                            args.putString(CreateProductByBarcodeDialog.KEY_BARCODE, barcode.displayValue);
                            // isPaused stays true here; onDialogResult clears it when the dialog
                            // returns.
                            onDialogAction(R.id.dlg_create_product_by_barcode, args);
                        }
                    } else if (products.size() == 1) {
                        // найден один товар по этому тегу, возвращаем результат.
                        final Intent data = new Intent();
                        // The caller reads the matched product from "ARG.product".
                        data.putExtra("ARG.product", (Serializable) products.get(0));
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        // найдено несколько товаров с таким тегом, сохраняем штрих-код и закрываемся.
                        saveBarcode(barcode.displayValue);
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                break;
            default:
                // For any action other than search-and-create, every scan goes straight to the
                // create dialog.
                final Bundle args = new Bundle();
                args.putString(CreateProductByBarcodeDialog.KEY_BARCODE, barcode.displayValue);
                onDialogAction(R.id.dlg_create_product_by_barcode, args);
                break;
        }
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        // Не используется: считанные штрих-коды обрабатываются в onBarcodeUpdated
    }

    @Override
    public void onBackPressed() {
        // The preview is stopped only while scanning was active; either way the activity closes.
        if (!isPaused) {
            isPaused = true;
            if (cameraPreview != null) cameraPreview.stop();
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle;

        // Saved state takes precedence over the launch extras, so a recreated activity keeps the
        // products list it had.
        if (savedInstanceState == null) {
            bundle = getIntent().getExtras();
        } else {
            bundle = savedInstanceState;
        }

        if (bundle != null) {
            data = bundle.getString("ARG.data", "");
            // Unchecked cast; yields null when the key is absent, which the fallback below
            // handles.
            products = (ArrayList<CstObjProduct>) bundle.getSerializable("ARG.products");
            groupId = bundle.getString("ARG.id_group", "0");
        }

        // Fallback order: products from the bundle, then the network cache, then an asynchronous
        // load. Scans made before the load answers find nothing and lead to the create dialog.
        if (this.products == null || this.products.isEmpty()) {
            this.products = new ArrayList<>(UtilsNetwork.getCachedProducts().values());
            if (this.products.isEmpty()) {
                UtilsHttpHelper.loadProducts(TAG2, new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onError(String errorData) {
                        LibErrors.showError(errorData, null);
                        UtilsLog.error(TAG2, errorData);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        // A null response reports error code 0; otherwise the server's "error"
                        // field is reported, also defaulting to 0.
                        if (response == null || !response.optBoolean("status", false)) {
                            LibErrors.showErrorCode(response == null ? 0 : response.optInt("error", 0), null);
                        } else {
                            final JSONArray results_products = response.optJSONArray("data");

                            if (results_products != null) {
                                for (int i = 0, s = results_products.length(); i < s; i++) {
                                    // Entries that fromJson cannot turn into a product are
                                    // skipped.
                                    final CstObjProduct obj_product = CstObjProduct.fromJson(results_products.optJSONObject(i));
                                    if (obj_product != null) {
                                        ActBarcodeAddProduct.this.products.add(obj_product);
                                    }
                                }
                            }

                        }
                    }
                });
            }
        }

        // Read from the Intent on every creation, so the mode also survives recreation.
        action = getIntent().getAction();
        if (TextUtils.isEmpty(action)) {
            action = "com.mellelor.ActBarcodeAddProduct.ACTION_DEFAULT";
        }

        // Only search-and-create turns on network search at start; onPause turns it on in every
        // mode.
        switch (action) {
            case "com.mellelor.ActBarcodeAddProduct.ACTION_SEARCH_AND_CREATE":
                enableNetworkSearch();
                break;
        }
    }

    @Override
    protected void onPause() {
        // Stops scan processing before the activity leaves the foreground.
        isPaused = true;

        enableNetworkSearch();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Scanning is enabled only after the base class has resumed.
        isPaused = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("ARG.data", data);
        savedInstanceState.putString("ARG.id_group", groupId);

        // A null list is not saved, and onCreate then rebuilds it from the cache.
        if (this.products != null)
            savedInstanceState.putSerializable("ARG.products", this.products);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDialogResult(int dialogId, int dialogAction, Bundle args) {
        // Guarantees the getSerializable call below has a bundle, even when the dialog returns no
        // arguments.
        if (args == null) {
            args = new Bundle();
        }

        switch (dialogId) {
            case R.id.dlg_create_product_by_barcode:
                if (dialogAction == RESULT_OK) {
                    final CstObjProduct product = (CstObjProduct) args.getSerializable("ARG.product");
                    if (product != null) {

                        // Checks a snapshot of the list before this method appends to the real
                        // one.
                        final ArrayList<CstObjProduct> products_cache = new ArrayList<>(this.products);

                        // товар с таким штрих-кодом уже есть в списке — не добавляем его повторно
                        boolean exists = false;
                        for (CstObjProduct productTemp : products_cache) {
                            if (productTemp != null && !TextUtils.isEmpty(productTemp.getBarcodes()) && !TextUtils.isEmpty(product.getBarcodes())) {
                                // Substring test: an existing "4601,4602" contains a new "4602",
                                // so the new product counts as existing and is neither added nor
                                // saved.
                                if (productTemp.getBarcodes().contains(product.getBarcodes())) {
                                    exists = true;
                                    break;
                                }
                            }
                        }

                        if (exists) {
                            try {
                                Toast.makeText(this, R.string.toast_msg_product_with_barcode_exist, Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The group is set before the product is added to the list and handed
                            // to the save job.
                            product.setIdGroup(groupId);

                            this.products.add(product);

                            // "ARG.barcode_service" from the dialog is passed on, defaulting to
                            // false.
                            final SaveProductJob sp_job = new SaveProductJob(this, product, args.getBoolean("ARG.barcode_service", false));
                            sp_job.start();
                        }
                    }
                    // In search-and-create mode any OK result closes the activity, whether the
                    // product was saved, already existed or was null.
                    switch (action) {
                        case "com.mellelor.ActBarcodeAddProduct.ACTION_SEARCH_AND_CREATE":
                            finish();
                            break;
                    }
                }
                // Scanning resumes after every result of this dialog, including cancel.
                if (isPaused) isPaused = false;
                break;
        }
    }

    @Override public void onDialogAction(final int dialogId, Bundle resultHandler) {
        if (resultHandler == null) {
            resultHandler = new Bundle();
        }

        // The dialog id travels in its own arguments so that its result can be routed back by id.
        resultHandler.putInt("dialog_id", dialogId);
        // The tag comes from the id, so findFragmentByTag below detects an already open copy of
        // the same dialog.
        String fragmentTag = String.valueOf(dialogId);
        DialogFragment dialog;

        switch (dialogId) {
            case R.id.dlg_create_product_by_barcode:
                dialog = CreateProductByBarcodeDialog.newInstance(resultHandler);
                break;
            default:
                // Only the create-product dialog is known; any other id throws.
                throw new RuntimeException("Вызван метод openDialog, но id диалога (" + dialogId + ") не был обработан в switch.");
        }

        final FragmentManager fm = getSupportFragmentManager();
        Fragment currDialog = fm.findFragmentByTag(fragmentTag);
        // A second request while the dialog is open is dropped, so a repeated scan cannot stack
        // duplicate dialogs.
        if (currDialog == null) {
            dialog.show(fm, fragmentTag);
        }
    }
}
