/*
 * Collects a name and a price for a new product identified by a scanned barcode and returns the
 * product to the caller. When no product came from the arguments or saved state, onCreateDialog
 * shows a progress bar and looks the barcode up through UtilsHttpHelper.getBarcode, and
 * onProductLoaded fills or clears the name field from the outcome. The positive button's click
 * handler is replaced once the dialog is shown, so submitForm can keep the dialog open when
 * validation fails. On success it builds or updates the product and sends it together with a flag
 * telling whether the lookup found data.
 */
package com.mellelor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.lib.LibErrors;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeProduct;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateProductByBarcodeDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    /**
     * Also serves as the request tag for the barcode lookup, so onStop can cancel it by this name.
     */
    public final static String TAG = "CreateProductByBarcodeDialog";

    /**
     * Bundle key built from the simple class name; holds the barcode from the caller and is saved
     * across recreation.
     */
    public static final String KEY_BARCODE = CreateProductByBarcodeDialog.class.getSimpleName() + ".KEY_BARCODE";

    private TextInputLayout nameLayout;
    private AppCompatEditText nameEdit;

    private TextInputLayout priceLayout;
    private AppCompatEditText priceEdit;

    private ProgressBar progressBar;

    /**
     * Set from saved state or a successful lookup; while null, submitForm creates a fresh
     * inventory product.
     */
    private CstObjProduct product;
    private String barcode;
    /**
     * Becomes true only when a lookup response has status true; returned with the result and saved
     * across recreation.
     */
    private boolean barcodeService = false;

    public static CreateProductByBarcodeDialog newInstance(Bundle args) {
        UtilsLog.logDebug(TAG, "CreateProductByBarcodeDialog newInstance");
        CreateProductByBarcodeDialog dialog = new CreateProductByBarcodeDialog();
        dialog.setArguments(args);
        return dialog;
    }    //newInstance


    /**
     * Common end point for a lookup that succeeds, fails or is skipped, and also called directly
     * from onCreateDialog when a product is already known. It hides the progress bar and shows the
     * product name, or empties the field when there is no product.
     */
    private void onProductLoaded(CstObjProduct product) {
        this.product = product;

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (this.product != null) {
            nameEdit.setText(this.product.getName());
        } else {
            nameEdit.setText("");
        }
    }    //onProductLoaded


    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (which) {
            // The positive button is registered with a null listener and gets its handler in
            // onShow, so submissions normally go through that handler rather than this case.
            case Dialog.BUTTON_POSITIVE:

                submitForm();

                break;

            case Dialog.BUTTON_NEGATIVE:

                // Dismissed before the empty result is sent, the same order submitForm uses.
                dialog.dismiss();
                sendResult(which, new Bundle());

                break;

            default:
                break;
        }

    }     //onClick


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog can only be closed through its buttons, not with back or a touch outside it.
        setCancelable(false);

        // Saved state takes precedence over the arguments; both use the same keys.
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getArguments();
        }

        if (args != null) {
            barcode = args.getString(KEY_BARCODE, "");
            // Present only when an earlier instance saved a loaded product, which skips the
            // network lookup after recreation.
            product = (CstObjProduct) args.getSerializable("ARG.product");
            barcodeService = args.getBoolean("ARG.barcode_service", false);
        }

    }    //onCreate


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_create_product_by_barcode, null, false);

        progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);

        nameLayout = (TextInputLayout) view.findViewById(R.id.til_name);
        nameLayout.setError(null);
        nameEdit = (AppCompatEditText) view.findViewById(R.id.et_name);

        priceLayout = (TextInputLayout) view.findViewById(R.id.til_price);
        priceLayout.setError(null);
        priceEdit = (AppCompatEditText) view.findViewById(R.id.et_price);
        // The price starts as 0, focused and selected, so typing replaces it at once.
        priceEdit.requestFocus();
        priceEdit.setText("0");
        priceEdit.selectAll();

        // A known product is shown immediately; otherwise the barcode lookup runs and may finish
        // later in a callback.
        if (product == null) {
            fetchProductByBarcode(barcode);
        } else {
            onProductLoaded(this.product);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(barcode);
        builder.setView(view);
        builder.setCancelable(false);
        // No listener here, because AlertDialog closes itself after a button click even when
        // validation fails; the real handler is attached in onShow.
        builder.setPositiveButton(R.string.btn_dlg_add, null);
        builder.setNegativeButton(android.R.string.cancel, this);

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only once the dialog is shown, so the replacement
                // click handler is installed here.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitForm();
                    }
                });
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            // Keeps the soft keyboard open so the price can be typed right away.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        return dialog;
    }    //onCreateDialog


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // Saving a loaded product avoids a second lookup after recreation; a null product is left
        // out.
        if (product != null) {
            outState.putSerializable("ARG.product", product);
        }
        outState.putString(KEY_BARCODE, barcode);
        outState.putBoolean("ARG.barcode_service", barcodeService);

        super.onSaveInstanceState(outState);

    }    //onSaveInstanceState

    @Override
    public void onStop() {
        super.onStop();

        // Cancels pending requests made under TAG when the dialog stops.
        UtilsHttpHelper.cancelRequests(TAG);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }    //onViewCreated


    private void fetchProductByBarcode(final String barcode) {

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Empty barcodes and barcodes whose first character is '2' skip the lookup. For example,
        // "2001234" goes straight to onProductLoaded(null), while "4001234" is sent to the
        // service.
        if (!TextUtils.isEmpty(barcode) && barcode.charAt(0) != '2') {
            UtilsHttpHelper.getBarcode(TAG, barcode, new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onError(String errorMsg) {
                    // The error is dispatched and the form stays open with an empty name for
                    // manual entry.
                    LibErrors.dispatchErrorMessage(errorMsg, null);
                    onProductLoaded(null);
                }    //onError

                @Override
                public void onSuccess(JSONObject res) {

                    // A response counts as found only when its status field is true; a missing
                    // status defaults to false.
                    if (res != null && res.optBoolean("status", false)) {
                        barcodeService = true;

                        CstObjProduct product = new CstObjProduct();
                        product.setProductType(new TypeProduct(Enums.Products.INVENTORY));
                        product.setName(res.optString("name", ""));
                        // Uses the dialog's own barcode field, not a value from the response.
                        product.setBarcode(CreateProductByBarcodeDialog.this.barcode);
                        product.setDescription(res.optString("description", ""));

                        ArrayList<String> categories = new ArrayList<>();
                        JSONArray jsonArray = res.optJSONArray("categories");
                        if (jsonArray != null) {
                            int length = jsonArray.length();
                            for (int i = 0; i < length; i++) {
                                // optString turns each entry into text with an empty-string
                                // fallback, so the list keeps one item per array element.
                                categories.add(jsonArray.optString(i, ""));
                            }    //for
                        }    //if

                        product.setCategories(categories);

                        onProductLoaded(product);
                    }
                    else {

                        try {
                            // The toast uses the application context; any exception while showing
                            // it is caught so onProductLoaded still runs.
                            Toast.makeText(App.getAppContext(), R.string.toast_error_product_not_found_by_barcode, Toast.LENGTH_LONG).show();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        onProductLoaded(null);
                    }

                }
            });
        }
        else {
            onProductLoaded(null);
        }
    }


    /**
     * Validates both fields before dismissing. On an error it marks the field, moves focus to it
     * and returns with the dialog still open.
     */
    private void submitForm() {

        nameLayout.setError(null);
        priceLayout.setError(null);

        // Newlines become spaces before trimming, so a pasted multi-line name is stored on one
        // line, and a name of only whitespace counts as empty.
        String name = nameEdit.getText().toString().replace("\n", " ").trim();

        if (TextUtils.isEmpty(name)) {
            nameLayout.setError(App.getAppResources().getString(R.string.er_field_required));
            nameEdit.clearFocus();
            priceEdit.clearFocus();
            nameEdit.requestFocus();
            return;
        }

        double price = 0;
        try {
            // Any text Double.parseDouble rejects, an empty field included, is flagged as
            // required; for example "12.50" gives 12.5.
            price = Double.parseDouble(priceEdit.getText().toString().trim());
        } catch (NumberFormatException err) {
            err.printStackTrace();
            priceLayout.setError(App.getAppResources().getString(R.string.er_field_required));
            nameEdit.clearFocus();
            priceEdit.requestFocus();
            return;
        }

        // A looked-up product keeps its description and categories, and the form values are
        // written over its name, barcode and price.
        if (product == null) {
            product = new CstObjProduct();
            product.setProductType(new TypeProduct(Enums.Products.INVENTORY));
        }
        product.setName(name);
        product.setBarcode(barcode);
        product.setPrice(price);
        // Purchase is set to 0 and the unit to the localized unit string on every submission.
        product.setPurchase(0d);
        product.setUnit(getString(R.string.unit_unit));

        Bundle result = new Bundle();
        result.putSerializable("ARG.product", product);
        result.putBoolean("ARG.barcode_service", barcodeService);

        dismiss();
        sendResult(Dialog.BUTTON_POSITIVE, result);

    }    //submitForm

}
