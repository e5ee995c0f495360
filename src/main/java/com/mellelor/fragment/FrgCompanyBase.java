/*
 * Shows one company's name, country, currency, phones, emails, website and description in custom
 * views, and saves each change as it happens. The company comes in through the arguments bundle
 * under "ARG.data" or from saved state. onCreateView restores it, initViews finds the views and
 * wires their listeners, and then every view is bound to the one shared company object. Each field
 * view's save callback copies its edited value into that object and runs SaveCompanyJob. Country
 * and currency are chosen in separate activities, and their results come back through
 * onActivityResult. getCompany merges values from the views that are not expanded before returning
 * the object.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.activity.ActSelectCountry;
import com.mellelor.activity.ActSelectCurrency;
import com.mellelor.cstobj.CstObjCompany;
import com.mellelor.cstview.EdtViewCompanyCountry;
import com.mellelor.cstview.EdtViewCompanyCurrency;
import com.mellelor.cstview.ExpView;
import com.mellelor.cstview.ExpViewCompanyName;
import com.mellelor.cstview.ExpViewSupplierDescription;
import com.mellelor.cstview.ExpViewSupplierEmail;
import com.mellelor.cstview.ExpViewSupplierPhone;
import com.mellelor.cstview.ExpViewSupplierWeb;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.interfaces.IntrSavedListener;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.jobs.SaveCompanyJob;
import com.mellelor.utils.UtilsLog;

import java.util.HashMap;

/**
 * The keyboard listener and the phone call and SMS listener interfaces are implemented here
 * because initViews registers this fragment on the views that report those events.
 */
public class FrgCompanyBase extends FrgParent implements IntrSoftKeyboardListener, ExpViewSupplierPhone.OnSendSmsListener, ExpViewSupplierPhone.OnPhoneCallListener {
    public static final String TAG = "FrgCompanyBase";
    private ExpViewCompanyName companyNameView;
    private EdtViewCompanyCountry countryView;
    private EdtViewCompanyCurrency currencyView;
    private ExpViewSupplierPhone phoneView;
    private ExpViewSupplierEmail emailView;
    private ExpViewSupplierWeb websiteView;
    private ExpViewSupplierDescription descriptionView;

    /**
     * Every view is bound to this object and every SaveCompanyJob writes it. onCreateView restores
     * it from a bundle, and setCompany replaces it with a new instance.
     */
    private CstObjCompany company;

    /**
     * Holds the view whose most recent save succeeded. It is null at first and again after any
     * failed save.
     */
    private ExpView focusedView;


