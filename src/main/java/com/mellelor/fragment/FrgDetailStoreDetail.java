/*
 * Shows one store's name, address, description and taxes in editor views and saves each change as
 * it is made. onCreateView builds a new CstObjStore from the saved state or the arguments.
 * initViews then wires the editors and loads the non-deleted tax list, and after that every editor
 * found in the layout receives the store. Each text editor's save callback copies its own field
 * into that shared store and starts a SaveStoreJob, while currentEditor tracks the last editor
 * whose save succeeded. The tax editor's reset button opens a bottom sheet where taxes are toggled
 * in a set of ids, and its OK button rebuilds the store's tax list from that set, then refreshes
 * the tax view, saves and closes the sheet.
 */
package com.mellelor.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstobjv4.V4ItemTax;
import com.mellelor.cstobjv4.V4Parent;
import com.mellelor.cstview.EdtViewStoreTaxes;
import com.mellelor.cstview.ExpView;
import com.mellelor.cstview.ExpViewStoreAddress;
import com.mellelor.cstview.ExpViewStoreDescription;
import com.mellelor.cstview.ExpViewStoreName;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.interfaces.IntrSavedListener;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.jobs.SaveStoreJob;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

public class FrgDetailStoreDetail extends FrgParent implements IntrSoftKeyboardListener {
    public static final String TAG = "FrgDetailStoreDetail";
    private CstObjStore store;
    private ExpViewStoreName nameView;
    private ExpViewStoreAddress addressView;
    private ExpViewStoreDescription descriptionView;
    private EdtViewStoreTaxes taxesView;
    /**
     * The editor whose save last succeeded; on the next success it is set expanded before being
     * replaced, and any failure clears it.
     */
    private ExpView currentEditor;
    /**
     * Raw list of V4ItemTax, cast on every read, rebuilt by initViews from the taxes JSON with
     * deleted entries left out; the tax sheet lists exactly these.
     */
    private ArrayList taxItems;

    /**
     * Reached from the sheet's OK button after applySelectedTaxes has rebuilt the store's taxes.
     * Only a view whose id is btn_ok refreshes the tax view and saves; a null view yields id 0, so
     * the sheet is just dismissed.
     */
    private void onTaxSheetOk(BottomSheetDialog bs, View v) {

        int id = 0;
        if (v != null) {
            id = v.getId();
        }

        if (id == R.id.btn_ok) {
            taxesView.setStore(store);
            new SaveStoreJob(getContext(), store).save();
        }

        bs.dismiss();
    }

    /**
     * Flips the tax's id in the set and the row's check mark together, so the set always matches
     * what is shown. Taxes are matched by getId, not by object.
     */
    private static void toggleTaxSelection(HashSet hashSet, V4ItemTax tax, CheckedTextView tvName, View v) {

        if (hashSet.contains(tax.getId())) {
            tvName.setChecked(false);
            hashSet.remove(tax.getId());
        } else {
            tvName.setChecked(true);
            hashSet.add(tax.getId());
        }


    }

    /**
     * Clears the store's tax list and re-adds, in taxItems order, each tax whose id is in the set,
     * so store taxes absent from taxItems are dropped. Example: taxItems [A, B, C] with set {A, C}
     * gives store taxes [A, C]. It then forwards the same view, so onTaxSheetOk sees the btn_ok
     * id.
     */
    private void applySelectedTaxes(HashSet hashSet, View.OnClickListener onClickListener, View v) {

        store.getTaxes().clear();
        for (Object item : taxItems) {
            V4ItemTax currentTax = (V4ItemTax) item;
            if (hashSet.contains(currentTax.getId())) {
                store.getTaxes().add(currentTax);
            }
        }

        onClickListener.onClick(v);

    }

