/*
 * Lets the user pick whether taxes are included in or excluded from prices, and add, edit or
 * delete tax rates for a company. onCreate takes the company from saved state or intent extras and
 * fills the list from tax rates cached in UtilsStatic, skipping deleted ones. It then refreshes
 * the profile in the background. Tapping a row or the add button opens a bottom sheet whose
 * buttons send create, update or delete requests under TAG. Each success callback patches the list
 * and adapter, then re-fetches all rates into the cache. Up returns the company as the result only
 * when its name is non-empty.
 */
package com.mellelor.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.AdapterTaxesSettings;
import com.mellelor.cstobj.CstObjCompany;
import com.mellelor.cstobjv4.V4ItemTax;
import com.mellelor.cstobjv4.V4Parent;
import com.mellelor.dialogs.CSAlertDialog;
import com.mellelor.exception.CantReadResponseException;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.lib.LibErrors;
import com.mellelor.lib.LibPriceInputFilter;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeTaxes;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTextWatcher;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActTaxesSettings extends ActBase
        implements IntrSoftKeyboardListener, IntrOnRecyclerItemClickListener {
    /**
     * Every request is tagged with this value, so onStop can cancel them as a group; log entries
     * use it too.
     */
    public static final String TAG = "ActTaxesSettings";
    /**
     * Set in onCreate from "ARG.data" and replaced by loadCompany once the profile arrives. It is
     * returned to the caller by saveAndFinish. Past the null check in onCreate, every method
     * assumes it is non-null.
     */
    private CstObjCompany company;
    private Toolbar toolbar;
    private CheckedTextView includeCheckBox, excludeCheckBox;
    private RecyclerView recyclerView;
    /**
     * Rows shown by the adapter, in adapter order. Each change to it is followed by a notify call
     * with the same index.
     */
    private ArrayList<V4ItemTax> taxes;
    private AdapterTaxesSettings adapter;

    /**
     * On success the tax takes the server's "_id" as its code, which is what later update and
     * delete match on. It is then appended, the last position is notified, and the rate cache is
     * reloaded. A success response without "data" changes nothing.
     */
    private void addTax(V4ItemTax tax) {
        UtilsHttpHelper.createTaxes(TAG, tax.toJson(),
            new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onError(String error) {
                    UtilsLog.logError(TAG, error);
                    LibErrors.dispatchErrorMessage(error, recyclerView);
                }

                @Override
                public void onSuccess(JSONObject jo) {
                    if (jo != null && jo.optBoolean("status", false)) {
                        JSONObject item = jo.optJSONObject("data");
                        if (item != null) {
                            tax.setCode(item.optString("_id", ""));
                            taxes.add(tax);
                            adapter.notifyItemInserted(taxes.size() - 1);
                            loadTaxes();
                        }
                    } else {
                        // A null response or a false status reports the server's "error" code, or
                        // 0 when there is none.
                        LibErrors.dispatchError(jo != null ? jo.optInt("error", 0) : 0, recyclerView);
                    }
                }
            });
    }

    @Override
    public void onDialogAction(int actionId, Bundle params) {
        // Callers may pass null, and a fresh Bundle still lets dialog_id be stored.
        if (params == null) params = new Bundle();
        params.putInt("dialog_id", actionId);

        // The action id doubles as the fragment tag, so the findFragmentByTag check stops a second
        // copy of the same alert from stacking when this is called twice.
        String tag = String.valueOf(actionId);
        switch (actionId) {
            case R.id.dlg_alert:
                DialogFragment dialogAlert = CSAlertDialog.newInstance(params);
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager.findFragmentByTag(tag) == null) {
                    dialogAlert.show(fragmentManager, tag);
                }
                break;
            default:
                // Only dlg_alert is handled, and any other id crashes with this exception.
                throw new RuntimeException(
                    "Был вызван метод openDialog, но id диалога (" + actionId + ") не был обработан в switch.");
        }
    }

    @Override
    public void onKeyboardShown() {

    }

    @Override
    public void onKeyboardHidden() {
        hideKeyboard();
    }

    //----------- Toolbar menu handler -----------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item maps to 0, which falls through to super.
        final int itemId = item != null ? item.getItemId() : 0;
        switch (itemId) {
            case android.R.id.home:
                // Up does not simply finish; saveAndFinish keeps the screen open when the company
                // name is empty.
                saveAndFinish();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    //----------- Activity life cycle -----------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_taxes_settings);

        UtilsLog.logCaller();
        // Saved state wins over intent extras, so a company written by onSaveInstanceState,
        // including one replaced by loadCompany, survives recreation.
        Bundle bs = savedInstanceState;
        if (bs == null) bs = getIntent().getExtras();
        if (bs != null) {
            try {
                // A missing key or a failed cast leaves company null, which is handled below.
                company = (CstObjCompany) bs.getSerializable("ARG.data");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Apply the toolbar to the activity
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Without a company the screen returns RESULT_CANCELED with the original intent. It stops
        // before any view or list is set up.
        if (company == null) {
            UtilsLog.logError(TAG, "mCompany == null");
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
            return;
        }

        includeCheckBox = findViewById(R.id.ctv_include);
        includeCheckBox.setOnClickListener(this::onIncludeClick);
        excludeCheckBox = findViewById(R.id.ctv_exclude);
        excludeCheckBox.setOnClickListener(this::onExcludeClick);

        taxes = new ArrayList<>();
        try {
            // The first list comes from the cached JSON string, not the network. Malformed JSON
            // keeps whatever entries were parsed before the exception, possibly none.
            JSONArray result = new JSONArray(UtilsStatic.getTaxesRates());
            for (int i = 0; i < result.length(); i++) {
                JSONObject jo = result.optJSONObject(i);
                V4Parent obj = V4ItemTax.Companion.fromJson(jo);
                // The cast assumes fromJson yields a V4ItemTax for every entry.
                if (!obj.isDeleted()) taxes.add((V4ItemTax) obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        recyclerView = findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(App.getContext()));
        adapter = new AdapterTaxesSettings(taxes, this);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btn_add_taxes).setOnClickListener(this::onAddTaxClick);

        // With save=false the stored type only drives the checkboxes and nothing is sent to the
        // server.
        applyTaxType(UtilsStatic.getTaxesType(), false);
        // This is asynchronous, and company is replaced only when the response arrives.
        loadCompany();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("ARG.data", company);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels pending requests made under TAG when the activity leaves the screen. Nothing is
        // re-sent on restart.
        UtilsHttpHelper.cancelRequests(TAG);
    }

    //----------- Listeners handler -----------
    @Override
    public void onItemClick(View view, int position, Object content) {
        UtilsLog.logVerbose("TTT", "position click >> " + position);
        // The position indexes taxes directly, so adapter positions must match list order.
        showTaxSheet(R.id.ll_bs_taxes_edit, taxes.get(position));
    }

    /**
     * On success the entry to remove is found by the "_id" in the response, not by the passed
     * item. For list codes [a, b, c] and a response _id of b, index 1 is removed and
     * notifyItemRemoved(1) fires. With no match the list stays as it is, but the cache is still
     * reloaded.
     */
    private void deleteTax(V4ItemTax item) {
        UtilsHttpHelper.deleteTaxes(TAG, item.getCode(),
            new UtilsHttpHelper.ResponseJSON() {
                @Override
                public void onError(String error) {
                    UtilsLog.logError(TAG, error);
                    LibErrors.dispatchErrorMessage(error, recyclerView);
                }

                @Override
                public void onSuccess(JSONObject jo) {
                    if (jo != null && jo.optBoolean("status", false)) {
                        JSONObject item = jo.optJSONObject("data");
                        if (item != null) {
                            int index;
                            String code = item.optString("_id", "");
                            for (index = 0; index < taxes.size(); index++) {
                                // Each listed tax must have a non-null code for this comparison.
                                if (taxes.get(index).getCode().equals(code)) {
                                    taxes.remove(index);
                                    adapter.notifyItemRemoved(index);
                                    break;
                                }
                            }
                            loadTaxes();
                        }
                    } else {
                        LibErrors.dispatchError(jo != null ? jo.optInt("error", 0) : 0, recyclerView);
                    }
                }
            });
    }

    /**
     * The entry whose code matches the response "_id" is replaced by the edited copy and that row
     * is redrawn. The list is left untouched until the server confirms.
     */
    private void updateTax(V4ItemTax tax) {
        UtilsHttpHelper.updateTaxes(TAG, tax.toJson(),
                tax.getCode(), new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onError(String error) {
                        UtilsLog.logError(TAG, error);
                        LibErrors.dispatchErrorMessage(error, recyclerView);
                    }

                    @Override
                    public void onSuccess(JSONObject jo) {
                        if (jo != null && jo.optBoolean("status", false)) {
                            JSONObject item = jo.optJSONObject("data");
                            if (item != null) {
                                int index;
                                String code = item.optString("_id", "");
                                for (index = 0; index < taxes.size(); index++) {
                                    if (taxes.get(index).getCode().equals(code)) {
                                        taxes.set(index, tax);
                                        adapter.notifyItemChanged(index);
                                        break;
                                    }
                                }
                                loadTaxes();
                            }
                        } else {
                            LibErrors.dispatchError(jo != null ? jo.optInt("error", 0) : 0, recyclerView);
                        }
                    }
                });
    }

    /**
     * Checks the company's stored name, not a field on this screen. An empty name shows a warning
     * alert and returns false.
     */
    protected boolean isNameValid() {
        if (TextUtils.isEmpty(company.getName())) {
            Bundle bundle = new Bundle();
            bundle.putString("ARG.title", getString(R.string.title_dlg_warning));
            bundle.putString("ARG.message", getString(R.string.er_name_empty));
            onDialogAction(R.id.dlg_alert, bundle);
            return false;
        }
        return true;
    }

    //----------- Click handler -----------
    private void onIncludeClick(View view) {
        // Both checkbox clicks pass save=true, so the choice is stored locally and also sent to
        // the server.
        applyTaxType(new TypeTaxes(Enums.TaxesType.INCLUDE), true);
    }

    private void onExcludeClick(View view) {
        applyTaxType(new TypeTaxes(Enums.TaxesType.EXCLUDE), true);
    }

    private void onAddTaxClick(View v) {
        showTaxSheet(R.id.ll_bs_taxes_add, null);
    }

    //===== Bottom sheet handler =====
    private static void dismissDialog(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Checks run in order: name required, then rate required, then rate no more than 100. The
     * first failure sets an error on its layout and returns, leaving the sheet open. For example,
     * "100" passes and "100.5" is rejected. The tax code may be empty. The sheet closes right
     * after the request is sent, before the server answers.
     */
    private void onAddConfirm(EditText evName, TextInputLayout tvName,
                              EditText evRate, TextInputLayout tvRate, EditText evCode,
                              View.OnClickListener dismissClick, View view) {
        if (TextUtils.isEmpty(evName.getText())) {
            tvName.setError(getString(R.string.er_field_required));
            return;
        }
        if (TextUtils.isEmpty(evRate.getText())) {
            tvRate.setError(getString(R.string.er_field_required));
            return;
        }
        if (Double.parseDouble(evRate.getText().toString()) > 100) {
            tvRate.setError(getString(R.string.dtl_taxes_rate_error));
            return;
        }
        V4ItemTax tax = (V4ItemTax) V4ItemTax.Companion.builder()
            .rate(Double.parseDouble(evRate.getText().toString()))
            .taxCode(evCode.getText().toString())
            .name(evName.getText().toString())
            .build();
        addTax(tax);
        dismissClick.onClick(view);
    }

    /**
     * Copies the tax through JSON so the shown entry is not changed before the server confirms.
     * The code is set explicitly so the update targets the same record. Only name and tax code are
     * read back; the rate field is ignored.
     */
    private void onSaveConfirm(V4ItemTax tax, EditText evName, EditText evCode, View.OnClickListener dismissClick, View view) {
        V4ItemTax edited = (V4ItemTax) V4ItemTax.Companion.fromJson(tax.toJson());
        edited.setCode(tax.getCode());
        edited.setName(evName.getText().toString());
        edited.setTaxCode(evCode.getText().toString());
        updateTax(edited);
        dismissClick.onClick(view);
    }

    /**
     * The sheet closes at once, and the row disappears only when the delete succeeds.
     */
    private void onDeleteConfirm(V4ItemTax tax, View.OnClickListener dismissClick, View view) {
        deleteTax(tax);
        dismissClick.onClick(view);
    }

    private static void onSheetShow(BottomSheetDialog dialog, DialogInterface dialogInterface) {
        // On tablets the window is sized to content width and full height just before showing.
        if (App.isTablet()) {
            // Перед тем как экран покажется в нём убираем выравнивание по низу
            Window window = dialog.getWindow();
            if (window != null) window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void showTaxSheet(int sheetId, V4ItemTax tax) {
        if (asActBase() == null) return;

        final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BSDialogStyle);

        // Each sheet button calls this after its work to close the sheet.
        final View.OnClickListener dismissClick = v -> dismissDialog(dialog, v);
        // Used as the peek height, so the sheet opens at full screen height rather than a partial
        // peek.
        final int screenHeight = App.getDisplayMetrics().heightPixels;

        LayoutInflater inflater = getLayoutInflater();
        View sheetView = null;
        switch (sheetId) {
            case R.id.ll_bs_taxes_add:
                sheetView = inflater.inflate(R.layout.bottom_sheet_taxes_add, null, false);

                final EditText evName = sheetView.findViewById(R.id.et_tax_name);
                evName.requestFocus();
                final TextInputLayout tvName = sheetView.findViewById(R.id.til_tax_name);
                evName.addTextChangedListener(UtilsTextWatcher.instance.getErrorTextWatcher(tvName));

                final EditText evRate = sheetView.findViewById(R.id.et_tax_rate);
                final TextInputLayout tvRate = sheetView.findViewById(R.id.til_tax_rate);
                evRate.setFilters(new InputFilter[]{new LibPriceInputFilter()});
                evRate.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        tvRate.setError(null);
                        try {
                            if (Double.parseDouble(s.toString()) > 100) {
                                tvRate.setError(getString(R.string.dtl_taxes_rate_error));
                            }
                        } catch (Exception e) {}
                    }
                });

                final EditText evCode = sheetView.findViewById(R.id.et_tax_code);

                View btnAdd = sheetView.findViewById(R.id.btn_add);
                btnAdd.setOnClickListener(button -> onAddConfirm(evName, tvName, evRate, tvRate, evCode, dismissClick, button));
                break;
            case R.id.ll_bs_taxes_edit:
                sheetView = inflater.inflate(R.layout.bottom_sheet_taxes_edit, null, false);
                EditText evName2 = sheetView.findViewById(R.id.et_tax_name);
                // The edit sheet is pre-filled from the tapped tax. The rate is shown but never
                // read back on save.
                evName2.setText(tax.getName());
                EditText evRate2 = sheetView.findViewById(R.id.et_tax_rate);
                evRate2.setText(String.valueOf(tax.getRate()));
                EditText evCode2 = sheetView.findViewById(R.id.et_tax_code);
                evCode2.setText(tax.getTaxCode());
                View btnSave = sheetView.findViewById(R.id.btn_save);
                View btnDel = sheetView.findViewById(R.id.btn_del);
                btnSave.setOnClickListener(button -> onSaveConfirm(tax, evName2, evCode2, dismissClick, button));
                btnDel.setOnClickListener(button -> onDeleteConfirm(tax, dismissClick, button));
                break;
            default:
        }
        // An unknown sheetId leaves sheetView null and nothing is shown.
        if (sheetView != null) {
            dialog.setContentView(sheetView);
            // The content's parent is the sheet container that BottomSheetBehavior controls.
            // Hideable lets a swipe down dismiss it.
            BottomSheetBehavior.from((View) sheetView.getParent()).setHideable(true);
            BottomSheetBehavior.from((View) sheetView.getParent()).setPeekHeight(screenHeight);
            dialog.setOnShowListener(dialogInterface -> onSheetShow(dialog, dialogInterface));
            // Clears the container's background so the inflated layout's own background shows.
            dialog.getWindow()
                    .findViewById(R.id.design_bottom_sheet)
                    .setBackgroundResource(android.R.color.transparent);

            dialog.show();
        }
    }

    //----------- Request handler -----------
    private void saveTaxType(final TypeTaxes taxType) {
        // Sends {"tax_type": value}. A JSONException leaves the object empty and it is still sent.
        JSONObject jo = new JSONObject();
        try {
            jo.put("tax_type", taxType.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UtilsHttpHelper.updateSettingsCompany(TAG, jo, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                UtilsLog.logError(TAG, error);
                LibErrors.dispatchErrorMessage(error, null);
            }

            @Override
            public void onSuccess(JSONObject jo) {
                // Success needs no local change because the type was stored before the request.
                if (jo == null || !jo.optBoolean("status", false)) {
                    LibErrors.dispatchError(jo != null ? jo.optInt("error", 0) : 0, recyclerView);
                }
            }
        });
    }

    private void applyTaxType(final TypeTaxes taxType, Boolean save) {
        // The type is always stored locally first. When saving, the value returned by
        // saveTaxesType is what gets sent.
        if (save) saveTaxType(UtilsStatic.saveTaxesType(taxType));
        else UtilsStatic.saveTaxesType(taxType);
        // The checkboxes are set from the stored value read back. EXCLUDE checks exclude, and any
        // other type checks include, so exactly one is checked.
        switch (UtilsStatic.getTaxesType().getType()) {
            case EXCLUDE:
                excludeCheckBox.setChecked(true);
                includeCheckBox.setChecked(false);
                break;
            default:
                excludeCheckBox.setChecked(false);
                includeCheckBox.setChecked(true);
                break;
        }
    }

    private void saveAndFinish() {
        // An invalid name keeps the activity open with the alert, and no result is set.
        if (isNameValid()) {
            Intent data = new Intent();
            data.putExtra("ARG.data", company);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    private void loadCompany() {
        // Errors are only logged, and the company already held stays in use.
        UtilsHttpHelper.getProfileDefault(TAG, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                UtilsLog.logError(TAG, error);
            }

            @Override
            public void onSuccess(JSONObject jo) {
                if (jo != null && jo.optBoolean("status", false)) {
                    try {
                        // The whole profile is written into UtilsStatic before the company is read
                        // back from it.
                        UtilsStatic.applyProfile(jo);
                    } catch (CantReadResponseException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject curCompany = UtilsStatic.getCompany();
                        if (curCompany == null) return;
                        String currentAdminCompanyId = App.getStringPref("client_id");
                        // The cached company's "_id" is overwritten with the stored "client_id"
                        // preference before parsing.
                        curCompany.put("_id", currentAdminCompanyId);
                        CstObjCompany cstObjCompany = CstObjCompany.fromJson(curCompany);
                        if (cstObjCompany == null) return;
                        // A missing company or a failed parse returns early and keeps the previous
                        // company.
                        company = new CstObjCompany(cstObjCompany);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void loadTaxes() {
        // Re-fetches all rates and overwrites the cache that onCreate reads. The shown list is not
        // touched, and a false status leaves the cache as it was.
        UtilsHttpHelper.getTaxes(TAG, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                UtilsLog.logError(TAG, error);
            }

            @Override
            public void onSuccess(JSONObject jo) {
                UtilsLog.logVerbose("TTT", "getTAX jo is >> " + jo);
                if (jo != null && jo.optBoolean("status", false)) {
                    UtilsStatic.saveTaxesRates(jo.optJSONArray("data"));
                }
            }
        });
    }
}