    /**
     * The company is stored under "ARG.data", the same key that onCreateView reads and
     * onSaveInstanceState writes, so it must be Serializable.
     */
    static public FrgCompanyBase newInstance(CstObjCompany company) {
        UtilsLog.logCaller();

        FrgCompanyBase fragment = new FrgCompanyBase();

        Bundle args = new Bundle();
        args.putSerializable("ARG.data", company);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Copies a field only from views whose isExpanded() is false; an expanded view leaves its
     * company field unchanged. There are no null checks here, so initViews must have found all
     * five of these views.
     */
    private void collectCompanyData() {
        if (!companyNameView.isExpanded()) {
            company.setName(companyNameView.getName());
        }
        if (!phoneView.isExpanded()) {
            company.setPhones(phoneView.getPhones());
        }
        if (!emailView.isExpanded()) {
            company.setEmails(emailView.getEmails());
        }
        if (!websiteView.isExpanded()) {
            company.setWebsite(websiteView.getWebsite());
        }
        if (!descriptionView.isExpanded()) {
            company.setDescription(descriptionView.getDescription());
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Log.v(TAG, "onActivityResult>>requestCode>>" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "onActivityResult>>requestCode>>" + requestCode);
        // These request codes match the ones that initViews passes to startActivityForResult: 147
        // for the country picker and 148 for the currency picker.
        switch (requestCode) {
            case 147: { // country selection
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The picker returns a HashMap extra, and only its "value" entry is stored, as
                    // the company's country.
                    HashMap<String, Object> country = (HashMap<String, Object>) data.getSerializableExtra("ARG.data");
                    String name = (String) country.get("name");
                    String code = (String) country.get("value");

                    company.setCountry(code);
                    countryView.setCompany(company);
                    // Country changes bypass the view save callbacks, so the job is started
                    // directly once the view has been rebound.
                    new SaveCompanyJob(getContext(), company).execute();
                }
                break;
            }
            case 148: { // currency selection
                if (resultCode == Activity.RESULT_OK && data != null) {
                    HashMap<String, Object> currency = (HashMap<String, Object>) data.getSerializableExtra("ARG.data");
                    // The "symbol_native" entry becomes the displayed currency, and "code" becomes
                    // the ISO currency code.
                    String symbol = (String) currency.get("symbol_native");
                    String isoCode = (String) currency.get("code");

                    company.setCurrency(symbol);
                    company.setCurrencyIso(isoCode);
                    currencyView.setCompany(company);
                    new SaveCompanyJob(getContext(), company).execute();
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        UtilsLog.logCaller();
        View rootView = inflater.inflate(R.layout.frg_company_base, container, false);

        // Saved state takes precedence. On first creation the arguments from newInstance are used;
        // after recreation, the copy written in onSaveInstanceState is used, so edits made since
        // creation survive.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            // If the stored value cannot be cast, the exception is caught and company keeps its
            // previous value, which is null on a new fragment.
            try {
                company = (CstObjCompany) savedInstanceState.getSerializable("ARG.data");
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        // initialize
        initViews(rootView);

        // Each view is bound only if initViews found it in the layout.
        if (companyNameView != null)
            companyNameView.setCompany(company);
        if (countryView != null)
            countryView.setCompany(company);
        if (currencyView != null)
            currencyView.setCompany(company);
        if (phoneView != null)
            phoneView.setSupplier(company);
        if (phoneView != null)
            phoneView.setSupplier(company);
        if (emailView != null)
            emailView.setSupplier(company);
        if (websiteView != null)
            websiteView.setSupplier(company);
        if (descriptionView != null)
            descriptionView.setSupplier(company);

        return rootView;
    }

    /**
     * Returns the shared instance itself after merging, not a copy, so a caller's changes affect
     * what later saves write.
     */
    public CstObjCompany getCompany() {

        collectCompanyData();

        return company;
    }

    /**
     * Does nothing unless the activity has a focused view. The fragment must be attached, because
     * getActivity() is dereferenced here.
     */
    public void hideKeyboard() {
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Any findViewById call may return null if the layout lacks that id; listeners are attached
     * only to the views that are found.
     */
    protected void initViews(View v) {
        companyNameView = v.findViewById(R.id.ev_name);
        if (companyNameView != null) {
            companyNameView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // Copies the edited name from the view's company into the shared company, then
                    // rebinds the view. The save job starts here, before onSaveSucceeded or
                    // onSaveFailed is reported.
                    company.setName(companyNameView.getCompany().getName());
                    companyNameView.setCompany(company);

                    // save the company
                    new SaveCompanyJob(getContext(), company).execute();

                }

                @Override
                public void onSaveSucceeded() {
                    // collapse the previously active view and remember this one
                    if (focusedView != null)
                        focusedView.setExpanded(true);
                    focusedView = companyNameView;
                }

                @Override
                public void onSaveFailed() {
                    focusedView = null;
                }
            });
            companyNameView.setOnSoftKeyboardListener(this);
        }

        countryView = v.findViewById(R.id.ev_country);
        if (countryView != null) {
            countryView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int buttonId) {
                }

                @Override
                public void onButtonReset() {
                    // Only onButtonReset opens the country picker; onButtonClick ignores every
                    // button id.
                    Intent intent = new Intent(getContext(), ActSelectCountry.class);
                    startActivityForResult(intent, 147);
                }
            });
        }

        currencyView = v.findViewById(R.id.ev_currency);
        if (currencyView != null) {
            currencyView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int buttonId) {
                }

                @Override
                public void onButtonReset() {
                    // The currency picker's result arrives in onActivityResult under request code
                    // 148.
                    Intent intent = new Intent(getContext(), ActSelectCurrency.class);
                    startActivityForResult(intent, 148);
                }
            });
        }

        phoneView = v.findViewById(R.id.ev_phone);
        if (phoneView != null) {
            // Call and SMS requests from the phone view are forwarded to onPhoneCall and onSendSms
            // below.
            phoneView.setOnPhoneCallListener(this);
            phoneView.setOnSendSmsListener(this);
            phoneView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // The same save pattern as the name view, here for the phone list.
                    company.setPhones(phoneView.getSupplier().getPhones());
                    phoneView.setSupplier(company);

                    // save the company
                    new SaveCompanyJob(getContext(), company).execute();

                }

                @Override
                public void onSaveSucceeded() {
                    // collapse the previously active view and remember this one
                    if (focusedView != null)
                        focusedView.setExpanded(true);
                    focusedView = phoneView;
                }

                @Override
                public void onSaveFailed() {
                    focusedView = null;
                }
            });
            phoneView.setOnSoftKeyboardListener(this);
        }

        emailView = v.findViewById(R.id.ev_email);
        if (emailView != null) {
            emailView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // The same save pattern, here for the email list.
                    company.setEmails(emailView.getSupplier().getEmails());
                    emailView.setSupplier(company);

                    // save the company
                    new SaveCompanyJob(getContext(), company).execute();

                }

                @Override
                public void onSaveSucceeded() {
                    // collapse the previously active view and remember this one
                    if (focusedView != null)
                        focusedView.setExpanded(true);
                    focusedView = emailView;
                }

                @Override
                public void onSaveFailed() {
                    focusedView = null;
                }
            });
            emailView.setOnSoftKeyboardListener(this);
        }

        websiteView = v.findViewById(R.id.ev_website);
        if (websiteView != null) {
            websiteView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // The same save pattern, here for the website.
                    company.setWebsite(websiteView.getSupplier().getWebsite());
                    websiteView.setSupplier(company);

                    // save the company
                    new SaveCompanyJob(getContext(), company).execute();

                }

                @Override
                public void onSaveSucceeded() {
                    // collapse the previously active view and remember this one
                    if (focusedView != null)
                        focusedView.setExpanded(true);
                    focusedView = websiteView;
                }

                @Override
                public void onSaveFailed() {
                    focusedView = null;
                }
            });
            websiteView.setOnSoftKeyboardListener(this);
        }

        descriptionView = v.findViewById(R.id.ev_desc);
        if (descriptionView != null) {
            descriptionView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // The same save pattern, here for the description.
                    company.setDescription(descriptionView.getSupplier().getDescription());
                    descriptionView.setSupplier(company);

                    // save the company
                    new SaveCompanyJob(getContext(), company).execute();

                }

                @Override
                public void onSaveSucceeded() {
                    // collapse the previously active view and remember this one
                    if (focusedView != null)
                        focusedView.setExpanded(true);
                    focusedView = descriptionView;
                }

                @Override
                public void onSaveFailed() {
                    focusedView = null;
                }
            });
            descriptionView.setOnSoftKeyboardListener(this);
        }

    }

    @Override
    public void onKeyboardShown() {

    }

    @Override
    public void onKeyboardHidden() {
        // When a view reports the keyboard hidden, this makes sure the soft input window is
        // actually dismissed.
        hideKeyboard();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onPhoneCall(String phoneNumber) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        ContextCompat.startActivity(getActivity(), intent, null);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreateView reads first, which lets the current
        // company, edits included, survive recreation.
        outState.putSerializable("ARG.data", company);
    }

    @Override
    public void onSendSms(String phoneNumber, String message) {
        // The smsto: URI addresses the message, and the "sms_body" extra fills in its text in the
        // messaging app.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + phoneNumber));

        intent.putExtra("sms_body", message);
        ContextCompat.startActivity(getActivity(), intent, null);
    }

    public void setCompany(CstObjCompany company) {
        // Builds a new instance with the copy constructor, then rebinds only the views that
        // initViews has already found.
        this.company = new CstObjCompany(company);

        if (companyNameView != null)
            companyNameView.setCompany(this.company);
        if (countryView != null)
            countryView.setCompany(this.company);
        if (currencyView != null)
            currencyView.setCompany(this.company);
        if (phoneView != null)
            phoneView.setSupplier(this.company);
        if (phoneView != null)
            phoneView.setSupplier(this.company);
        if (emailView != null)
            emailView.setSupplier(this.company);
        if (websiteView != null)
            websiteView.setSupplier(this.company);
        if (descriptionView != null)
            descriptionView.setSupplier(this.company);
    }
}