    /**
     * Runs from the show listener; on tablets the window becomes content-width and full-height, on
     * phones the default layout is kept.
     */
    private static void fitSheetWidth( BottomSheetDialog bs, DialogInterface d) {
        if (App.isTablet()) {
            Window window = bs.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * The store goes under "ARG.data", the key onCreateView reads when there is no saved state.
     */
    public static FrgDetailStoreDetail newInstance(CstObjStore store) {
        UtilsLog.logCaller();

        FrgDetailStoreDetail fragment = new FrgDetailStoreDetail();
        Bundle args = new Bundle();
        args.putSerializable("ARG.data", store);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the ll_bs_taxes_list type builds content; for any other id bsView stays null and
     * nothing is shown. Returns early when the fragment has no activity.
     */
    private void showTaxesSheet(int taxesSheetType) {

        if (getActivity() == null) {
            return;
        }

        final BottomSheetDialog bs = new BottomSheetDialog(getContext(), R.style.BSDialogStyle);

        // Closes over bs so the OK path can dismiss the sheet it belongs to.
        View.OnClickListener onClickListener = (View v) -> onTaxSheetOk(bs, v);

        // Screen height as peek height makes the sheet open at full height instead of partly
        // collapsed.
        int peekHeight = App.getDisplayMetrics().heightPixels;

        View bsView = null;

        if (taxesSheetType == R.id.ll_bs_taxes_list) {
            // Seeded with the ids of the store's current taxes so existing choices start checked;
            // toggles change only this set until OK is pressed.
            HashSet hashSetChecked = new HashSet();
            for (Object item : store.getTaxes()) {
                V4ItemTax currentTax = (V4ItemTax) item;
                hashSetChecked.add(currentTax.getId());
            }


            LinearLayout llList;
            bsView = getLayoutInflater().inflate(R.layout.bottom_sheet_taxes_list, null, false);

            TextView tvInfo = (TextView) bsView.findViewById(R.id.tv_info);
            if (tvInfo != null) {
                tvInfo.setCompoundDrawablesWithIntrinsicBounds(UtilsStatic.getVectorDrawable(App.getAppContext(), R.drawable.choose_icon_info), null, null, null);
            }

            llList = bsView.findViewById(R.id.ll_list);
            for (Object item : taxItems) {
                V4ItemTax currentTax = (V4ItemTax) item;
                View listItemView = getLayoutInflater().inflate(R.layout.cst_list_item_multi_select, llList, false);

                CheckedTextView tvName = listItemView.findViewById(R.id.tv_name);
                // Each row captures its own tax and check view and toggles them in the shared set.
                listItemView.setOnClickListener((View v) -> toggleTaxSelection(hashSetChecked, currentTax, tvName, v));
                tvName.setText(currentTax.getName() + " / " + UtilsConverter.formatNumberWithUnit(currentTax.getRate(), 2, "%"));
                if (hashSetChecked.contains(currentTax.getId())) {
                    tvName.setChecked(true);
                }

                llList.addView(listItemView);
            }
            // OK applies the set to the store before saving; closing the sheet any other way
            // leaves the store's taxes unchanged.
            bsView.findViewById(R.id.btn_ok).setOnClickListener((View v) -> applySelectedTaxes(hashSetChecked, onClickListener, v));

        }

        if (bsView != null) {
            bs.setContentView(bsView);
            // The behavior belongs to the container that setContentView placed bsView in, so these
            // calls must follow setContentView; hideable lets the sheet be swiped away.
            BottomSheetBehavior.from((View) bsView.getParent()).setHideable(true);
            BottomSheetBehavior.from((View) bsView.getParent()).setPeekHeight(peekHeight);

            bs.setOnShowListener((DialogInterface d) -> fitSheetWidth(bs, d));

            // design_bottom_sheet is the Material sheet container; making it transparent lets the
            // inflated layout's own background show.
            View bottomSheet = bs.getWindow().findViewById(R.id.design_bottom_sheet);
            bottomSheet.setBackgroundResource(android.R.color.transparent);

            bs.show();
        }


    }

    @Override
    public void onKeyboardHidden() {
        hideKeyboard();
    }

    @Override
    public void onKeyboardShown() {

    }

    /**
     * Uses the focused view's window token to close the keyboard; needs the fragment to be
     * attached to an activity.
     */
    public void hideKeyboard() {
        // Only hide the keyboard when some view has focus
        if (getActivity().getCurrentFocus() != null) {
            View view = getActivity().getCurrentFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Each editor is wired only if the layout contains it. A JSON error while parsing taxes is
     * printed and leaves taxItems holding the entries parsed before it.
     */
    protected void initViews(View view) {

        nameView = view.findViewById(R.id.ev_name);
        if (nameView != null) {

            nameView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // Takes the edited name and default flag from the editor's store into the
                    // fragment's store, hands that store back to the editor, then saves.
                    store.setName(nameView.getStore().getName());
                    store.setDefault(nameView.getStore().isDefault());
                    nameView.setStore(store);
                    SaveStoreJob saveStoreJob = new SaveStoreJob(getContext(), store);
                    saveStoreJob.save();
                }

                @Override
                public void onSaveSucceeded() {
                    // The previous successful editor is set expanded before this one becomes
                    // current.
                    if (currentEditor != null) {
                        currentEditor.setExpanded(true);
                    }
                    currentEditor = nameView;
                }

                @Override
                public void onSaveFailed() {
                    currentEditor = null;
                }
            });

            nameView.setOnSoftKeyboardListener(this);
        }

        addressView = view.findViewById(R.id.ev_address);
        if (addressView != null) {
            addressView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // Only the address is taken from the editor; other fields keep the shared
                    // store's values.
                    store.setAddress(addressView.getStore().getAddress());
                    addressView.setStore(store);
                    SaveStoreJob saveStoreJob = new SaveStoreJob(getContext(), store);
                    saveStoreJob.save();
                }

                @Override
                public void onSaveSucceeded() {
                    if (currentEditor != null) {
                        currentEditor.setExpanded(true);
                    }
                    currentEditor = addressView;
                }

                @Override
                public void onSaveFailed() {
                    currentEditor = null;
                }
            });

            addressView.setOnSoftKeyboardListener(this);
        }

