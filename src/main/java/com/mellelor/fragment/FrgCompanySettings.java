/*
 * A company settings screen that keeps one CstObjCompany in memory, shows it through custom editor
 * views, and sends changes to the server with UtilsHttpHelper.updateSettingsCompany. onCreate
 * restores the company from saved state or arguments and starts the timezone and tax loads, and
 * onStart fetches the profile when the company has no id. The company editor activity returns an
 * edited company under request code 103; that company replaces the field and is sent back by
 * saveCompanyInfo. The daily report switch and the two discount bottom sheets each send their own
 * partial update, and failed requests reset the views from the stored company or the cached
 * discounts. Every request is tagged with TAG, so onStop can cancel them as a group.
 */
package com.mellelor.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActCompany;
import com.mellelor.activity.ActTaxesSettings;
import com.mellelor.cstobj.CstObjCompany;
import com.mellelor.cstview.EdtViewCompanyDiscountSaving;
import com.mellelor.cstview.EdtViewCompanyDiscountTemplate;
import com.mellelor.cstview.EdtViewCompanyName;
import com.mellelor.cstview.EdtViewCompanyTaxes;
import com.mellelor.cstview.ExtendedEditText;
import com.mellelor.cstview.HintExtendedEditText;
import com.mellelor.exception.CantReadResponseException;
import com.mellelor.exception.UserFiredException;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.lib.LibCons;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for both the daily report row and its switch, and also listens for soft keyboard
 * changes.
 */
public class FrgCompanySettings extends FrgParent implements View.OnClickListener, IntrSoftKeyboardListener {
    /**
     * Serves as the log tag and as the request tag that onStop passes to cancelRequests.
     */
    public static final String TAG = "FrgCompanySettings";

    public static FrgCompanySettings newInstance() {
        return new FrgCompanySettings();
    }

    /**
     * Each of these four views is null when the inflated layout lacks its id, which is why most
     * uses check for null first.
     */
    private EdtViewCompanyName nameView;
    private EdtViewCompanyDiscountTemplate discountTemplateView;
    private EdtViewCompanyDiscountSaving discountSavingView;
    private EdtViewCompanyTaxes taxesView;

    /**
     * onCreate guarantees this is non-null by falling back to an empty company; loadCompany and
     * onActivityResult replace it with a new instance built from the received one.
     */
    private CstObjCompany company;

    /**
     * After each profile load and each failed daily report request, its checked state is reset
     * from company.isDailyEmailReport().
     */
    public SwitchCompat dailyReportSwitch;

