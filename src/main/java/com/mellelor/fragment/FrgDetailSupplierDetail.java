/*
 * Shows and edits one supplier's details as a stack of expandable section views that all share a
 * single supplier object. That object is taken from the saved state or the fragment arguments and
 * given to every section. When a section starts a save, its callback copies only that section's
 * fields into the shared supplier, hands the merged object back to the section and persists it
 * with SaveSupplierJob. Two helper activities feed data back through onActivityResult: the name
 * section's search button opens ActCreateSupplierMaster (request 125) and the bank section opens
 * ActCreateBankMaster (request 126). bindViews must run before any section receives the supplier,
 * and activeView records which section last saved successfully.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.activity.ActCreateBankMaster;
import com.mellelor.activity.ActCreateSupplierMaster;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.cstview.ExpView;
import com.mellelor.cstview.ExpViewSupplierAddress;
import com.mellelor.cstview.ExpViewSupplierBank;
import com.mellelor.cstview.ExpViewSupplierCompany;
import com.mellelor.cstview.ExpViewSupplierDescription;
import com.mellelor.cstview.ExpViewSupplierEmail;
import com.mellelor.cstview.ExpViewSupplierName;
import com.mellelor.cstview.ExpViewSupplierPhone;
import com.mellelor.cstview.ExpViewSupplierWeb;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.interfaces.IntrSavedListener;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.jobs.SaveSupplierJob;
import com.mellelor.utils.UtilsLog;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class FrgDetailSupplierDetail extends FrgParent implements IntrSoftKeyboardListener{

    /**
     * The one supplier instance every section callback writes into, so fields saved by one section
     * survive a later save from another; it is null when neither the saved state nor the arguments
     * held one.
     */
    private CstObjSupplier supplier;
    private ExpViewSupplierName nameView;
    private ExpViewSupplierAddress addressView;
    private ExpViewSupplierPhone phoneView;
    private ExpViewSupplierEmail emailView;
    private ExpViewSupplierCompany companyView;
    private ExpViewSupplierBank bankView;
    private ExpViewSupplierWeb webView;
    private ExpViewSupplierDescription descriptionView;

    /**
     * The section whose save last succeeded; on the next successful save it gets setExpanded(true)
     * before being replaced, and any failed save resets it to null.
     */
    private ExpView activeView;

    /// Lifecycle ------------------------------------------------------------------------------

    public static FrgDetailSupplierDetail newInstance(CstObjSupplier supplier) {
        // The supplier goes under "ARG.data", the same key onSaveInstanceState writes, so
        // onCreateView reads arguments and restored state with one lookup.
        UtilsLog.logCaller();
        FrgDetailSupplierDetail f = new FrgDetailSupplierDetail();
        Bundle args = new Bundle();
        args.putSerializable("ARG.data", supplier);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UtilsLog.logCaller();
        View view = inflater.inflate(R.layout.frg_detail_supplier_detail, container, false);
        // Restored state takes priority over the arguments, so after recreation the supplier
        // carries the edits saved here rather than the original argument.
        if (savedInstanceState == null) savedInstanceState = getArguments();
        if (savedInstanceState != null) supplier = new CstObjSupplier((CstObjSupplier)savedInstanceState.getSerializable("ARG.data"));
        // bindViews assigns the section fields, so it must come before the setSupplier calls; the
        // null checks cover a layout that lacks a section.
        bindViews(view);
        if (nameView != null) nameView.setSupplier(supplier);
        if (addressView != null) addressView.setSupplier(supplier);
        if (phoneView != null){
           phoneView.setSupplier(supplier);
            // SMS requests open a messaging app through ACTION_SENDTO with an smsto: URI and the
            // text in the sms_body extra.
            phoneView.setOnSendSmsListener(new ExpViewSupplierPhone.OnSendSmsListener() {
                @Override
                public void onSendSms(String phoneNumber, String sms_text) {
                    Intent sms_intent = new Intent(Intent.ACTION_SENDTO);
                    sms_intent.setData(Uri.parse("smsto:"+phoneNumber));
                    sms_intent.putExtra("sms_body", sms_text);
                    ContextCompat.startActivity(getActivity(), sms_intent,null);
                }
            });
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call.
            phoneView.setOnPhoneCallListener(new ExpViewSupplierPhone.OnPhoneCallListener() {
                @Override
                public void onPhoneCall(String phoneNumber) {
                    Intent phone_intent = new Intent(Intent.ACTION_DIAL);
                    phone_intent.setData(Uri.parse("tel:" + phoneNumber));
                    ContextCompat.startActivity(getActivity(), phone_intent, null);
                }
            });
        }
        if (emailView != null) emailView.setSupplier(supplier);
        if (companyView != null) companyView.setSupplier(supplier);
        if (bankView != null){
           bankView.setSupplier(supplier);
            // The bank search uses request code 126, which onActivityResult handles by rebuilding
            // the supplier's bank details.
            bankView.setOnSearchBankByBicListener(new ExpViewSupplierBank.OnSearchBankByBicListener() {
                @Override
                public void onSearch(View v) {
                    Intent create_bank_master = new Intent(getContext(), ActCreateBankMaster.class);
                    startActivityForResult(create_bank_master, 126, null);
                }
            });
        }
        if (webView != null) webView.setSupplier(supplier);
        if (descriptionView != null) descriptionView.setSupplier(supplier);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Verbose log under the tag "AAA" each time the fragment resumes.
        Log.v("AAA", "onResume()>>");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Overwrites the key with the current supplier so a recreated view shows the saved edits
        // and not the value from newInstance.
        super.onSaveInstanceState(outState);
        outState.putSerializable("ARG.data", supplier);
    }

    /** The supplier with the edits saved in this tab. */
    public CstObjSupplier getSupplier() {
        // Returns the instance the section callbacks mutate, not a separate object.
        return supplier;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case 125:{
                // Cancelled results and results without data leave the supplier unchanged.
                if (resultCode == Activity.RESULT_OK && data != null){
                    // The extra key "ARG.supllier" is used exactly as spelled here; it must match
                    // the key the helper activity sets, or the result is null and nothing changes.
                    CstObjSupplier result_supplier = (CstObjSupplier)data.getSerializableExtra("ARG.supllier");
                    if (result_supplier != null){

                        // Only the name, legal and head fields are taken from the lookup result;
                        // phones, emails, bank data, web and description stay as they were.
                        supplier.setName(result_supplier.getName());
                        supplier.setLegalFullName(result_supplier.getLegalFullName());
                        supplier.setLegalName(result_supplier.getLegalName());
                        supplier.setLegalAddress(result_supplier.getLegalAddress());
                        supplier.setDetails(result_supplier.getDetails());
                        supplier.setHeadPosition(result_supplier.getHeadPosition());
                        supplier.setHeadName(result_supplier.getHeadName());

                        // Only the three sections that show the copied fields are refreshed before
                        // the merged supplier is saved at once.
                        if (nameView != null) nameView.setSupplier(supplier);
                        if (addressView != null) addressView.setSupplier(supplier);
                        if (companyView != null) companyView.setSupplier(supplier);

                        new SaveSupplierJob(getContext(), supplier).save();
                    }
                }
            }break;

            case 126:{
                if (resultCode == Activity.RESULT_OK && data != null){
                    // The result map is rebuilt in a fixed order with empty or missing values
                    // dropped; "Кор/Сч в" is kept only when "Кор/Сч" is present, so a result with
                    // a name and "Кор/Сч в" but no "Кор/Сч" keeps the name alone.
                    HashMap<String, String> bank_details = (HashMap<String, String>)data.getSerializableExtra("ARG.bank_details");

                    String name = bank_details.get("Наименование");
                    String address = bank_details.get("Адрес");
                    String bik = bank_details.get("БИК");
                    String swift = bank_details.get("SWIFT");
                    String rs = bank_details.get("Кор/Сч");
                    String kpp = bank_details.get("Кор/Сч в");

                    // A LinkedHashMap keeps insertion order, so the bank section receives the keys
                    // in the order the puts run.
                    LinkedHashMap<String, String> bankDetails = new LinkedHashMap<>();

                    if (!TextUtils.isEmpty(name)) bankDetails.put("Наименование", name);
                    if (!TextUtils.isEmpty(address)) bankDetails.put("Адрес", address);
                    if (!TextUtils.isEmpty(bik)) bankDetails.put("БИК", bik);
                    if (!TextUtils.isEmpty(swift)) bankDetails.put("SWIFT", swift);
                    if (!TextUtils.isEmpty(rs)) {
                        bankDetails.put("Кор/Сч", rs);
                        if (!TextUtils.isEmpty(kpp)) bankDetails.put("Кор/Сч в", kpp);
                    }
                        // Filling up supplier object:
                        supplier.setBankDetails(bankDetails);

                    // Updating supplier view:
                    bankView.setSupplier(supplier);
                    // After the refresh, input focus moves to the value for key "Р/Сч" in the bank
                    // section; unlike case 125, nothing is saved here, so the new details are
                    // persisted only when the bank section's own save starts.
                    bankView.focusValueForKey("Р/Сч");
                }
            }break;
        }
    }

    /// Views ---------------------------------------------------------------------------------
    protected void bindViews(View v){
        // Each lookup returns null when the layout has no such section, and that section is then
        // skipped. Every section follows one pattern: onSaveStarted merges that section's fields
        // from its own supplier into the shared supplier, hands the merged object back and starts
        // a SaveSupplierJob; the success and failure callbacks only update activeView.
        nameView = (ExpViewSupplierName)v.findViewById(R.id.ev_name);
        if (nameView != null){
            nameView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // The name section also carries the default flag, so both values are copied
                    // together.
                    supplier.setName(nameView.getSupplier().getName());
                    supplier.setDefault(nameView.getSupplier().isDefault());
                    // Passing the merged supplier back keeps the section showing fields saved
                    // earlier by other sections.
                    nameView.setSupplier(supplier);
                    new SaveSupplierJob(getContext(), supplier).save();
                }
                @Override
                public void onSaveSucceeded() {
                    // If the same section saves twice in a row, it calls setExpanded(true) on
                    // itself before being recorded again.
                    if (activeView != null) activeView.setExpanded(true);
                    activeView = nameView;
                }
                @Override
                public void onSaveFailed() {
                    // Clearing the record means the next successful save expands no earlier
                    // section.
                    activeView = null;
                }
            });
            nameView.setOnSoftKeyboardListener(this);
            nameView.setOnButtonClickListener(new IntrButtonClickListener(){
                @Override
                public void onButtonClick(int viewID) {
                    // Only the btn_searchByTin button reacts; its result comes back under request
                    // code 125 and overwrites the name, legal and head fields.
                    if (viewID == R.id.btn_searchByTin){
                        Intent create_supplier = new Intent(getContext(), ActCreateSupplierMaster.class);
                        startActivityForResult(create_supplier, 125, null);
                    }
                }
                // Reset needs no handling here.
                @Override
                public void onButtonReset() {

                }
            });
        }
        addressView = (ExpViewSupplierAddress)v.findViewById(R.id.ev_address);
        if (addressView != null){
            addressView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // Both the actual and the legal address are taken from this section; the legal
                    // address can also be replaced by a request 125 result.
                    supplier.setActualAddress(addressView.getSupplier().getActualAddress());
                    supplier.setLegalAddress(addressView.getSupplier().getLegalAddress());
                    addressView.setSupplier(supplier);
                    new SaveSupplierJob(getContext(), supplier).save();
                }
                @Override
                public void onSaveSucceeded() {
                    if (activeView != null) activeView.setExpanded(true);
                    activeView = addressView;
                }
                @Override
                public void onSaveFailed() {
                    activeView = null;
                }
            });
            addressView.setOnSoftKeyboardListener(this);
        }
        phoneView = (ExpViewSupplierPhone)v.findViewById(R.id.ev_phone);
        if (phoneView != null){
            phoneView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // The phone collection is replaced as a whole, not merged entry by entry.
                    supplier.setPhones(phoneView.getSupplier().getPhones());
                    phoneView.setSupplier(supplier);
                    new SaveSupplierJob(getContext(), supplier).save();
                }
                @Override
                public void onSaveSucceeded() {
                    if (activeView != null) activeView.setExpanded(true);
                    activeView = phoneView;
                }
                @Override
                public void onSaveFailed() {
                    activeView = null;
                }
            });
            phoneView.setOnSoftKeyboardListener(this);
        }
        emailView = (ExpViewSupplierEmail)v.findViewById(R.id.ev_email);
        if (emailView != null){
            emailView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // The email collection is likewise replaced as a whole.
                    supplier.setEmails(emailView.getSupplier().getEmails());
                    emailView.setSupplier(supplier);
                    new SaveSupplierJob(getContext(), supplier).save();
                }
                @Override
                public void onSaveSucceeded() {
                    if (activeView != null) activeView.setExpanded(true);
                    activeView = emailView;
                }
                @Override
                public void onSaveFailed() {
                    activeView = null;
                }
            });
            emailView.setOnSoftKeyboardListener(this);
        }
        companyView = (ExpViewSupplierCompany)v.findViewById(R.id.ev_company);
        if (companyView != null){
            companyView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // Only the details field is written here; the legal names and head fields
                    // change only through a request 125 result.
                    supplier.setDetails(companyView.getSupplier().getDetails());
                    companyView.setSupplier(supplier);
                    new SaveSupplierJob(getContext(), supplier).save();
                }
                @Override
                public void onSaveSucceeded() {
                    if (activeView != null) activeView.setExpanded(true);
                    activeView = companyView;
                }
                @Override
                public void onSaveFailed() {
                    activeView = null;
                }
            });
            companyView.setOnSoftKeyboardListener(this);
        }
        bankView = (ExpViewSupplierBank)v.findViewById(R.id.ev_bank);
        if (bankView != null){
            bankView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // The account number is read from the section itself, while the bank details
                    // come from the section's supplier.
                    supplier.setAccountNumber(bankView.getAccountNumber());
                    supplier.setBankDetails(bankView.getSupplier().getBankDetails());
                    bankView.setSupplier(supplier);
                    new SaveSupplierJob(getContext(), supplier).save();
                }
                @Override
                public void onSaveSucceeded() {
                    if (activeView != null) activeView.setExpanded(true);
                    activeView = bankView;
                }
                @Override
                public void onSaveFailed() {
                    activeView = null;
                }
            });
            bankView.setOnSoftKeyboardListener(this);
        }
        webView = (ExpViewSupplierWeb)v.findViewById(R.id.ev_website);
        if (webView != null){
            webView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // Only the web value is copied before the save.
                    supplier.setWeb(webView.getSupplier().getWeb());
                    webView.setSupplier(supplier);
                    new SaveSupplierJob(getContext(), supplier).save();
                }
                @Override
                public void onSaveSucceeded() {
                    if (activeView != null) activeView.setExpanded(true);
                    activeView = webView;
                }
                @Override
                public void onSaveFailed() {
                    activeView = null;
                }
            });
            webView.setOnSoftKeyboardListener(this);
        }
        descriptionView = (ExpViewSupplierDescription)v.findViewById(R.id.ev_desc);
        if (descriptionView != null){
            descriptionView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // Only the description is copied before the save.
                    supplier.setDescription(descriptionView.getSupplier().getDescription());
                    descriptionView.setSupplier(supplier);
                    new SaveSupplierJob(getContext(), supplier).save();
                }
                @Override
                public void onSaveSucceeded() {
                    if (activeView != null) activeView.setExpanded(true);
                    activeView = descriptionView;
                }
                @Override
                public void onSaveFailed() {
                    activeView = null;
                }
            });
            descriptionView.setOnSoftKeyboardListener(this);
        }
    }

    /// Soft Keyboard methods ----------------------------------------------------------------

    @Override
    public void onKeyboardShown() {

    }

    /**
     * Whenever a section reports the keyboard hidden, the fragment also hides the input method for
     * the focused window.
     */
    @Override
    public void onKeyboardHidden() {
        hideSoftKeyboard();
    }

    public void hideSoftKeyboard() {
        // getCurrentFocus is null when no view has focus, and its window token is needed for the
        // hide call, so nothing is done in that case; HIDE_NOT_ALWAYS leaves the keyboard open if
        // the user opened it explicitly.
        if(getActivity().getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


}