        descriptionView = view.findViewById(R.id.ev_desc);
        if (descriptionView != null) {
            descriptionView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // Only the description is taken from the editor, as with the other text
                    // editors.
                    store.setDescription(descriptionView.getStore().getDescription());
                    descriptionView.setStore(store);
                    SaveStoreJob saveStoreJob = new SaveStoreJob(getContext(), store);
                    saveStoreJob.save();
                }

                @Override
                public void onSaveSucceeded() {
                    if (currentEditor != null) {
                        currentEditor.setExpanded(true);
                    }
                    currentEditor = descriptionView;
                }

                @Override
                public void onSaveFailed() {
                    currentEditor = null;
                }
            });

            descriptionView.setOnSoftKeyboardListener(this);
        }

        taxesView = view.findViewById(R.id.ev_taxes);
        if (taxesView != null) {
            // Reset opens the tax selection sheet; a plain button click only logs the id.
            taxesView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                    UtilsLog.logDebug(TAG, "onBtnClick() id>>" + id);

                }

                @Override
                public void onButtonReset() {
                    showTaxesSheet(R.id.ll_bs_taxes_list);
                }
            });
        }

        try {
            // A new list on every call keeps a recreated view from holding duplicate taxes.
            taxItems = new ArrayList();
            JSONArray jArrTaxes = new JSONArray(UtilsStatic.getTaxesJson());

            for (int i = 0; i < jArrTaxes.length(); i++) {
                V4Parent taxItem = V4ItemTax.PARSER.fromJson(jArrTaxes.optJSONObject(i));
                // Deleted taxes are never offered, and applySelectedTaxes therefore removes them
                // from the store on OK.
                if (!taxItem.isDeleted()) {
                    taxItems.add(taxItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UtilsLog.logCaller();
        View view = inflater.inflate(R.layout.frg_detail_store_detail, container, false);

        // Saved state wins over the arguments; both use "ARG.data", so after recreation the edited
        // store comes back rather than the original argument.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            // With neither bundle present, store stays null and the editors receive null.
            store = new CstObjStore((CstObjStore) savedInstanceState.getSerializable("ARG.data"));
        }

        // Must run before the setStore calls below, because it assigns the editor fields they
        // check.
        initViews(view);

        if (nameView != null) {
            nameView.setStore(store);
        }

        if (addressView != null) {
            addressView.setStore(store);
        }

        if (descriptionView != null) {
            descriptionView.setStore(store);
        }

        if (taxesView != null) {
            taxesView.setStore(store);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("AAA", "onResume()>>");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current store, with all applied edits, under the key onCreateView reads back.
        outState.putSerializable("ARG.data", store);
    }
}