    /**
     * Pairs of timezone offset (key) and title (value) filled by loadTimeZones; a position in the
     * dialog maps directly to an index here in onTimeZoneSelected.
     */
    private List<SimpleEntry<Integer, String>> timeZones = new ArrayList<>();
    /**
     * Passes -1 as the checked item, so no row starts selected. Cancel only closes the dialog, and
     * the switch keeps the state that onClick left it in.
     */
    private void showTimeZoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_dlg_choose_timezone);
        builder.setSingleChoiceItems(new TimeZoneAdapter(getContext(), timeZones), -1,
                (di,i)->onTimeZoneSelected(di, i));
        builder.setNegativeButton(R.string.lbl_cancel, null);
        builder.show();
    }
    /**
     * Shows only the title of each entry, as a single line of the platform simple list item.
     */
    private class TimeZoneAdapter extends ArrayAdapter<SimpleEntry<Integer,String>> {
        private LayoutInflater inflater;
        public TimeZoneAdapter(Context context, List<SimpleEntry<Integer, String>> items) {
            super(context, android.R.layout.simple_list_item_1, items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // setMaxLines is applied only when a row is inflated, because a recycled row keeps the
            // setting.
            if (convertView == null){
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                ((TextView) convertView).setMaxLines(1);
            }
            SimpleEntry<Integer,String> timezone = getItem(position);
            if(timezone != null){
                ((TextView) convertView).setText(String.valueOf(timezone.getValue()));
            }else{
                ((TextView) convertView).setText(R.string.smb_em_dash);
            }
            return convertView;
        }
    }

    /**
     * Handles only request code 103 from openCompanyEditor. resultCode is not checked: whether the
     * intent carries a company decides between saving it and reloading from the server.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        UtilsLog.logDebug(TAG, "onActivityResult: "+requestCode+" "+resultCode+" "+intent);
        if (requestCode == 103) {
            if (intent != null) {
                CstObjCompany company = null;
                // When the boolean extra "ARG.contain" is set, the company comes from the static
                // LibCons.DATA_TRANSFER bundle instead of the intent extras.
                if (intent.getBooleanExtra("ARG.contain", false)) {
                    company = (CstObjCompany) LibCons.DATA_TRANSFER.bundle.getSerializable("ARG.contain");
                } else {
                    company = (CstObjCompany) intent.getSerializableExtra("ARG.data");
                }

                if (company != null) {
                    // Stores a new CstObjCompany built from the received one rather than keeping
                    // the received instance.
                    this.company = new CstObjCompany(company);
                    if (nameView != null) {
                        nameView.setCompany(this.company);
                    }

                    // Sends the edited company to the server right away; if that fails,
                    // saveCompanyInfo calls loadCompany to replace it with the server copy.
                    saveCompanyInfo();

                    if (dailyReportSwitch != null) {
                        dailyReportSwitch.setChecked(this.company.isDailyEmailReport());
                    }
                } else {
                    // With no company in the result, the server copy is fetched so the screen
                    // shows current data.
                    loadCompany();
                }
            } else {
                loadCompany();
            }
        }
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);

        if(nameView != null){
            nameView.setCompany(company);
        }
        if(discountTemplateView != null){
            discountTemplateView.loadDefaultDiscounts();
        }
        if(discountSavingView != null){
            discountSavingView.loadDefaultDiscounts();
        }
        if(taxesView != null){
            taxesView.reloadTaxes();
        }
        // The row and the switch both route to onClick, which applies one toggle rule to both.
        view.findViewById(R.id.ll_dailyReport).setOnClickListener(this);
        dailyReportSwitch = view.findViewById(R.id.sw_dailyReport);
        dailyReportSwitch.setChecked(company.isDailyEmailReport());
        dailyReportSwitch.setOnClickListener(this);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_company_settings, container, false);
    }

    /**
     * Saved state takes precedence over fragment arguments, so an instance recreated after a
     * configuration change keeps its edited company instead of the one it was first opened with.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle(R.string.mi_company_settings);
        }
        Bundle argsToRestoreFrom = savedInstanceState != null ? savedInstanceState : getArguments();
        if(argsToRestoreFrom != null){
            company = (CstObjCompany) argsToRestoreFrom.getSerializable("ARG.data");
        }

        // The empty fallback keeps every later company call non-null; because it has no id,
        // onStart will load the real profile.
        if(company == null){
            company = new CstObjCompany();
        }
        // Both loads start before the view exists: their results go into timeZones and the
        // UtilsStatic cache, not into views.
        loadTimeZones();
        loadTaxes();
    }

    @Override
    public void onKeyboardShown() {
    }
    /**
     * Clears any input focus's keyboard once the hidden-keyboard event fires.
     */
    @Override
    public void onKeyboardHidden() {
        hideKeyboard();
    }
    /**
     * Uses the window token of the activity's focused view and does nothing when no view has
     * focus. It assumes the fragment is attached, because getActivity() is not checked.
     */
    public void hideKeyboard(){
        if(getActivity().getCurrentFocus() != null){
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onClick(@Nullable View view) {
        switch (view != null ? view.getId() : 0){
            case R.id.ll_dailyReport:
                break;
            case R.id.sw_dailyReport:
                // the switch has already toggled itself; undo so the state below is the previous one
                dailyReportSwitch.setChecked(!dailyReportSwitch.isChecked());
                break;
            default:
                return;
        }
        // The state checked here is the one before the tap, for both the row path and the reverted
        // switch path.
        if(dailyReportSwitch.isChecked()) {
            dailyReportSwitch.setChecked(false);
            setDailyReport(false);
        } else {
            showTimeZoneDialog();
        }
    }

    /**
     * Uses the same "ARG.data" key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if(company != null){
            outState.putSerializable("ARG.data", company);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * TextUtils.isEmpty treats both a null and an empty id as missing. This covers the empty
     * fallback company from onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(company == null || TextUtils.isEmpty(company.getId())){
            loadCompany();
        }
    }

    /**
     * Cancels the outstanding requests registered under TAG when the screen stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        UtilsHttpHelper.cancelRequests(TAG);
    }

    /**
     * Sends the company under "ARG.data" with request code 103, which onActivityResult matches. If
     * showing the error toast throws, the exception is caught and only printed.
     */
    private void openCompanyEditor() {
        if(company != null){
            Intent intent = new Intent(getActivity(), ActCompany.class);
            intent.putExtra("ARG.data", company);
            startActivityForResult(intent, 103);
        }else{
            try{
                Toast.makeText(getContext(), R.string.toast_error, Toast.LENGTH_SHORT).show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Uses request code 154, which has no branch in onActivityResult, so this class does not
     * update the taxes view when that activity returns.
     */
    private void openTaxesSettings() {
        if(company != null){
            Intent intent = new Intent(getActivity(), ActTaxesSettings.class);
            intent.putExtra("ARG.data", company);
            startActivityForResult(intent, 154);
        }else{
            try{
                Toast.makeText(getContext(), R.string.toast_error, Toast.LENGTH_SHORT).show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Connects each custom view's reset callback to its editor: the company activity, one of the
     * two discount sheets, or the taxes activity. onButtonClick only logs the id.
     */
    protected void bindViews(View view) {
        nameView = view.findViewById(R.id.ev_name);
        if(nameView != null){
            nameView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int btnId) {
                    UtilsLog.logDebug(TAG, "onBtnClick() id>>"+btnId);
                }
                @Override
                public void onButtonReset() {
                    openCompanyEditor();
                }
            });
        }
        discountTemplateView = view.findViewById(R.id.ev_discount_template);
        if(discountTemplateView != null){
            discountTemplateView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int btnId) {
                    UtilsLog.logDebug(TAG, "onBtnClick() id>>"+btnId);
                }
                @Override
                public void onButtonReset() {
                    showDiscountSheet(R.id.ll_bs_company_discount_template);
                }
            });
        }
        discountSavingView = view.findViewById(R.id.ev_discount_saving);
        if(discountSavingView != null){
            discountSavingView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int btnId) {
                    UtilsLog.logDebug(TAG, "onBtnClick() id>>"+btnId);
                }
                @Override
                public void onButtonReset() {
                    showDiscountSheet(R.id.ll_bs_company_discount_saving);
                }
            });
        }

        taxesView = view.findViewById(R.id.ev_taxes);
        if(taxesView != null){
            taxesView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int btnId) {
                    UtilsLog.logDebug(TAG, "onBtnClick() id>>"+btnId);
                }
                @Override
                public void onButtonReset() {
                    openTaxesSettings();
                }
            });
        }
    }

    /**
     * On a true "status", applyProfile stores the profile, and the company JSON is then read back
     * from UtilsStatic. A CantReadResponseException is only printed, and the company is still read
     * from the cache afterward. A null cache or a null parse result leaves the current company
     * untouched.
     */
    private void loadCompany() {
        UtilsHttpHelper.getProfileDefault(TAG, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                UtilsLog.logError(TAG,error);
                LibErrors.dispatchErrorMessage(error, null);
            }
            @Override
            public void onSuccess(JSONObject jo) {
                if (jo != null && jo.optBoolean("status", false)) {
                    try {
                        UtilsStatic.applyProfile(jo);
                    } catch (CantReadResponseException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jData = UtilsStatic.getCompany();
                        if (jData == null) return;
                        // The id comes from the stored "client_id" preference. A company loaded
                        // this way therefore has an id, so onStart will not fetch it again.
                        jData.put("_id", App.getPreference("client_id"));
                        CstObjCompany co = CstObjCompany.fromJson(jData);
                        if (co == null) return;
                        company = new CstObjCompany(co);
                        if (nameView != null) {
                            nameView.setCompany(company);
                        }
                        if (dailyReportSwitch != null) {
                            dailyReportSwitch.setChecked(company.isDailyEmailReport());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // A null response or a missing "error" field is reported as code 0.
                        int errorCode = jo != null ? jo.optInt("error", 0) : 0;
                        LibErrors.handleServerError(errorCode, null);
                    } catch (UserFiredException error) {
                        // When handleServerError throws UserFiredException, the host is notified
                        // with result code 131 and an empty bundle.
                        if (listener != null) listener.onFragmentResult(131, new Bundle());
                    }
                }
            }
        });
    }
    /**
     * Only caches the "data" array through UtilsStatic.saveTaxesRates; this callback does not
     * touch taxesView. Errors are logged but not shown to the user.
     */
    private void loadTaxes() {
        UtilsHttpHelper.getTaxes(TAG, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                UtilsLog.logError(TAG,error);
            }
            @Override
            public void onSuccess(JSONObject jo) {
                UtilsLog.logVerbose("TTT", "getTAX jo is >> "+jo);
                if(jo != null && jo.optBoolean("status", false)){
                    UtilsStatic.saveTaxesRates(jo.optJSONArray("data"));
                }
            }
        });
    }
    /**
     * The response must be a bare JSON array of objects. A missing "offset" becomes 0 and a
     * missing "title" becomes an empty string.
     */
    private void loadTimeZones(){
        UtilsHttpHelper.getTimezones(TAG, new UtilsHttpHelper.ResponseString() {
            @Override
            public void onError(String error) {
                UtilsLog.logError(TAG,error);
            }
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray array = new JSONArray(response);

                    // The list is cleared only after the array parses. An unparsable response
                    // keeps the previous entries, while a bad element partway through leaves the
                    // entries before it in place.
                    timeZones.clear();
                    for(int i = 0; i < array.length(); i++){
                        JSONObject timezone = array.getJSONObject(i);
                        if(timezone != null){
                            timeZones.add(new SimpleEntry<>(timezone.optInt("offset"), timezone.optString("title")));
                        }
                    }

                } catch (JSONException e) {
                    UtilsLog.logError(TAG, e.toString());
                }
            }
        });
    }

    /**
     * Used only to turn the report off, so no timezone is sent.
     */
    private void setDailyReport (final boolean state) {
        sendDailyReport(state, null);
    }
    /**
     * Android's JSONObject.put with a null value removes the key, so turning the report off sends
     * only "daily_email_report". On success nothing local changes: the switch keeps its new state
     * while company keeps its loaded value until the next loadCompany.
     */
    private void sendDailyReport(boolean state, Integer timezone) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("timezone", timezone);
            jo.put("daily_email_report", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UtilsHttpHelper.updateSettingsCompany(TAG, jo, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                UtilsLog.logError(TAG, error);
                LibErrors.dispatchErrorMessage(error, null);
                if (dailyReportSwitch != null) {
                    // Resets the switch to the value held in company, because onTimeZoneSelected
                    // has already turned it on.
                    dailyReportSwitch.setChecked(company.isDailyEmailReport());
                }
            }
            @Override
            public void onSuccess(JSONObject response) {
                if(response == null || !response.optBoolean("status", false)) {
                    if (dailyReportSwitch != null) {
                        dailyReportSwitch.setChecked(company.isDailyEmailReport());
                    }
                    int errorCode = response != null ? response.optInt("error", 0) : 0;
                    // Error code 5001 opens a dialog offering the billing page, but only when the
                    // user is the owner. Every other code, and 5001 for non-owners, goes to
                    // LibErrors.dispatchError.
                    if (errorCode == 5001) {
                        if (UtilsStatic.isOwner()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.er_tariff);
                            builder.setMessage(R.string.msg_tariff_error);
                            builder.setPositiveButton(R.string.btn_dlg_yes, (di, i)->openBilling(di, i));
                            builder.setNegativeButton(R.string.lbl_no, null);
                            builder.show();
                        } else {
                            LibErrors.dispatchError(errorCode, null);
                        }
                    } else {
                        LibErrors.dispatchError(errorCode, null);
                    }
                }
            }
            // Ignores its dialog arguments and opens the billing URL from UtilsHttpHelper.
            private void openBilling(DialogInterface dialog, int which) {
                UtilsStatic.openUrl(getActivity(), UtilsHttpHelper.getBillingUrl());
            }
        });
    }
    /**
     * Builds the full profile payload. It holds an "address" object with "actual" and "legal",
     * "emails" and "phones" arrays, "details" and "bank_details" as arrays of {"key","value"}
     * objects in key order, and the plain text fields. Each group is put in its own try block, so
     * a JSONException in one group does not drop the others.
     */
    private void saveCompanyInfo() {
        JSONObject jo = new JSONObject();
        JSONObject joA;
        JSONArray jaE = new JSONArray();
        JSONArray jaP = new JSONArray();
        JSONArray jaD = new JSONArray();
        JSONArray jaB = new JSONArray();
        JSONObject joD;

        joA = new JSONObject();
        try {
            joA.put("actual", company.getActualAddress());
            joA.put("legal", company.getLegalAddress());
            jo.put("address", joA);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty email or phone list still sends an empty array.
        for(String email: (Iterable<String>) company.getEmails()){
            jaE.put(email);
        }
        try {
            jo.put("emails", jaE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for(String phone: (Iterable<String>) company.getPhones()){
            jaP.put(phone);
        }
        try {
            jo.put("phones", jaP);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Example: a details map with two keys k1 and k2 becomes
        // [{"key":k1,"value":v1},{"key":k2,"value":v2}].
        for(String d: (Iterable<String>) company.getDetails().keySet()){
            joD = new JSONObject();
            try {
                joD.put("key",d);
                joD.put("value",company.getDetails().get(d));
                jaD.put(joD);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            jo.put("details", jaD);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for(String b: (Iterable<String>) company.getBankDetails().keySet()){
            joD = new JSONObject();
            try {
                joD.put("key",b);
                joD.put("value",company.getBankDetails().get(b));
                jaB.put(joD);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            jo.put("bank_details", jaB);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jo.put("name", company.getName());
            jo.put("legal_name", company.getLegalName());
            jo.put("legal_full_name", company.getLegalFullName());
            jo.put("web", company.getWeb());
            jo.put("description", company.getDescription());
            jo.put("head_position", company.getHeadPosition());
            jo.put("head_name", company.getHeadName());
            jo.put("accountant_name", company.getAccountantName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A success response is checked only for "status". Any failure reloads the company from
        // the server so the screen drops the unsaved local edits.
        UtilsHttpHelper.updateSettingsCompany(TAG, jo, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                loadCompany();
                UtilsLog.logError(TAG, error);
                LibErrors.dispatchErrorMessage(error, null);
            }
            @Override
            public void onSuccess(JSONObject response) {
                if(response == null || !response.optBoolean("status", false)) {
                    int errorCode = response != null ? response.optInt("error", 0) : 0;
                    LibErrors.dispatchError(errorCode, null);
                    loadCompany();
                }
            }
        });
    }

    /**
     * Each map entry pairs a sum field with a percent field. Rows whose sum does not parse or is
     * not above zero are skipped, and percents are clamped to LibCons.ZERO..LibCons.HUNDRED; a
     * zero percent is then dropped. Example: sum "abc" parses to nothing and stays 0.0, so its row
     * is skipped.
     */
    private void saveSavingDiscounts(LinkedHashMap<HintExtendedEditText, HintExtendedEditText> stringStringHashMap , LinkedHashMap<Double, Double> discountsST, View.OnClickListener onClickListener, View view) {
        if (stringStringHashMap != null) {
            // The map passed in is cleared and refilled in place. Two rows with the same sum keep
            // the later percent at the earlier row's position, because LinkedHashMap keeps the
            // first insertion order.
            discountsST.clear();

            for (Map.Entry<HintExtendedEditText, HintExtendedEditText> entry : stringStringHashMap.entrySet()) {
                Double sum = 0.0d;
                try {
                    sum = Double.parseDouble(entry.getKey().getValue());
                } catch (NumberFormatException nfe) { }
                if (sum <= 0.0d) continue;

                Double value = 0.0d;
                try {
                    value = Double.parseDouble(entry.getValue().getValue());
                } catch (NumberFormatException nfe) { }
                if (value > LibCons.HUNDRED) {
                    value = LibCons.HUNDRED;
                } else if (value < LibCons.ZERO) {
                    value = LibCons.ZERO;
                }
                if (value == 0.0d) continue;
                discountsST.put(sum, value);
            }
        }
        // After the view shows the new values and they are sent, the sheet is dismissed through
        // the shared listener.
        discountSavingView.setDiscounts(discountsST);
        sendSavingDiscounts(discountsST);
        onClickListener.onClick(view);
    }
    /**
     * Runs the same parsing as saveSavingDiscounts when the last percent field reports NEXT or
     * DONE. It returns true to consume those actions and false for any other action, so default
     * handling continues; event is not used.
     */
    private boolean onSavingEditorAction(LinkedHashMap<HintExtendedEditText, HintExtendedEditText> stringStringHashMap, LinkedHashMap<Double, Double> discountsST, View.OnClickListener onClickListener, TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE:
            {
                if (stringStringHashMap != null) {
                    discountsST.clear();

                    for (Map.Entry<HintExtendedEditText, HintExtendedEditText> entry : stringStringHashMap.entrySet()) {
                        Double sum = 0.0d;
                        try {
                            sum = Double.parseDouble(entry.getKey().getValue());
                        } catch (NumberFormatException nfe) { }
                        if (sum <= 0.0d) continue;
                        Double value = 0.0d;
                        try {
                            value = Double.parseDouble(entry.getValue().getValue());
                        } catch (NumberFormatException nfe) { }
                        if (value > LibCons.HUNDRED) {
                            value = LibCons.HUNDRED;
                        } else if (value < LibCons.ZERO) {
                            value = LibCons.ZERO;
                        }
                        if (value == 0.0d) continue;
                        discountsST.put(sum, value);

                    }
                }
                discountSavingView.setDiscounts(discountsST);
                sendSavingDiscounts(discountsST);
                onClickListener.onClick(v);
                return true;
            }
        }
        return false;
    }
    /**
     * Serialises each pair as {"sum","discount"}, skipping any pair with a zero part, under
     * "savings_discounts". Example: {500.0→10.0} becomes [{"sum":500.0,"discount":10.0}]. An empty
     * map sends an empty array.
     */
    private void sendSavingDiscounts(LinkedHashMap<Double, Double> discountsST) {
        JSONArray jarray = new JSONArray();
        JSONObject jo;
        JSONObject jo2;

        for (Map.Entry<Double, Double> entry : discountsST.entrySet()) {
            if(entry.getKey() == 0.0d || entry.getValue() == 0.0d){
                continue;
            }
            jo2 = new JSONObject();
            try {
                jo2.put("sum", entry.getKey());
                jo2.put("discount", entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
                // Skips an entry whose JSON object could not be completed, so no partial object is
                // sent.
                continue;
            }
            jarray.put(jo2);
        }

        jo = new JSONObject();
        try {
            jo.put("savings_discounts", jarray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UtilsHttpHelper.updateSettingsCompany(TAG, jo, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                if (null != discountSavingView) discountSavingView.loadDefaultDiscounts();
                UtilsLog.logError(TAG, error);
                LibErrors.dispatchErrorMessage(error, null);
            }
            @Override
            public void onSuccess(JSONObject response) {
                // Only a true "status" caches the sent array. The view then reloads its defaults
                // in every case, so after a failure it shows the previously cached values.
                if(response != null && response.optBoolean("status", false)) {
                    UtilsStatic.saveSavingDiscounts(jarray);
                } else {
                    int errorCode = response != null ? response.optInt("error", 0) : 0;
                    LibErrors.dispatchError(errorCode, null);
                }
                if (null != discountSavingView) discountSavingView.loadDefaultDiscounts();
            }
        });
    }

    /**
     * Reads the five template fields in order, clamps each value to LibCons.ZERO..LibCons.HUNDRED
     * and fills the list passed in. A field that fails to parse is skipped, so later values move
     * left: fields "5", "x" and "10" give [5.0, 10.0]. Zeros are kept here and dropped only when
     * sending.
     */
    private void saveTemplateDiscounts(ArrayList<HintExtendedEditText> extendedEditTexts, ArrayList<Double> discounts, View.OnClickListener onClickListener, View view) {
        if (extendedEditTexts != null) {
            discounts.clear();
            for (HintExtendedEditText editText : extendedEditTexts) {
                try {
                    Double value = Double.parseDouble(editText.getValue());
                    if (value > LibCons.HUNDRED) {
                        value = LibCons.HUNDRED;
                    } else if (value < LibCons.ZERO) {
                        value = LibCons.ZERO;
                    }
                    discounts.add(value);
                } catch (Exception e) { }
            }
        }
        discountTemplateView.setDiscounts(discounts);
        sendTemplateDiscounts(discounts);
        onClickListener.onClick(view);
    }
    /**
     * Runs the same template save as saveTemplateDiscounts for NEXT or DONE on the fifth field. It
     * returns true to consume those actions and false otherwise.
     */
    private boolean onTemplateEditorAction(ArrayList<HintExtendedEditText> extendedEditTexts, ArrayList<Double> discounts, View.OnClickListener onClickListener, TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE:
            {
                if (extendedEditTexts != null) {
                    discounts.clear();

                    for (HintExtendedEditText editText : extendedEditTexts) {
                        try {
                            Double value = Double.parseDouble(editText.getValue());
                            if (value > LibCons.HUNDRED) {
                                value = LibCons.HUNDRED;
                            } else if (value < LibCons.ZERO) {
                                value = LibCons.ZERO;
                            }
                            discounts.add(value);
                        } catch (Exception e) { }
                    }
                }
                discountTemplateView.setDiscounts(discounts);
                sendTemplateDiscounts(discounts);
                onClickListener.onClick(v);
                return true;
            }
        }
        return false;
    }
    /**
     * Drops zero values and posts the rest as a plain number array under "discounts". A true
     * "status" caches the array, and the view reloads its defaults after every response.
     */
    private void sendTemplateDiscounts(ArrayList<Double> discounts) {
        JSONArray jarray = new JSONArray();
        JSONObject jo;

        for (Double value : discounts) {
            if(value == 0.0d){
                continue;
            }
            jarray.put(value);
        }

        jo = new JSONObject();
        try {
            jo.put("discounts", jarray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UtilsHttpHelper.updateSettingsCompany(TAG, jo, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                if (null != discountTemplateView) discountTemplateView.loadDefaultDiscounts();
                UtilsLog.logError(TAG, error);
                LibErrors.dispatchErrorMessage(error, null);
            }
            @Override
            public void onSuccess(JSONObject response) {
                if(response != null && response.optBoolean("status", false)) {
                    UtilsStatic.saveDiscounts(jarray);
                } else {
                    int errorCode = response != null ? response.optInt("error", 0) : 0;
                    LibErrors.dispatchError(errorCode, null);
                }
                if (null != discountTemplateView) discountTemplateView.loadDefaultDiscounts();
            }
        });
    }

    /**
     * Shared by the OK button and the editor-action paths of both sheets to close the dialog after
     * saving.
     */
    private static void dismissDialog(final BottomSheetDialog dialog, final View currentView) {
        int currentViewId = (currentView != null ? currentView.getId() : 0);

        dialog.dismiss();
    }

    /**
     * Builds one of the two discount sheets from the given id; any other id shows nothing. Returns
     * early when the fragment is detached, because the dialog needs a context.
     */
    private void showDiscountSheet(int currentViewId) {
        if(getActivity() == null){
            return;
        }
        final BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.BSDialogStyle);
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismissDialog(dialog, v);
            }
        };
        // Used as the peek height so the sheet opens at the full display height.
        int heightPixels = App.getDisplayMetrics().heightPixels;
        View v = null;
        switch (currentViewId) {
            case R.id.ll_bs_company_discount_template:
                v = getLayoutInflater().inflate(R.layout.bottom_sheet_company_discount_template, null, false);
                final ArrayList<Double> discounts = discountTemplateView.getDiscounts();
                TextView vTv = v.findViewById(R.id.tv_discountTemplateInfo);
                if(vTv != null){
                    vTv.setCompoundDrawablesWithIntrinsicBounds(UtilsStatic.getVectorDrawable(App.getAppContext(), R.drawable.choose_icon_info), null, null, null);
                }
                final ArrayList<HintExtendedEditText> extendedEditTexts = new ArrayList<>();
                extendedEditTexts.add((HintExtendedEditText) v.findViewById(R.id.et_discountTemplate1));
                extendedEditTexts.add((HintExtendedEditText) v.findViewById(R.id.et_discountTemplate2));
                extendedEditTexts.add((HintExtendedEditText) v.findViewById(R.id.et_discountTemplate3));
                extendedEditTexts.add((HintExtendedEditText) v.findViewById(R.id.et_discountTemplate4));
                extendedEditTexts.add((HintExtendedEditText) v.findViewById(R.id.et_discountTemplate5));
                int positions = 0;
                Double discount = 0.0d;
                // Example: discounts [5.0, 10.0] fill fields 1 and 2 with those values, and fields
                // 3 to 5 get 0. A missing or null entry also gives 0.
                int discountSize = discounts.size();
                for(HintExtendedEditText extendedEditText : extendedEditTexts){
                    if(positions < discountSize && discounts.get(positions) != null) {
                        discount = discounts.get(positions);
                    } else {
                        discount = 0d;
                    }
                    // Text and hint get the same value, so clearing a field still shows its old
                    // value as the hint.
                    extendedEditText.setText(UtilsConverter.formatFixedBoxed(discount, 2));
                    extendedEditText.setHint(UtilsConverter.formatFixedBoxed(discount, 2));
                    positions = positions+1;
                }
                // The lambda captures the same list instance the view returned, and the save
                // clears and refills it.
                v.findViewById(R.id.btn_ok).setOnClickListener((v1)->saveTemplateDiscounts(extendedEditTexts, discounts, onClickListener, v1));

                ((HintExtendedEditText) v.findViewById(R.id.et_discountTemplate5)).setOnEditorActionListener((v1, actionId, event)->onTemplateEditorAction(extendedEditTexts, discounts, onClickListener, v1, actionId, event));
                break;
            case R.id.ll_bs_company_discount_saving:
                v = getLayoutInflater().inflate(R.layout.bottom_sheet_company_discount_saving, null, false);
                final LinkedHashMap<Double, Double> discountsST = discountSavingView.getDiscounts();
                TextView vTvS = v.findViewById(R.id.tv_discountTemplateInfo);
                if(vTvS != null){
                    vTvS.setCompoundDrawablesWithIntrinsicBounds(UtilsStatic.getVectorDrawable(App.getAppContext(), R.drawable.choose_icon_info), null, null, null);
                }
                // Keys are sum fields and values are percent fields. Insertion order keeps rows 1
                // to 5 in order, so editTextList below indexes them by row.
                final LinkedHashMap<HintExtendedEditText, HintExtendedEditText> stringStringHashMap = new LinkedHashMap<>();
                stringStringHashMap.put((HintExtendedEditText) v.findViewById(R.id.et_discountSavingSum1), (HintExtendedEditText) v.findViewById(R.id.et_discountSaving1));
                stringStringHashMap.put((HintExtendedEditText) v.findViewById(R.id.et_discountSavingSum2), (HintExtendedEditText) v.findViewById(R.id.et_discountSaving2));
                stringStringHashMap.put((HintExtendedEditText) v.findViewById(R.id.et_discountSavingSum3), (HintExtendedEditText) v.findViewById(R.id.et_discountSaving3));
                stringStringHashMap.put((HintExtendedEditText) v.findViewById(R.id.et_discountSavingSum4), (HintExtendedEditText) v.findViewById(R.id.et_discountSaving4));
                stringStringHashMap.put((HintExtendedEditText) v.findViewById(R.id.et_discountSavingSum5), (HintExtendedEditText) v.findViewById(R.id.et_discountSaving5));

                // Every row first shows zero with the currency suffix on sums, so rows without a
                // stored pair read as empty.
                for (Map.Entry<HintExtendedEditText, HintExtendedEditText> entry : stringStringHashMap.entrySet()) {
                    if (null != entry.getKey()) {
                        entry.getKey().setSuffix(App.getPreference("currency"));
                        entry.getKey().setText("0.00");
                        entry.getKey().setHint("0.00");
                    }

                    if (null != entry.getValue()) {
                        entry.getValue().setText("0.00");
                        entry.getValue().setHint("0.00");
                    }
                }

                final List<HintExtendedEditText> editTextList = new ArrayList<>(stringStringHashMap.keySet());

                int count = 0;
                // Example: stored {0.0→5.0, 300.0→7.0}. The first entry is skipped, and (300.0,
                // 7.0) goes into row 1, because count advances only on filled rows. At most five
                // pairs are shown.
                for (Map.Entry<Double, Double> entry : discountsST.entrySet()) {
                    if (count >= editTextList.size()) break;
                    if(entry.getKey() == 0.0d || entry.getValue() == 0.0d){
                        continue;
                    }

                    HintExtendedEditText key = null;
                    key = editTextList.get(count);
                    if (null != key) key.setText(UtilsConverter.formatFixedBoxed(entry.getKey(), 2));
                    if (null != stringStringHashMap.get(key))
                        stringStringHashMap.get(key).setText(UtilsConverter.formatFixedBoxed(entry.getValue(), 2));
                    count++;
                }
                v.findViewById(R.id.et_discountSavingSum1).requestFocus();
                v.findViewById(R.id.btn_ok).setOnClickListener((v1)->saveSavingDiscounts(stringStringHashMap, discountsST, onClickListener, v1));

                ((ExtendedEditText) v.findViewById(R.id.et_discountSaving5)).setOnEditorActionListener((v1, actionId, event)->onSavingEditorAction(stringStringHashMap, discountsST, onClickListener, v1, actionId, event));
                break;
            default:
                break;
        }
        if(v != null){
            dialog.setContentView(v);
            // The parent of v exists only after setContentView, which is why the behaviour is
            // looked up after that call.
            BottomSheetBehavior.from((View) v.getParent()).setHideable(true);
            BottomSheetBehavior.from((View) v.getParent()).setPeekHeight(heightPixels);

            // The width adjustment runs only once the dialog is shown, when its window is in
            // place.
            dialog.setOnShowListener((o)->adjustSheetWidth(dialog, o));
            // Clears the default background of the sheet container.
            dialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
            dialog.show();
        }
    }

    /**
     * In landscape the sheet window wraps its content width and fills the height; in portrait the
     * default layout is left alone. The DialogInterface argument is not used.
     */
    private static void adjustSheetWidth(BottomSheetDialog dialog, final DialogInterface o) {
        if(App.isLandscape()) {
            Window window = dialog.getWindow();

            if (null != window) {
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }
    /**
     * i is the tapped position in timeZones, and its offset is sent as "timezone". The switch
     * turns on before the request, and sendDailyReport turns it back from company if the request
     * fails.
     */
    private void onTimeZoneSelected(DialogInterface dialog, int i) {
        dialog.dismiss();
        if (dailyReportSwitch != null) {
            dailyReportSwitch.setChecked(true);
        }
        sendDailyReport(true, timeZones.get(i).getKey());
    }
}
