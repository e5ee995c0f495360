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

public class ActBarcodeProductToDoc extends ActBarcodeCapture implements IntrActionFromDlg, Handler.Callback {

    public static final String TAG3 = "ActBarcodeProductToDoc";

    private WeakHandler handler2;

    private boolean isBusy = false, isScanPaused = true;

    @State
    CstObjDoc mDoc;

    @State
    String mLastBarcode;

    @State
    LinkedHashMap<String, CstObjProduct> mProducts;

    @State
    LinkedHashMap<String, CstObjProductToDoc> mProductsSelected = null;

    private Random random = new Random();
    Double stockOnDocs = 0d;

    private String getStockKey() {
        if (mDoc == null) return "";
        String key;
        switch (mDoc.V().c()) {
            case CHANGE:
            case MOVEMENT:
            case SALE:
            case RETURN_PURCHASE:
                key = mDoc.v().c();
                break;
            case RETURN_SALE:
            case PURCHASE:
                key = mDoc.U().c();
                break;
            default:
                key = mDoc.v().c();
        }
        return key;
    }

    private void addScannedProduct(String barCode, double weight) {
        final View view = cameraPreview;
        final CstObjProduct product = UtilsNetwork.y(barCode);
        if (product != null) {
            switch (mDoc.V().c()) {
                case CHANGE:
                case MOVEMENT:
                case PURCHASE:
                case RETURN_PURCHASE:
                    if (product.x0() || product.y0()) {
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
            }

            if (App.getPrefs().getBoolean("scan_request_qty", true)) {
                CstObjProductToDoc doc;
                if (mProductsSelected.containsKey(product.c())) {
                    doc = new CstObjProductToDoc(mProductsSelected.get(product.c()));
                    doc.F(weight);
                    if (mDoc.a0()) {
                        doc.E(doc.l() + weight);
                        doc.C(doc.l() - product.d0(mDoc));
                    } else {
                        doc.a(weight);
                    }
                } else {
                    doc = new CstObjProductToDoc(product);
                    doc.C(weight);
                    doc.F(weight);
                    doc.A(product.X(mDoc));
                    if (mDoc.a0()) {
                        doc.E(weight);
                        doc.C(weight - product.d0(mDoc));
                    } else if (mDoc.j0() || mDoc.g0() || mDoc.c0() || mDoc.b0()) {
                        doc.E(product.d0(mDoc));
                    } else {
                        doc.E(Double.MAX_VALUE);
                    }
                    if (mDoc.j0()) {
                        doc.x((mDoc.E() > product.C()) ? mDoc.E() : product.C());
                    }
                }
                showOperationSheet(R.id.ll_bs_operation_plu, doc);
            } else {
                CstObjProductToDoc doc;
                if (mProductsSelected.containsKey(product.c())) {
                    doc = new CstObjProductToDoc(mProductsSelected.get(product.c()));
                    if (mDoc.a0()) {
                        doc.E(doc.l() + weight);
                        doc.C(doc.l() - product.d0(mDoc));
                    } else {
                        doc.a(weight);
                    }
                } else {
                    doc = new CstObjProductToDoc(product);
                    doc.C(weight);
                    doc.A(product.X(mDoc));
                    if (mDoc.a0()) {
                        doc.E(weight);
                        doc.C(weight - product.d0(mDoc));
                    } else if (mDoc.j0() || mDoc.g0() || mDoc.c0() || mDoc.b0()) {
                        doc.E(product.d0(mDoc));
                    } else {
                        doc.E(Double.MAX_VALUE);
                    }
                    if (mDoc.j0()) {
                        doc.x((mDoc.E() > product.C()) ? mDoc.E() : product.C());
                    }
                }
                mProductsSelected.put(doc.h().c(), doc);
                if (App.getPrefs().getBoolean("scan_continuous", true)) {
                    Snackbar info = Snackbar.make(view, "", Snackbar.LENGTH_SHORT);
                    View frame = LayoutInflater.from(this).inflate(R.layout.lay_single_tv_multiline, null);
                    ((ViewGroup) info.getView()).removeAllViews();
                    ((ViewGroup) info.getView()).addView(frame);
                    if (mDoc.a0()) {
                        ((TextView) frame.findViewById(R.id.text)).setText(App.getAppResources().getString(R.string.toast_item_is_adding_to_doc, doc.h().d(),
                                UtilsConverter.D(doc.l() / doc.n(), 3, doc.f())));
                    } else {
                        ((TextView) frame.findViewById(R.id.text)).setText(App.getAppResources().getString(R.string.toast_item_is_adding_to_doc, doc.h().d(),
                                UtilsConverter.D(doc.i() / doc.n(), 3, doc.f())));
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
                    returnSelectedProducts();
                }
            }
        } else {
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
        returnSelectedProducts();
    }

    private void onSheetDismissed(DialogInterface dialog) {
        if (App.getPrefs().getBoolean("scan_continuous", true)) {
            isScanPaused = false;
        } else {
            returnSelectedProducts();
        }
    }

    private static void decrementPlainQty(final CstObjProductToDoc doc, final AppCompatEditText input, final View v) {
        doc.C((doc.i() - 1d > 0) ? doc.i() - 1d : 0d);
        input.setText(UtilsConverter.w(doc.i()));
    }

    private static void onSheetShown(final BottomSheetDialog sheet, DialogInterface dialog) {
        if (App.isLargeScreen()) {
            Window window = sheet.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    private void onSheetConfirm(final CstObjProductToDoc doc, final BottomSheetDialog sheet, final View v) {
        switch (v != null ? v.getId() : 0) {
            case R.id.btn_ok:
                mProductsSelected.put(doc.h().c(), doc);
                break;
        }
        sheet.dismiss();
    }

    private static void incrementPackQtyMax(final CstObjProductToDoc doc, final AppCompatEditText qtyField,
                                            final AppCompatEditText priceField, final View v) {
        doc.C(doc.i() + doc.n());
        qtyField.setText(UtilsConverter.w(doc.i() / doc.n()));
        priceField.setText(UtilsConverter.u(doc.g() * doc.n(), 2));
    }

    private static void decrementPackQtyMax(final CstObjProductToDoc doc, final AppCompatEditText qtyField,
                                            final AppCompatEditText priceField, final View v) {
        doc.C((doc.i() - doc.n() > 0) ? doc.i() - doc.n() : 0d);
        qtyField.setText(UtilsConverter.w(doc.i() / doc.n()));
        priceField.setText(UtilsConverter.u(doc.g() * doc.n(), 2));
    }

    private static void incrementPackQtyTypical(final CstObjProductToDoc doc, final AppCompatEditText qtyField,
                                                final AppCompatEditText priceField, final View v) {
        doc.C(doc.i() + doc.n());
        qtyField.setText(UtilsConverter.w(doc.i() / doc.n()));
        priceField.setText(UtilsConverter.u(doc.g() * doc.n(), 2));
    }

    private static void decrementPackQtyTypical(final CstObjProductToDoc doc, final AppCompatEditText qtyField,
                                                final AppCompatEditText priceField, final View v) {
        doc.C((doc.i() - doc.n() > 0) ? doc.i() - doc.n() : 0d);
        qtyField.setText(UtilsConverter.w(doc.i() / doc.n()));
        priceField.setText(UtilsConverter.u(doc.g() * doc.n(), 2));
    }

    private void incrementQty(final CstObjProductToDoc doc, final AppCompatEditText input, final View v) {
        doc.E(doc.l() + 1d);
        doc.C(doc.l() - stockOnDocs);
        input.setText(UtilsConverter.w(doc.l()));
    }
    private void decrementQty(final CstObjProductToDoc doc, final AppCompatEditText input, final View v){
        doc.E((doc.l() - 1d > 0) ? doc.l() - 1d : 0d);
        doc.C(doc.l() - stockOnDocs);
        input.setText(UtilsConverter.w(doc.l()));
    }

    private static void incrementPlainQty(final CstObjProductToDoc doc, final AppCompatEditText input, final View v) {
        doc.C(doc.i() + 1d);
        input.setText(UtilsConverter.w(doc.i()));

    }

    private void onBarcodeScanned(String barCode) {
        mLastBarcode = barCode;
        isScanPaused = true;
        playScanFeedback();
        String plu = UtilsStatic.I(barCode);
        Double qty = UtilsStatic.J(barCode);
        final View view = cameraPreview;
        if (!TextUtils.isEmpty(plu) && qty > 0 && UtilsNetwork.B(plu)) {
            addScannedProduct(plu, qty);
            return;
        }
        CstObjProduct product = null;
        switch (mDoc.V().c()) {
            case RETURN_PURCHASE:
            case PURCHASE:
            case MOVEMENT:
            case CHANGE:
                for (CstObjProduct obj : mProducts.values()) {
                    String value = obj.r();
                    if (!TextUtils.isEmpty(value) && value.contains(barCode)) {
                        if (obj.x0() || obj.y0()) {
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
                for (CstObjProduct obj : mProducts.values()) {
                    String value = obj.r();
                    if (!TextUtils.isEmpty(value) && value.contains(barCode)) {
                        product = obj;
                        break;
                    }
                }
        }
        if (product != null) {
            CstObjProductToDoc doc;
            if (mProductsSelected.containsKey(product.c())) {
                doc = new CstObjProductToDoc(mProductsSelected.get(product.c()));
                if (!App.getPrefs().getBoolean("scan_request_qty", true)) {
                    if (mDoc.a0()) {
                        doc.E(doc.l() + 1d);
                        doc.C(doc.l() - product.d0(mDoc));
                    } else {
                        doc.a(doc.n());
                    }
                }
            } else {
                doc = new CstObjProductToDoc(product);
                switch (mDoc.V().c()) {
                    case RETURN_SALE:
                        doc.A(product.X(mDoc));
                        doc.E(Double.MAX_VALUE);
                        break;
                    case PURCHASE:
                        doc.E(Double.MAX_VALUE);
                        doc.A(product.O());
                        break;
                    case RETURN_PURCHASE:
                        doc.E(product.d0(mDoc));
                        doc.A(product.O());
                        break;
                    case SALE:
                        doc.x((mDoc.E() > product.C()) ? mDoc.E() : product.C());
                        doc.A(product.X(mDoc));
                        doc.E(product.d0(mDoc));
                        break;
                    case MOVEMENT:
                        doc.A(0d);
                        doc.E(product.d0(mDoc));
                        break;
                    case CHANGE:
                        if (mDoc.Z()) {
                            doc.A(doc.h().O());
                            doc.E(Double.MAX_VALUE);
                        } else if (mDoc.c0()) {
                            switch (mDoc.I()) {
                                case "price":
                                    doc.A(doc.h().g0());   // price
                                    break;
                                case "purchase":
                                    doc.A(doc.h().O());
                                    break; // purchase
                                case "store":
                                    doc.A(doc.h().X(mDoc));
                                    break; // store
                                case "cost":
                                    doc.A(doc.h().x());
                                    break;
                                default:
                                    doc.A(doc.h().X(mDoc));
                            }
                            doc.E(product.d0(mDoc));
                        } else {
                            CstObjParrent parrent = mDoc.v();
                            doc.E(1d);
                            doc.C(1d - product.e0((parrent != null) ? parrent.c() : ""));
                            switch (mDoc.I()) {
                                case "price":
                                    doc.A(doc.h().g0());   // price
                                    break;
                                case "purchase":
                                    doc.A(doc.h().O());
                                    break; // purchase
                                case "store":
                                    doc.A(doc.h().X(mDoc));
                                    break; // store
                                case "cost":
                                    doc.A(doc.h().x());
                                    break;
                                default:
                                    doc.A(0d);
                            }
                        }
                        break;
                    default:
                        doc.E(Double.MAX_VALUE);
                        doc.A(product.X(mDoc));
                }
            }
            if (App.getPrefs().getBoolean("scan_request_qty", true)) {
                switch (mDoc.V().c()) {
                    case CHANGE:
                        if (mDoc.a0()) {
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
                mProductsSelected.put(doc.h().c(), doc);
                if (App.getPrefs().getBoolean("scan_continuous", true)) {
                    Snackbar info = Snackbar.make(view, "", Snackbar.LENGTH_SHORT);
                    View frame = LayoutInflater.from(this).inflate(R.layout.lay_single_tv_multiline, null);
                    ((ViewGroup) info.getView()).removeAllViews();
                    ((ViewGroup) info.getView()).addView(frame);
                    if (mDoc.a0()) {
                        ((TextView) frame.findViewById(R.id.text)).setText(App.getAppResources().getString(R.string.toast_item_is_adding_to_doc, doc.h().d(),
                                UtilsConverter.D(doc.l() / doc.n(), 3, doc.f())));
                    } else {
                        ((TextView) frame.findViewById(R.id.text)).setText(App.getAppResources().getString(R.string.toast_item_is_adding_to_doc, doc.h().d(),
                                UtilsConverter.D(doc.i() / doc.n(), 3, doc.f())));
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
                    returnSelectedProducts();
                }
            }
        } else {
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
        final BottomSheetDialog sheet = new BottomSheetDialog(this);
        sheet.setOnDismissListener((dialogInterface) -> {
            onSheetDismissed(dialogInterface);
        });
        final View.OnClickListener onConfirm = (v) -> {
            onSheetConfirm(doc, sheet, v);
        };
        View content = null;
        switch (id) {
            case R.id.ll_bs_operation_max: {
                content = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_max, null, false);
                content.findViewById(R.id.btn_ok).setOnClickListener(onConfirm);
                ((TextView) content.findViewById(R.id.tv_name)).setText(doc.h().d());
                final TextInputLayout errorLayout = content.findViewById(R.id.til_qty);
                if (errorLayout != null) {
                    boolean isStock_is_checkable = !doc.h().x0();
                    if (doc.h().y0() && doc.l() < 0) isStock_is_checkable = false;
                    errorLayout.setError((doc.i() > doc.l() && doc.i() > 0 && isStock_is_checkable) ? getString(R.string.msg_qty_upper_stock) : null);
                }
                final AppCompatEditText qtyField = content.findViewById(R.id.et_qty);

                qtyField.setFilters(new InputFilter[]{doc.h().l0().c() == Enums.Products.SET ? new LibNumberInputFilter() : new LibQtyInputFilter()});
                final AppCompatEditText priceField = content.findViewById(R.id.et_price);
                // Если в документе не разрешено редактировать цену ищем совпадение с правами работы с документом
                if (UtilsStatic.m0("document_edit_price") || doc.h().t0()) {
                } else {
                    priceField.setEnabled(false);
                }
                priceField.setFilters(new InputFilter[]{new LibPriceInputFilter()});
                priceField.setText(UtilsConverter.u(doc.g(), 2));
                final TextView amountField = content.findViewById(R.id.tv_total);
                amountField.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.y(doc.p(), 2));
                final TextView discountField = content.findViewById(R.id.tv_discount);
                discountField.setText(getString(R.string.dtl_discount_edit) + ": " + UtilsConverter.y(doc.e(), 2)
                        + " (" + UtilsConverter.A(doc.d() / 100d, 2) + ")");
                /// Возможность изменить количество кнопками -/+
                ((ImageView) content.findViewById(R.id.iv_qty_plus)).setOnClickListener((v) -> {
                    incrementPackQtyMax(doc, qtyField, priceField, v);
                });
                final ImageView qtyIndicator = content.findViewById(R.id.iv_qty_minus);
                qtyIndicator.setOnClickListener((v) -> {
                    decrementPackQtyMax(doc, qtyField, priceField, v);
                });
                Spinner pack = content.findViewById(R.id.sp_pack);
                CstObjProduct prd = (CstObjProduct) UtilsNetwork.p(false).get(doc.h().c());
                if (prd != null) {
                    doc.h().f1(prd.a0());
                }
                if (doc.h().a0().isEmpty()) {
                    content.findViewById(R.id.ll_pack).setVisibility(View.GONE);
                } else {
                    final List<String> kv = new ArrayList<>();
                    kv.add(doc.h().p0());
                    kv.addAll(doc.h().a0().keySet());
                    AdapterSimpleSpinnerDropDown adapter =
                            new AdapterSimpleSpinnerDropDown(ActBarcodeProductToDoc.this, AdapterSimpleSpinnerDropDown
                                    .a(doc.h().p0(), doc.h().a0()));
                    pack.setAdapter(adapter);
                    if (kv.contains(doc.f())) pack.setSelection(kv.indexOf(doc.f()));
                    else {
                        doc.z(kv.get(0));
                        pack.setSelection(0);
                    }
                    pack.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            doc.z(kv.get(position));
                            doc.G((Double) doc.h().a0().get(kv.get(position)));
                            if (doc.n() == null)
                                doc.G((double) 1);
                            UtilsLog.l(TAG3, "Count is -> " + doc.n());
                            qtyField.setText(UtilsConverter.w(doc.i() / doc.n()));
                            priceField.setText(UtilsConverter.u(doc.g() * doc.n(), 2));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }

                qtyField.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                        UtilsLog.l(TAG3, "afterTextChanged QTY");
                        String tmp = qtyField.getText().toString().trim();
                        double x = UtilsStatic.W0(tmp, 0d);
                        doc.C(x * doc.n());
                        if (amountField != null)
                            amountField.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.y(doc.p(), 2));
                        if (discountField != null)
                            discountField.setText(getString(R.string.dtl_discount_edit) + ": " + UtilsConverter.y(doc.e(), 2)
                                    + " (" + UtilsConverter.A(doc.d() / 100d, 2) + ")");
                        qtyIndicator.setColorFilter(doc.i() > 0 ? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue) :
                                ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));
                        if (errorLayout != null) {
                            boolean isStock_is_checkable = !doc.h().x0();
                            if (doc.h().y0() && doc.l() < 0) isStock_is_checkable = false;
                            errorLayout.setError((doc.i() > doc.l() && doc.i() > 0 && isStock_is_checkable) ? getString(R.string.msg_qty_upper_stock) : null);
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
                        UtilsLog.l(TAG3, "afterTextChanged ALL");
                        String tmp = priceField.getText().toString().trim();
                        if (!TextUtils.isEmpty(tmp))
                            doc.A(UtilsStatic.W0(tmp, 0d) / doc.n());
                        if (amountField != null)
                            amountField.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.y(doc.p(), 2));
                        if (discountField != null)
                            discountField.setText(getString(R.string.dtl_discount_edit) + ": " + UtilsConverter.y(doc.e(), 2)
                                    + " (" + UtilsConverter.A(doc.d() / 100d, 2) + ")");
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                qtyField.setText(UtilsConverter.w(doc.i() / doc.n()));
                qtyField.selectAll();
                break;
            }
            case R.id.ll_bs_operation_tipical: {
                content = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_tipical, null, false);
                content.findViewById(R.id.btn_ok).setOnClickListener(onConfirm);
                ((TextView) content.findViewById(R.id.tv_name)).setText(doc.h().d());
                UtilsLog.l("TTT", "product " + doc.h().d() + " -> " + doc.l());

                final TextInputLayout errorLayout = content.findViewById(R.id.til_qty);
                if (errorLayout != null) {
                    errorLayout.setError(
                            (doc.i() > doc.l() && doc.i() > 0) ?
                                    getString(R.string.msg_qty_upper_stock) : null);
                }

                final AppCompatEditText qtyField = content.findViewById(R.id.et_qty);
                qtyField.setFilters(new InputFilter[]{doc.h().l0().c() == Enums.Products.SET ? new LibNumberInputFilter() : new LibQtyInputFilter()});

                final AppCompatEditText priceField = content.findViewById(R.id.et_price);
                priceField.setFilters(new InputFilter[]{new LibPriceInputFilter()});
                priceField.setText(UtilsConverter.u(doc.g(), 2));
                final TextView amountField = content.findViewById(R.id.tv_total);
                amountField.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.y(doc.p(), 2));

                /// Возможность изменить количество кнопками -/+
                ((ImageView) content.findViewById(R.id.iv_qty_plus)).setOnClickListener((v) -> {
                    incrementPackQtyTypical(doc, qtyField, priceField, v);
                });
                final ImageView qtyIndicator2 = content.findViewById(R.id.iv_qty_minus);
                qtyIndicator2.setOnClickListener((v) -> {
                    decrementPackQtyTypical(doc, qtyField, priceField, v);
                });

                Spinner pack = content.findViewById(R.id.sp_pack);
                CstObjProduct prd = (CstObjProduct) UtilsNetwork.p(false).get(doc.h().c());
                if (prd != null) {
                    doc.h().f1(prd.a0());
                }
                if (doc.h().a0().isEmpty()) {
                    content.findViewById(R.id.ll_pack).setVisibility(View.GONE);
                } else {
                    final List<String> kv = new ArrayList<>();
                    kv.add(doc.h().p0());
                    kv.addAll(doc.h().a0().keySet());
                    AdapterSimpleSpinnerDropDown adapter =
                            new AdapterSimpleSpinnerDropDown(ActBarcodeProductToDoc.this, AdapterSimpleSpinnerDropDown
                                    .a(doc.h().p0(), doc.h().a0()));
                    pack.setAdapter(adapter);
                    if (kv.contains(doc.f())) pack.setSelection(kv.indexOf(doc.f()));
                    else {
                        doc.z(kv.get(0));
                        pack.setSelection(0);
                    }
                    pack.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            doc.z(kv.get(position));
                            doc.G((Double) doc.h().a0().get(kv.get(position)));
                            if (doc.n() == null)
                                doc.G((double) 1);
                            UtilsLog.l(TAG3, "Count is -> " + doc.n());
                            qtyField.setText(UtilsConverter.w(doc.i() / doc.n()));
                            priceField.setText(UtilsConverter.u(doc.g() * doc.n(), 2));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }

                qtyField.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                        UtilsLog.l(TAG3, "afterTextChanged QTY");
                        String tmp = qtyField.getText().toString().trim();
                        double x = UtilsStatic.W0(tmp, 0d);
                        doc.C(x * doc.n());
                        if (amountField != null)
                            amountField.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.y(doc.p(), 2));

                        qtyIndicator2.setColorFilter(doc.i() > 0 ? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue) :
                                ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));

                        if (errorLayout != null) {
                            errorLayout.setError((doc.i() > doc.l() && doc.i() > 0) ? getString(R.string.msg_qty_upper_stock) : null);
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
                        UtilsLog.l(TAG3, "afterTextChanged ALL");
                        String tmp = priceField.getText().toString().trim();
                        if (!TextUtils.isEmpty(tmp))
                            doc.A(UtilsStatic.W0(tmp, 0d) / doc.n());
                        if (amountField != null)
                            amountField.setText(getString(R.string.hint_sum) + ": " + UtilsConverter.y(doc.p(), 2));
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                qtyField.setText(UtilsConverter.w(doc.i() / doc.n()));
                qtyField.selectAll();
                break;
            }

            case R.id.ll_bs_operation_movement: {
                content = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_movement, null, false);
                content.findViewById(R.id.btn_ok).setOnClickListener(onConfirm);
                ((TextView) content.findViewById(R.id.tv_name)).setText(doc.h().d());

                final TextInputLayout errorLayout = content.findViewById(R.id.til_qty);

                final AppCompatEditText qtyField = content.findViewById(R.id.et_qty);
                qtyField.setFilters(new InputFilter[]{doc.h().l0().c() == Enums.Products.SET ? new LibNumberInputFilter() : new LibQtyInputFilter()});
                ((ImageView) content.findViewById(R.id.iv_qty_plus)).setOnClickListener((v) -> {
                    incrementPlainQty(doc, qtyField, v);
                });
                ((ImageView) content.findViewById(R.id.iv_qty_minus)).setOnClickListener((v) -> {
                    decrementPlainQty(doc, qtyField, v);
                });
                final ImageView qtyIndicator = content.findViewById(R.id.iv_qty_minus);

                final TextInputLayout barrierErrorLayout = errorLayout;
                qtyField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        UtilsLog.l(TAG3, "afterTextChanged QTY");
                        String tmp = qtyField.getText().toString().trim();
                        double x = UtilsStatic.W0(tmp, 0d);
                        doc.C(x);


                        qtyIndicator.setColorFilter(doc.i() > 0 ? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue) :
                                ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));

                        if (barrierErrorLayout != null) {
                            barrierErrorLayout.setError((doc.i() > doc.l() && doc.i() > 0) ? getString(R.string.msg_qty_upper_stock) : null);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }
                });
                qtyField.setText(UtilsConverter.w(doc.i()));
                qtyField.selectAll();
                break;
            }
            case R.id.ll_bs_operation_plu: {
                content = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_plu, null, false);
                content.findViewById(R.id.btn_ok).setOnClickListener(onConfirm);
                ((TextView) content.findViewById(R.id.tv_name)).setText(doc.h().d());
                TextView qty = content.findViewById(R.id.tv_qty);
                if (qty != null)
                    qty.setText(UtilsConverter.D(doc.m(), 3, doc.f()));
                break;
            }
            case R.id.ll_bs_operation_inventory: {
                final String field = getStockKey();

                content = getLayoutInflater().inflate(R.layout.bottom_sheet_operation_inventory, null, false);
                content.findViewById(R.id.btn_ok).setOnClickListener(onConfirm);
                ((TextView) content.findViewById(R.id.tv_name)).setText(doc.h().d());

                final AppCompatEditText qtyField = content.findViewById(R.id.et_qty);
                qtyField.setFilters(new InputFilter[]{doc.h().l0().c() == Enums.Products.SET ? new LibNumberInputFilter() : new LibQtyInputFilter()});
                final TextView amountField = content.findViewById(R.id.tv_to_doc);
                final TextView amountDeltaField = content.findViewById(R.id.tv_delta);

                ((ImageView) content.findViewById(R.id.iv_qty_plus)).setOnClickListener((v) -> {
                    incrementQty(doc, qtyField, v);
                });
                final ImageView qtyIndicator3 = content.findViewById(R.id.iv_qty_minus);
                qtyIndicator3.setOnClickListener((v) -> {
                    decrementQty(doc, qtyField, v);
                });

                stockOnDocs = 0d;
                if (doc.h().j0().containsKey(field)) {
                    stockOnDocs = (Double) doc.h().j0().get(field);
                }
                if (amountField != null)
                    amountField.setText(getString(R.string.lbl_on_documents) + ": "
                            + (UtilsConverter.D(stockOnDocs, 3, doc.f())));
                qtyField.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                        UtilsLog.l(TAG3, "afterTextChanged QTY");
                        String tmp = qtyField.getText().toString();
                        double x = UtilsStatic.W0(tmp, 0d);
                        doc.E(x);
                        doc.C(x - stockOnDocs);

                        if (amountDeltaField != null)
                            amountDeltaField.setText(getString(R.string.lbl_on_delta) + ": " + UtilsConverter.D(doc.i(), 3, doc.f()));

                        qtyIndicator3.setColorFilter(x > 0 ? ContextCompat.getColor(getBaseContext(), R.color.clIndicatorActiveBlue) :
                                ContextCompat.getColor(getBaseContext(), R.color.clIndicatorUnactive));
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                qtyField.setText(UtilsConverter.w(doc.l()));
                qtyField.selectAll();
                break;
            }
        }
        if (content != null) {
            sheet.setContentView(content);
            BottomSheetBehavior.from((View) content.getParent()).setHideable(true);
            BottomSheetBehavior.from((View) content.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);
            sheet.setOnShowListener((dialogInterface) -> {
                onSheetShown(sheet, dialogInterface);
            });
            sheet.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);

            sheet.show();
        }
    }

    /**
     * Инициализация слушателей
     */
    public void setupListeners() {
        okButton.setOnClickListener((v) -> {
            onDoneClick(v);
        });
    }

    public void returnSelectedProducts() {
        if (!isScanPaused) isScanPaused = true;
        if (cameraPreview != null) cameraPreview.i();
        Intent dataIntent = new Intent();
        LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain",
                new ArrayList<>(mProductsSelected.values()));
        dataIntent.putExtra("ARG.contain", true);
        setResult(RESULT_OK, dataIntent);
        finish();
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        if (isScanPaused) return;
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
        if (msg == null) return false;
        switch (msg.what) {
            case 100: // scanned barcode value
                onBarcodeScanned(String.valueOf(msg.obj));
                return true;
            case 101: // focus request
                if (cameraSource != null) {
                    try {
                        if (TextUtils.equals(cameraSource.v(), Camera.Parameters.FOCUS_MODE_AUTO)) {
                            cameraSource.o(null);
                        } else {
                            focusRunning = false;
                        }
                    } catch (Exception ex) {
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
        returnSelectedProducts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler2 = new WeakHandler(this);

        mDoc = (CstObjDoc) LibCons.DATA_TRANSFER.bundle.getSerializable("ARG.contain");
        Bridge.e(this, savedInstanceState);

        if (mProducts == null || mProducts.isEmpty()) {
            mProducts = new LinkedHashMap<>(UtilsNetwork.o());
            final String TASK_ID = ActBarcodeProductToDoc.TAG3;
            if (mProducts.isEmpty()) {
                UtilsHttpHelper.t0(TASK_ID, new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onError(String message) {
                        LibErrors.g(message, null);
                        UtilsLog.c(TASK_ID, message);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response != null && response.optBoolean("status", false)) {
                            int i, size;
                            JSONArray array = response.optJSONArray("data");
                            if (array != null) {
                                i = 0;
                                size = array.length();

                            } else {
                                size = 0;
                                i = 0;
                            }

                            for (; i < size; i++) {
                                CstObjProduct obj = CstObjProduct.fromJson(array.optJSONObject(i));
                                if (obj != null) {
                                    mProducts.put(obj.c(), obj);
                                }
                            }
                        } else {
                            LibErrors.f((response != null) ? response.optInt("error", 0) : 0, null);
                        }
                    }
                });
            }
        }
        if (mProductsSelected == null) {
            mProductsSelected = new LinkedHashMap<>();
            if (mDoc != null) {
                final ArrayList<CstObjProductToDoc> temp = mDoc.B();
                if (temp != null && !temp.isEmpty()) {
                    for (CstObjProductToDoc product : temp) {
                        mProductsSelected.put(product.h().c(), new CstObjProductToDoc(product));
                    }
                }
            }
        }

        if (mLastBarcode == null) mLastBarcode = "";

        setupListeners();
    }

    @Override
    public void onDestroy() {
        UtilsLog.j();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        UtilsLog.j();
        super.onPause();
        isScanPaused = true;
    }

    @Override
    public void onResume() {
        UtilsLog.j();
        super.onResume();
        isScanPaused = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        UtilsLog.j();
        super.onSaveInstanceState(outState);
        Bridge.f(this, outState);
        outState.clear();
    }

    @Override
    public void onStart() {
        UtilsLog.j();
        super.onStart();
    }

    @Override
    public void onStop() {
        UtilsLog.j();
        super.onStop();
    }
}
