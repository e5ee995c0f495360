/*
 * Shows a company's requisites as expandable sections (legal name, address, company details, bank,
 * head person) that all share one working company object. onCreateView takes the company from
 * saved state or arguments, binds the views and hands every section that same object. Each
 * section's save callback copies that section's fields into the object, gives it back to the view
 * and starts a SaveCompanyJob; success and failure only move activeView. Two child activities, a
 * supplier search (request 125) and a bank search (request 126), return data that is merged into
 * the company, redisplayed and saved.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActCreateBankMaster;
import com.mellelor.activity.ActCreateSupplierMaster;
import com.mellelor.cstobj.CstObjCompany;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.cstview.ExpView;
import com.mellelor.cstview.ExpViewCompanyNameLegal;
import com.mellelor.cstview.ExpViewSupplierAddress;
import com.mellelor.cstview.ExpViewSupplierBank;
import com.mellelor.cstview.ExpViewSupplierCompany;
import com.mellelor.cstview.ExpViewSupplierHeadPerson;
import com.mellelor.interfaces.IntrSavedListener;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.jobs.SaveCompanyJob;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsLog;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class FrgCompanyRequisites extends FrgParent implements IntrSoftKeyboardListener {
    public static final String TAG = "FrgCompanyRequisites";
    /**
     * The working object that every section view is bound to; section saves and both activity
     * results change this single instance. It stays null until onCreateView or setCompany assigns
     * it.
     */
    private CstObjCompany company;
    private ExpViewCompanyNameLegal nameLegalView;
    private ExpViewSupplierAddress addressView;
    private ExpViewSupplierCompany companyView;
    private ExpViewSupplierBank bankView;
    private ExpViewSupplierHeadPerson headPersonView;
    private Button searchTinButton;
    /**
     * The section whose save last succeeded. On the next success it gets setExpanded(true) before
     * being replaced, and any failure clears it.
     */
    private ExpView activeView;


    /**
     * Starts the supplier-creation activity with request code 125; onActivityResult handles its
     * result by overwriting most company fields.
     */
    private void openCreateSupplier(View v){
        Intent createSupplierIntent = new Intent(getContext(), ActCreateSupplierMaster.class);
        startActivityForResult(createSupplierIntent, 125);
    }

    /**
     * Stores the company under "ARG.data", the same key onCreateView reads and onSaveInstanceState
     * writes, so one lookup serves both first creation and recreation.
     */
    public static FrgCompanyRequisites newInstance(CstObjCompany data) {
        UtilsLog.logCaller();
        FrgCompanyRequisites f = new FrgCompanyRequisites();
        Bundle b = new Bundle();
        b.putSerializable("ARG.data", data);
        f.setArguments(b);

        return f;
    }

    /**
     * Copies values back only from sections that are not collapsed; a collapsed section leaves the
     * matching company fields unchanged.
     */
    private void collectCompanyFromViews() {
        if (!nameLegalView.isCollapsed()) {
            company.setLegalName(nameLegalView.getNameLegal());
            company.setLegalFullName(nameLegalView.getNameFull());
        }
        if (!addressView.isCollapsed()) {
            company.setActualAddress(addressView.getAddressActual());
            company.setLegalAddress(addressView.getAddressLegal());
        }
        if (!companyView.isCollapsed()) {
            company.setDetails(companyView.getDetails());
        }
        if (!bankView.isCollapsed()) {
            company.setBankDetails(bankView.getBankDetails());
        }
        if (!headPersonView.isCollapsed()) {
            company.setHeadPosition(headPersonView.getHeadPosition());
            company.setHeadName(headPersonView.getHeadName());
            company.setAccountantName(headPersonView.getAccountantName());
        }
    }

    @Override
    public void onKeyboardShown() {

    }

    /**
     * Flushes the expanded sections into the company first, so callers see current edits; the
     * fragment's own working instance is returned.
     */
    public CstObjCompany getCompany() {
        collectCompanyFromViews();
        return company;
    }

    /**
     * Hides the soft keyboard for the window of the focused view; when no view has focus nothing
     * happens.
     */
    public void hideKeyboard() {
        // Check if a view has focus:
        View view = this.getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Each present section gets the same wiring: onSaveStarted copies that section's fields from
     * the view's own object into company, rebinds the view to company and runs SaveCompanyJob.
     * Every lookup is null-checked, so a layout without a section skips it. company must be set
     * before any save fires.
     */
    protected void bindViews(View view) {
        searchTinButton = view.findViewById(R.id.btn_searchByTin);
        if(searchTinButton!=null){
            // The search button stays visible only for the white label tested here; for any other
            // build the button and the top divider are hidden, but the click listener below is
            // still attached.
            if(App.isWhiteLabel(Enums.WhiteLabel.MELLELOR) ){

            }else{
                View v = view.findViewById(R.id.view_top_divider);
                v.setVisibility(View.GONE);
                searchTinButton.setVisibility(View.GONE);
            }

            searchTinButton.setOnClickListener((View v)->{
                openCreateSupplier(v);
            });

        }

        nameLegalView = view.findViewById(R.id.ev_name_legal);
        if(nameLegalView!=null){
            nameLegalView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // Only the legal name and full legal name come from this view; setCompany then
                    // points the view at the shared object, so the view and the job work on the
                    // same instance.
                    company.setLegalName(nameLegalView.getCompany().getLegalName());
                    company.setLegalFullName(nameLegalView.getCompany().getLegalFullName());
                    nameLegalView.setCompany(company);
                    new SaveCompanyJob(getContext(), company).execute();
                }

                @Override
                public void onSaveSucceeded() {
                    // The previously active section is set expanded before this one takes its
                    // place; e.g. saving address and then name calls setExpanded(true) on the
                    // address view and makes name the active view.
                    if(activeView!=null) activeView.setExpanded(true);
                    activeView = nameLegalView;
                }

                @Override
                public void onSaveFailed() {
                    // A failure forgets the active section, so the next success has nothing to
                    // expand before it takes the slot.
                    activeView = null;
                }
            });
            nameLegalView.setOnSoftKeyboardListener(this);
        }

        addressView = view.findViewById(R.id.ev_address);
        if(addressView!=null){
            addressView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    company.setActualAddress(addressView.getSupplier().getActualAddress());
                    company.setLegalAddress(addressView.getSupplier().getLegalAddress());

                    addressView.setSupplier(company);
                    new SaveCompanyJob(getContext(), company).execute();
                }

                @Override
                public void onSaveSucceeded() {
                    if(activeView!=null) activeView.setExpanded(true);
                    activeView = addressView;
                }
                @Override
                public void onSaveFailed() {
                    activeView = null;
                }
            });
            addressView.setOnSoftKeyboardListener(this);
        }

        companyView = view.findViewById(R.id.ev_company);
        if(companyView!=null){
            companyView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    company.setDetails(companyView.getSupplier().getDetails());
                    // This section also carries the tax number, which collectCompanyFromViews does
                    // not copy.
                    company.setTaxNumber(companyView.getSupplier().getTaxNumber());
                    companyView.setSupplier(company);
                    new SaveCompanyJob(getContext(), company).execute();
                }

                @Override
                public void onSaveSucceeded() {
                    if(activeView!=null) activeView.setExpanded(true);
                    activeView = companyView;
                }

                @Override
                public void onSaveFailed() {
                    activeView = null;
                }
            });
            companyView.setOnSoftKeyboardListener(this);
        }

        bankView = view.findViewById(R.id.ev_bank);
        if(bankView!=null){
            // The bank section is hidden when bound but is still wired, bound to the company and
            // updated by bank search results.
            bankView.setVisibility(View.GONE);
            bankView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    company.setBankDetails(bankView.getSupplier().getBankDetails());
                    bankView.setSupplier(company);
                    new SaveCompanyJob(getContext(), company).execute();
                }

                @Override
                public void onSaveSucceeded() {
                    if(activeView!=null) activeView.setExpanded(true);
                    activeView = bankView;
                }
                @Override
                public void onSaveFailed() {
                    activeView = null;
                }
            });
            bankView.setOnSoftKeyboardListener(this);
        }

        headPersonView = view.findViewById(R.id.ev_head_person);
        if(headPersonView!=null){
            headPersonView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    company.setHeadPosition(headPersonView.getSupplier().getHeadPosition());
                    company.setHeadName(headPersonView.getSupplier().getHeadName());
                    company.setAccountantName(headPersonView.getSupplier().getAccountantName());

                    headPersonView.setSupplier(company);
                    new SaveCompanyJob(getContext(), company).execute();
                }

                @Override
                public void onSaveSucceeded() {
                    if(activeView!=null) activeView.setExpanded(true);
                    activeView = headPersonView;
                }
                @Override
                public void onSaveFailed() {
                    activeView = null;
                }
            });
            headPersonView.setOnSoftKeyboardListener(this);
        }
    }
    /**
     * Replaces the working object with a new CstObjCompany built from the argument, then rebinds
     * each section that is present. Before onCreateView the section fields are null, so only the
     * field changes.
     */
    public void setCompany(CstObjCompany supplier) {
        company = new CstObjCompany(supplier);

        if (nameLegalView != null) {
            nameLegalView.setCompany(company);
        }
        if (addressView != null) {
            addressView.setSupplier(company);
        }
        if (companyView != null) {
            companyView.setSupplier(company);
        }
        if (bankView != null) {
            bankView.setSupplier(company);
        }
        if (headPersonView != null) {
            headPersonView.setSupplier(company);
        }
    }
    @Override
    public void onKeyboardHidden() {
        hideKeyboard();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult>>requestCode>>" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "onActivityResult>>requestCode>>" + requestCode);
        // These codes match the startActivityForResult calls: 125 from the supplier search button,
        // 126 from the bank search listener set in onCreateView.
        switch (requestCode){
            case 125:
                if (resultCode == Activity.RESULT_OK && data!=null) {
                    // The key must match exactly what the supplier activity puts in its result.
                    // Names, head person, accountant, both addresses, details and bank details are
                    // copied; the tax number is left as it was.
                    CstObjSupplier retSupplier = (CstObjSupplier)data.getSerializableExtra("ARG.supllier");
                    if(retSupplier!=null) {
                        company.setLegalName(retSupplier.getLegalName());
                        company.setLegalFullName(retSupplier.getLegalFullName());
                        company.setHeadPosition(retSupplier.getHeadPosition());
                        company.setHeadName(retSupplier.getHeadName());
                        company.setAccountantName(retSupplier.getAccountantName());
                        company.setActualAddress(retSupplier.getActualAddress());
                        company.setLegalAddress(retSupplier.getLegalAddress());
                        company.setDetails(retSupplier.getDetails());
                        company.setBankDetails(retSupplier.getBankDetails());

                        // Every present section is rebound before saving so the screen shows the
                        // merged data.
                        if (nameLegalView != null) {
                            nameLegalView.setCompany(company);
                        }
                        if (addressView != null) {
                            addressView.setSupplier(company);
                        }
                        if (companyView != null) {
                            companyView.setSupplier(company);
                        }
                        if (bankView != null) {
                            bankView.setSupplier(company);
                        }
                        if (headPersonView != null) {
                            headPersonView.setSupplier(company);
                        }

                        // Saved straight away, without going through a section save callback, so
                        // activeView does not change.
                        new SaveCompanyJob(getContext(), company).execute();
                    }
                }
            break;
            case 126:
                if (resultCode == Activity.RESULT_OK && data!=null) {
                    // Only these six escaped keys are read from the returned map; any other
                    // entries in it are dropped.
                    HashMap<String, String> bankDetail = (HashMap<String, String>) data.getSerializableExtra("ARG.bank_details");
                    String name = bankDetail.get("\u041d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435");
                    String address = bankDetail.get("\u0410\u0434\u0440\u0435\u0441");
                    String bic = bankDetail.get("\u0411\u0418\u041a");
                    String swift = bankDetail.get("SWIFT");
                    String corAccount = bankDetail.get("\u041a\u043e\u0440/\u0421\u0447");
                    String corAccountBank = bankDetail.get("\u041a\u043e\u0440/\u0421\u0447 \u0432");

                    // A LinkedHashMap keeps insertion order, so the bank section receives entries
                    // in the order they are put here; null or empty values are skipped.
                    LinkedHashMap<String, String> bankDetails = new LinkedHashMap<>();
                    if (!TextUtils.isEmpty(name)) {
                        bankDetails.put("\u041d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435", name);
                    }
                    if (!TextUtils.isEmpty(address)) {
                        bankDetails.put("\u0410\u0434\u0440\u0435\u0441", address);
                    }
                    if (!TextUtils.isEmpty(bic)) {
                        bankDetails.put("\u0411\u0418\u041a", bic);
                    }
                    if (!TextUtils.isEmpty(swift)) {
                        bankDetails.put("SWIFT", swift);
                    }
                    // The inner key is added only when the outer key also has a value; e.g. a
                    // result with only the inner value filled yields neither entry.
                    if (!TextUtils.isEmpty(corAccount)) {
                        bankDetails.put("\u041a\u043e\u0440/\u0421\u0447", corAccount);
                        if (!TextUtils.isEmpty(corAccountBank)) {
                            bankDetails.put("\u041a\u043e\u0440/\u0421\u0447 \u0432", corAccountBank);
                        }
                    }
                    // This key is always added with an empty value and then focused in the bank
                    // view. Setting the map replaces the company's whole previous bank details.
                    bankDetails.put("\u0420/\u0421\u0447", "");
                    company.setBankDetails(bankDetails);
                    bankView.setSupplier(company);
                    bankView.focusValueForKey("\u0420/\u0421\u0447");
                    // Saved immediately, like the supplier branch.
                    new SaveCompanyJob(getContext(), company).execute();
                }
            break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        UtilsLog.logCaller();
        View v = inflater.inflate(R.layout.frg_company_requisites, container, false);
        // Saved state takes priority over arguments; both use "ARG.data", so after recreation the
        // last saved company is restored instead of the one given to newInstance. A failed cast is
        // only printed and leaves company unchanged.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            try {
                company = (CstObjCompany) savedInstanceState.getSerializable("ARG.data");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Must run before the binding calls below, because it assigns the section fields they
        // test.
        bindViews(v);
        if (nameLegalView != null) {
            nameLegalView.setCompany(company);
        }
        if (addressView != null) {
            addressView.setSupplier(company);
        }
        if (companyView != null) {
            companyView.setSupplier(company);
        }
        if (bankView != null) {
            bankView.setSupplier(company);
            // Bank search is wired here rather than in bindViews; it starts the bank-creation
            // activity with request code 126.
            bankView.setOnSearchBankByBicListener((View view)->{
                Intent createBankMasterIntent = new Intent(getContext(), ActCreateBankMaster.class);
                startActivityForResult(createBankMasterIntent, 126);
            });
        }
        if (headPersonView != null) {
            headPersonView.setSupplier(company);
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current working company under the key onCreateView checks first; section
        // edits not yet copied into it are not included.
        outState.putSerializable("ARG.data", company);
    }
}
