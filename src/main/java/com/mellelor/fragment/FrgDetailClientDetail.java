/*
 * Shows one client's details as a column of expandable field views, each of which edits and saves
 * its own slice of the client. The client comes from the "ARG.data" bundle entry (arguments on
 * first creation, saved state afterwards) and is rebuilt in onCreateView, then handed to every
 * view. Each view's save listener copies its edited fields back into that one shared client and
 * starts a SaveClientJob. Phone contacts (after a READ_CONTACTS request), supplier and bank lookup
 * screens, a birthday date picker and a scanned discount card also write into the same client.
 * initViews needs client set first, because it reads the client type to hide person-only or
 * company-only views.
 */
package com.mellelor.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActBarcode;
import com.mellelor.activity.ActBase;
import com.mellelor.activity.ActCreateBankMaster;
import com.mellelor.activity.ActCreateSupplierMaster;
import com.mellelor.activity.ActHmsBCIntoPref;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.cstview.EdtViewClientBirthday;
import com.mellelor.cstview.ExpView;
import com.mellelor.cstview.ExpViewClientAddress;
import com.mellelor.cstview.ExpViewClientBank;
import com.mellelor.cstview.ExpViewClientCompany;
import com.mellelor.cstview.ExpViewClientCompanyAddress;
import com.mellelor.cstview.ExpViewClientDescription;
import com.mellelor.cstview.ExpViewClientDiscount;
import com.mellelor.cstview.ExpViewClientEmail;
import com.mellelor.cstview.ExpViewClientName;
import com.mellelor.cstview.ExpViewClientPhone;
import com.mellelor.cstview.ExpViewClientSex;
import com.mellelor.cstview.ExpViewClientWeb;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.interfaces.IntrSavedListener;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.jobs.SaveClientJob;
import com.mellelor.lib.LibErrors;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsPermissionChecker;
import com.mellelor.utils.UtilsStatic;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Registered as the soft keyboard listener of every expandable view in initViews, so a
 * keyboard-hidden event from any of them clears input focus through hideKeyboard.
 */
public class FrgDetailClientDetail extends FrgParent
implements IntrSoftKeyboardListener
{
//region - ATTRIBUTES ******************************************************************************
public static final String TAG = FrgDetailClientDetail.class.getSimpleName();
//------
private CstObjClient           client;
/**
 * Last view whose save succeeded. On each later success that view is expanded again before the
 * field moves to the new view, and any failure resets it to null.
 */
private ExpView                focusedView;
//--- views
private ExpViewClientName           nameView;
private ExpViewClientAddress        addressView;
private ExpViewClientCompanyAddress companyAddressView;
private ExpViewClientDiscount       discountView;
private ExpViewClientPhone          phoneView;
private ExpViewClientEmail          emailView;
private EdtViewClientBirthday       birthdayView;
private ExpViewClientSex            sexView;
private ExpViewClientDescription    descriptionView;
private ExpViewClientCompany        companyView;
private ExpViewClientBank           bankView;
private ExpViewClientWeb            websiteView;
//endregion

//region - CONSTRUCTION ****************************************************************************
public static FrgDetailClientDetail newInstance(CstObjClient client)
{
    // The client goes in under "ARG.data", the same key that onSaveInstanceState writes and
    // onCreateView reads, so arguments and saved state are read the same way.
    UtilsLog.logCaller();
    //------
    FrgDetailClientDetail fragment = new FrgDetailClientDetail();
    Bundle args = new Bundle();
    args.putSerializable("ARG.data", client);
    fragment.setArguments(args);
    //------
    return fragment;
}
//endregion


//region - LIFECYCLE FUNCTIONS *********************************************************************
@Override
public void onActivityCreated(Bundle savedInstanceState)
{
    // Adds nothing to the base behaviour; all view setup happens in onCreateView.
    super.onActivityCreated(savedInstanceState);
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data)
{
    Log.v(TAG, "onActivityResult>>requestCode>>" + requestCode);
    //------
    super.onActivityResult(requestCode, resultCode, data);
    Log.v(TAG, "onActivityResult>>requestCode>>" + requestCode);
    //------
    switch (requestCode)
    {
        // 119 is the code requestContactsPermission passes for READ_CONTACTS. A result under it is
        // handled as a picked contact, and only when it is RESULT_OK with a non-null intent.
        case 119:
        {
            Log.v(TAG, "onActivityResult>>resultCode>>" + resultCode);
            if (resultCode == Activity.RESULT_OK)
            {
                if (data != null)
                {
                    Log.v(TAG, "onActivityResult>>intent>>" + data);
                    handleContactPicked(data);
                }
            }
            break;
        }
        // 125 is the code the name view's search-by-TIN button uses to start
        // ActCreateSupplierMaster. The returned supplier's name, legal address, details and head
        // fields replace the client's values.
        case 125:
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (data != null)
                {
                    // The extra key must match, character for character, the one the returning
                    // activity puts. A missing extra gives null and nothing changes.
                    CstObjSupplier supplier = (CstObjSupplier) data.getSerializableExtra("ARG.supllier");
                    if (supplier != null)
                    {
                        client.setName(supplier.getName());
                        client.setLegalAddress(supplier.getLegalAddress());
                        client.setDetails(supplier.getDetails());
                        client.setHeadPosition(supplier.getHeadPosition());
                        client.setHeadName(supplier.getHeadName());
                        //--- update views
                        if (nameView != null) nameView.setClient(client);
                        if (addressView != null) addressView.setClient(client);
                        if (companyAddressView != null) companyAddressView.setClient(client);
                        if (companyView != null) companyView.setClient(client);
                        //------
                        new SaveClientJob(getContext(), client).execute();
                    }
                }
            }
            break;
        }
        // 126 is the code the bank view's search listener uses to start ActCreateBankMaster. The
        // returned map of bank fields is reduced to the non-empty ones.
        case 126:
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (data != null)
                {
                    HashMap<String, String> bankDetailsHashMap = (HashMap<String, String>) data
                            .getSerializableExtra("ARG.bank_details");
                    //---------
                    String name = bankDetailsHashMap.get("\u041d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435");
                    String address = bankDetailsHashMap.get("\u0410\u0434\u0440\u0435\u0441");
                    String bik = bankDetailsHashMap.get("\u0411\u0418\u041a");
                    String swift = bankDetailsHashMap.get("SWIFT");
                    String ks = bankDetailsHashMap.get("\u041a\u043e\u0440/\u0421\u0447");
                    String ksIn = bankDetailsHashMap.get("\u041a\u043e\u0440/\u0421\u0447 \u0432");
                    //---------
                    LinkedHashMap<String, String> bankDetails = new LinkedHashMap<>();
                    if (!TextUtils.isEmpty(name)) bankDetails.put("\u041d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435", name);
                    if (!TextUtils.isEmpty(address))
                        bankDetails.put("\u0410\u0434\u0440\u0435\u0441", address);
                    if (!TextUtils.isEmpty(bik)) bankDetails.put("\u0411\u0418\u041a", bik);
                    if (!TextUtils.isEmpty(swift)) bankDetails.put("SWIFT", swift);
                    if (!TextUtils.isEmpty(ks))
                    {
                        bankDetails.put("\u041a\u043e\u0440/\u0421\u0447", ks);
                        if (!TextUtils.isEmpty(ksIn))
                            bankDetails.put("\u041a\u043e\u0440/\u0421\u0447 \u0432", ksIn);
                    }
                    //--- update client and its view
                    client.setBankDetails(bankDetails);
                    bankView.setClient(client);
                    // Asks the bank view to focus the entry under a key that this branch never
                    // fills.
                    bankView.focusKey("\u0420/\u0421\u0447");
                }
            }
            break;
        }
    }
}

@Override
public void onCreate(Bundle savedInstanceState)
{
    // Options menu participation is declared before the base onCreate runs.
    setHasOptionsMenu(true);
    //------
    super.onCreate(savedInstanceState);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
{
    UtilsLog.logCaller();
    //------
    View result = inflater.inflate(R.layout.frg_detail_client_detail, container, false);
    // On first creation there is no saved state, so the construction arguments serve as the
    // source. Both use the "ARG.data" key.
    if (savedInstanceState == null)
    {
        savedInstanceState = getArguments();
    }
    //------
    if (savedInstanceState != null) client = new CstObjClient((CstObjClient) savedInstanceState
            .getSerializable("ARG.data"));
    //------
    initViews(result);
    //------
    if (nameView != null) nameView.setClient(client);
    if (addressView != null) addressView.setClient(client);
    if (companyAddressView != null) companyAddressView.setClient(client);
    if (discountView != null) discountView.setClient(client);
    if (phoneView != null) phoneView.setClient(client);
    if (emailView != null) emailView.setClient(client);
    if (birthdayView != null) birthdayView.setClient(client);
    if (sexView != null) sexView.setClient(client);
    if (descriptionView != null) descriptionView.setClient(client);
    if (companyView != null) companyView.setClient(client);
    if (bankView != null)
    {
        bankView.setClient(client);
        // The bank view's search action opens the bank lookup screen under code 126, whose result
        // onActivityResult merges into the bank details.
        bankView.setOnSearchBankByBicListener(new ExpViewClientBank.OnSearchBankByBicListener()
        {
            @Override
            public void onSearchClick(View view)
            {
                startActivityForResult(new Intent(getContext(), ActCreateBankMaster.class), 126, null);
            }
        });
    }
    if (websiteView != null) websiteView.setClient(client);
    //------
    return result;
}

@Override
public void onPause()
{
    super.onPause();
}

@Override
public void onResume()
{
    super.onResume();
    //------
    Log.v(TAG, "onResume()>>");
    //--- update view with scanned data
    SharedPreferences prefs = App.getPreferences();
    if (prefs != null)
    {
        String card = prefs.getString("scan_card", "");
        // An empty value, which is also the default when the key is absent, means nothing is
        // pending. After use the key is reset to empty so the same card is not applied again on
        // the next resume.
        if (!card.isEmpty())
        {
            // Only the discount view gets the card here. The client's discount card changes when
            // that view's save copies it back.
            if (discountView != null) discountView.setTvCard(card);
            prefs.edit()
                    .putString("scan_card", "")
                    .apply();
        }
    }
}

@Override
public void onSaveInstanceState(Bundle outState)
{
    super.onSaveInstanceState(outState);
    //------
    outState.putSerializable("ARG.data", client);
}

/** The client with the edits saved in this tab. */
public CstObjClient getClient()
{
    // Returns the shared instance that every save listener mutates. It is null until onCreateView
    // has read a bundle.
    return client;
}
//endregion


//region - OTHER FUNCTIONS *************************************************************************
public void hideKeyboard()
{
    // With no focused view there is no window token to hide the keyboard from, so nothing is done.
    if (getActivity().getCurrentFocus() != null)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        //------
        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}

/**
 * Every view is wired the same way: it is looked up by id, hidden where the client type does not
 * use it, and given a save listener. The listener's onSaveStarted copies only that view's fields
 * into client, re-binds the view and starts SaveClientJob. onSaveSucceeded and onSaveFailed
 * maintain focusedView.
 */
protected void initViews(View container)
{
    //--- init views
    nameView = (ExpViewClientName) container.findViewById(R.id.ev_name);
    if (nameView != null)
    {
        nameView.setOnSavedListener(new IntrSavedListener()
        {
            @Override
            public void onSaveStarted()
            {
                //--- get data from client view
                client.setName(nameView.getClient().getName());
                client.setDefault(nameView.getClient().isDefault());
                //--- update views
                nameView.setClient(client);
                //------
                new SaveClientJob(getContext(), client).execute();
            }

            @Override
            public void onSaveSucceeded()
            {
                // The view that saved before this one is expanded again, then this view becomes
                // the tracked one. If the same view saves twice, it re-expands itself.
                if (focusedView != null) focusedView.setExpanded(true);
                focusedView = nameView;
            }

            @Override
            public void onSaveFailed()
            {
                focusedView = null;
            }
        });
        nameView.setOnSoftKeyboardListener(this);
        nameView.setOnButtonClickListener(new IntrButtonClickListener()
        {
            @Override
            public void onButtonClick(int itemId)
            {
                switch (itemId)
                {
                    // Opens the supplier lookup under code 125. Its result overwrites the name,
                    // address and company fields.
                    case R.id.btn_searchByTin:
                    {
                        startActivityForResult(new Intent(getContext(), ActCreateSupplierMaster.class), 125, null);
                        break;
                    }
                }
            }

            @Override
            public void onButtonReset()
            {
                // The name view's reset action starts the contact import: permission request,
                // contact picker, then handleContactPicked.
                requestContactsPermission();
            }
        });
    }
    addressView = (ExpViewClientAddress) container.findViewById(R.id.ev_address);
    if (addressView != null)
    {
        // Companies hide the personal address view and persons hide the company address view. A
        // client type that is neither would show both.
        if (client.getClientType().getValue() == Enums.Clients.COMPANY) addressView.setVisibility(View
                .GONE);
        addressView.setOnSavedListener(new IntrSavedListener()
        {
            @Override
            public void onSaveStarted()
            {
                //--- get data from client view
                client.setActualAddress(addressView.getClient().getActualAddress());
                //--- update views
                addressView.setClient(client);
                //------
                new SaveClientJob(getContext(), client).execute();
            }

            @Override
            public void onSaveSucceeded()
            {
                if (focusedView != null) focusedView.setExpanded(true);
                focusedView = addressView;
            }

            @Override
            public void onSaveFailed()
            {
                focusedView = null;
            }
        });
        addressView.setOnSoftKeyboardListener(this);
    }
    companyAddressView = (ExpViewClientCompanyAddress) container.findViewById(R.id
            .ev_address_company);
    if (companyAddressView != null)
    {
        if (client.getClientType().getValue() == Enums.Clients.PERSON) companyAddressView.setVisibility
                (View.GONE);
        companyAddressView.setOnSavedListener(new IntrSavedListener()
        {
            @Override
            public void onSaveStarted()
            {
                //--- get data from client view
                client.setActualAddress(companyAddressView.getClient().getActualAddress());
                client.setLegalAddress(companyAddressView.getClient().getLegalAddress());
                //--- update views
                companyAddressView.setClient(client);
                //------
                new SaveClientJob(getContext(), client).execute();
            }

            @Override
            public void onSaveSucceeded()
            {
                if (focusedView != null) focusedView.setExpanded(true);
                focusedView = companyAddressView;
            }

            @Override
            public void onSaveFailed()
            {
                focusedView = null;
            }
        });
        companyAddressView.setOnSoftKeyboardListener(this);
    }
    discountView = (ExpViewClientDiscount) container.findViewById(R.id.ev_discount);
    if (discountView != null)
    {
        discountView.setOnSavedListener(new IntrSavedListener()
        {
            @Override
            public void onSaveStarted()
            {
                //--- get data from client view
                client.setLoyaltyType(discountView.getClient().getLoyaltyType());
                client.setDiscount(discountView.getClient().getDiscount());
                client.setDiscountCard(discountView.getClient().getDiscountCard());
                client.setSavingsEnabled(discountView.getClient().isSavingsEnabled());
                //--- update views
                discountView.setClient(client);
                //------
                new SaveClientJob(getContext(), client).execute();
            }

            @Override
            public void onSaveSucceeded()
            {
                if (focusedView != null) focusedView.setExpanded(true);
                focusedView = discountView;
            }

            @Override
            public void onSaveFailed()
            {
                focusedView = null;
            }
        });
        discountView.setOnSoftKeyboardListener(this);
        discountView.setOnButtonClickListener(new IntrButtonClickListener()
        {
            @Override
            public void onButtonClick(int itemId)
            {
                switch (itemId)
                {
                    // The card field's button starts the camera permission request, and a granted
                    // permission leads to startCardScan.
                    case R.id.exp_et_card:
                    {
                        requestCameraPermission();
                        break;
                    }
                }
            }

            @Override
            public void onButtonReset()
            {
                //nothing to do
            }
        });
    }
    phoneView = (ExpViewClientPhone) container.findViewById(R.id.ev_phone);
    if (phoneView != null)
    {
        phoneView.setOnSavedListener(new IntrSavedListener()
        {
            @Override
            public void onSaveStarted()
            {
                //--- get data from client view
                client.setPhones(phoneView.getClient().getPhones());
                //--- update views
                phoneView.setClient(client);
                //------
                new SaveClientJob(getContext(), client).execute();
            }

            @Override
            public void onSaveSucceeded()
            {
                if (focusedView != null) focusedView.setExpanded(true);
                focusedView = phoneView;
            }

            @Override
            public void onSaveFailed()
            {
                focusedView = null;
            }
        });
        phoneView.setOnSoftKeyboardListener(this);
    }
    emailView = (ExpViewClientEmail) container.findViewById(R.id.ev_email);
    if (emailView != null)
    {
        emailView.setOnSavedListener(new IntrSavedListener()
        {
            @Override
            public void onSaveStarted()
            {
                //--- get data from client view
                client.setEmails(emailView.getClient().getEmails());
                //--- update views
                emailView.setClient(client);
                //------
                new SaveClientJob(getContext(), client).execute();
            }

            @Override
            public void onSaveSucceeded()
            {
                if (focusedView != null) focusedView.setExpanded(true);
                focusedView = emailView;
            }

            @Override
            public void onSaveFailed()
            {
                focusedView = null;
            }
        });
        emailView.setOnSoftKeyboardListener(this);
    }
    birthdayView = (EdtViewClientBirthday) container.findViewById(R.id.ev_birthday);
    if (birthdayView != null)
    {
        // Birthday applies to persons only and is hidden for companies.
        if (client.getClientType().getValue() == Enums.Clients.COMPANY) birthdayView.setVisibility(View
                .GONE);
        // The birthday view has no save listener, so it never changes focusedView. Its date is
        // written and saved from the picker callbacks.
        birthdayView.setOnButtonClickListener(new IntrButtonClickListener()
        {
            @Override
            public void onButtonClick(int itemId)
            {
                //nothing to do
            }

            @Override
            public void onButtonReset()
            {
                // The picker always opens on today's date, not on the client's stored birthday.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog dialog = DatePickerDialog.newInstance(new DatePickerDialog
                        .OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int
                            dayOfMonth)
                    {
                        // Keeps the current time of day on the chosen date. monthOfYear is
                        // zero-based like Calendar's months, so picking 12 May 1990 at 14:30:05
                        // stores that local instant, converted to seconds.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        calendar.set(year, monthOfYear, dayOfMonth, calendar.get(Calendar
                                .HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get
                                (Calendar.SECOND));
                        birthdayView.setDate(UtilsConverter.millisToSeconds(calendar
                                .getTimeInMillis()));
                        // The date is read back from the view so that client and view hold the
                        // same value.
                        client.setBirthday(birthdayView.getDate());
                        //------
                        new SaveClientJob(getContext(), client).execute();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get
                        (Calendar.DAY_OF_MONTH));
                dialog.setOkText(R.string.lbl_setup);
                dialog.setOkColor(ContextCompat.getColor(App.getAppContext(), R.color.clBaseAccent));
                dialog.setCancelText(R.string.lbl_clear);
                dialog.setCancelColor(ContextCompat.getColor(App.getAppContext(), R.color.clBaseAccent));
                // On cancel the birthday is set to null in the view and in the client, and the
                // client is saved.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        birthdayView.setDate(null);
                        client.setBirthday(birthdayView.getDate());
                        //------
                        new SaveClientJob(getContext(), client).execute();
                    }
                });
                // The allowed date range is applied to the dialog before it is shown.
                EdtViewClientBirthday.setBirthdayDateRange(dialog);
                dialog.show(getActivity().getSupportFragmentManager(), "");
            }
        });
    }
    sexView = (ExpViewClientSex) container.findViewById(R.id.ev_sex);
    if (sexView != null)
    {
        if (client.getClientType().getValue() == Enums.Clients.COMPANY) sexView.setVisibility(View
                .GONE);
        sexView.setOnSavedListener(new IntrSavedListener()
        {
            @Override
            public void onSaveStarted()
            {
                //--- get data from client view
                client.setSex(sexView.getClient().getSex());
                //--- update views
                sexView.setClient(client);
                //------
                new SaveClientJob(getContext(), client).execute();
            }

            @Override
            public void onSaveSucceeded()
            {
                if (focusedView != null) focusedView.setExpanded(true);
                focusedView = sexView;
            }

            @Override
            public void onSaveFailed()
            {
                focusedView = null;
            }
        });
        sexView.setOnSoftKeyboardListener(this);
    }
    descriptionView = (ExpViewClientDescription) container.findViewById(R.id.ev_desc);
    if (descriptionView != null)
    {
        descriptionView.setOnSavedListener(new IntrSavedListener()
        {
            @Override
            public void onSaveStarted()
            {
                //--- get data from client view
                client.setDescription(descriptionView.getClient().getDescription());
                //--- update views
                descriptionView.setClient(client);
                //------
                new SaveClientJob(getContext(), client).execute();
            }

            @Override
            public void onSaveSucceeded()
            {
                if (focusedView != null) focusedView.setExpanded(true);
                focusedView = descriptionView;
            }

            @Override
            public void onSaveFailed()
            {
                focusedView = null;
            }
        });
        descriptionView.setOnSoftKeyboardListener(this);
    }
    companyView = (ExpViewClientCompany) container.findViewById(R.id.ev_company);
    if (companyView != null)
    {
        if (client.getClientType().getValue() == Enums.Clients.PERSON) companyView.setVisibility(View
                .GONE);
        companyView.setOnSavedListener(new IntrSavedListener()
        {
            @Override
            public void onSaveStarted()
            {
                //--- get data from client view
                client.setDetails(companyView.getClient().getDetails());
                //--- update views
                companyView.setClient(client);
                //------
                new SaveClientJob(getContext(), client).execute();
            }

            @Override
            public void onSaveSucceeded()
            {
                if (focusedView != null) focusedView.setExpanded(true);
                focusedView = companyView;
            }

            @Override
            public void onSaveFailed()
            {
                focusedView = null;
            }
        });
        companyView.setOnSoftKeyboardListener(this);
    }
    bankView = (ExpViewClientBank) container.findViewById(R.id.ev_bank);
    if (bankView != null)
    {
        if (client.getClientType().getValue() == Enums.Clients.PERSON) bankView.setVisibility(View.GONE);
        bankView.setOnSavedListener(new IntrSavedListener()
        {
            @Override
            public void onSaveStarted()
            {
                //--- get data from client view
                client.setAccountNumber(bankView.getAccountNumber());
                client.setBankDetails(bankView.getClient().getBankDetails());
                //--- update views
                bankView.setClient(client);
                //------
                new SaveClientJob(getContext(), client).execute();
            }

            @Override
            public void onSaveSucceeded()
            {
                if (focusedView != null) focusedView.setExpanded(true);
                focusedView = bankView;
            }

            @Override
            public void onSaveFailed()
            {
                focusedView = null;
            }
        });
        bankView.setOnSoftKeyboardListener(this);
    }
    websiteView = (ExpViewClientWeb) container.findViewById(R.id.ev_website);
    if (websiteView != null)
    {
        // The website applies to companies only and is hidden for persons.
        if (client.getClientType().getValue() == Enums.Clients.PERSON) websiteView.setVisibility(View
                .GONE);
        websiteView.setOnSavedListener(new IntrSavedListener()
        {
            @Override
            public void onSaveStarted()
            {
                //--- get data from client view
                client.setWeb(websiteView.getClient().getWeb());
                //--- update views
                websiteView.setClient(client);
                //------
                new SaveClientJob(getContext(), client).execute();
            }

            @Override
            public void onSaveSucceeded()
            {
                if (focusedView != null) focusedView.setExpanded(true);
                focusedView = websiteView;
            }

            @Override
            public void onSaveFailed()
            {
                focusedView = null;
            }
        });
        websiteView.setOnSoftKeyboardListener(this);
    }
}

@Override
public void onKeyboardHidden()
{
    // Any view's keyboard-hidden event clears the soft keyboard through the activity's current
    // focus.
    hideKeyboard();
}

@Override
public void onKeyboardShown()
{
    //nothing to do
}

/**
 * Collects every phone number stored for the contact id, in cursor order. If there are none, the
 * list holds a single empty string, so a contact without phones gives [""] rather than an empty
 * list.
 */
private ArrayList<String> queryPhones(String id)
{
    ArrayList<String> result = new ArrayList<>();
    //------
    ContentResolver cr = getActivity().getContentResolver();
    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                    ContactsContract.CommonDataKinds.Phone.NUMBER},
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
            new String[]{id}, null);
    if (pCur != null)
    {
        try
        {
            while (pCur.moveToNext())
            {
                // The column index is looked up by name because the projection holds only NUMBER.
                result.add(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone
                                                                      .NUMBER)));
            }
        }
        finally
        {
            pCur.close();
        }
    }
    if (result.size() <= 0) result.add("");
    //------
    return result;
}

/**
 * Resolves the picked contact URI to its _ID from the first row. It returns null when the query
 * yields no cursor or no rows, and handleContactPicked then does nothing.
 */
private String queryContactId(Uri contactData)
{
    String result = null;
    Cursor cursor = getActivity().getContentResolver().query(contactData, new String[]{ContactsContract
            .Contacts._ID}, null, null, null);
    if (cursor != null)
    {
        try
        {
            if (cursor.moveToFirst())
            {
                result = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            }
        }
        finally
        {
            cursor.close();
        }
    }
    //------
    return result;
}

/**
 * Reads the display name from the first row of the picked URI, or returns null when there is none.
 */
private String queryDisplayName(Uri contactData)
{
    String result = null;
    Cursor cursor = getActivity().getContentResolver().query(contactData, new String[]{ContactsContract
            .Contacts.DISPLAY_NAME}, null, null, null);
    if (cursor != null)
    {
        try
        {
            if (cursor.moveToFirst())
            {
                result = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            }
        }
        finally
        {
            cursor.close();
        }
    }
    //------
    return result;
}

/**
 * Same shape as queryPhones, but over email rows. A contact without addresses yields [""].
 */
private ArrayList<String> queryEmails(String id)
{
    ArrayList<String> result = new ArrayList<>();
    //------
    ContentResolver cr = getActivity().getContentResolver();
    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{
                    ContactsContract.CommonDataKinds.Email.DATA},
            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
            new String[]{id}, null);
    if (pCur != null)
    {
        try
        {
            while (pCur.moveToNext())
            {
                result.add(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds
                                                                      .Email.DATA)));
            }
        }
        finally
        {
            pCur.close();
        }
    }
    if (result.size() <= 0) result.add("");
    //------
    return result;
}

/**
 * Returns the formatted postal address of the first matching row only, or "" when the contact has
 * none.
 */
private String queryPostalAddress(String id)
{
    String result = "";
    //------
    ContentResolver cr = getActivity().getContentResolver();
    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
            new String[]{ContactsContract.CommonDataKinds.StructuredPostal.DATA},
            ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?",
            new String[]{id}, null);
    if (pCur != null)
    {
        try
        {
            if (pCur.moveToFirst())
            {
                result = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds
                                                                    .StructuredPostal.DATA));
            }
        }
        finally
        {
            pCur.close();
        }
    }
    //------
    return result;
}

/**
 * Note rows live in the generic Data table, so both the contact id and the note MIME type are
 * bound as arguments.
 */
private String queryNote(String id)
{
    String result = "";
    //------
    ContentResolver cr = getActivity().getContentResolver();
    Cursor pCur = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{
                    ContactsContract.CommonDataKinds.Note.NOTE},
            ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
            new String[]{id, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE}, null);
    if (pCur != null)
    {
        try
        {
            if (pCur.moveToFirst())
            {
                result = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds
                                                                    .Note.NOTE));
            }
        }
        finally
        {
            pCur.close();
        }
    }
    //------
    return result;
}

/**
 * The birthday event type is an int constant joined straight into the selection, while the id and
 * MIME type are bound. The raw START_DATE text of the first match is returned, or "" when there is
 * none.
 */
private String queryBirthdayEvent(String id)
{
    String result = "";
    //------
    ContentResolver cr = getActivity().getContentResolver();
    Cursor pCur = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{
                    ContactsContract.CommonDataKinds.Event.START_DATE},
            ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?" +
                    " AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = " + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY,
            new String[]{id, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE}, null);
    if (pCur != null)
    {
        try
        {
            if (pCur.moveToFirst())
            {
                result = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds
                                                                    .Event.START_DATE));
            }
        }
        finally
        {
            pCur.close();
        }
    }
    //------
    return result;
}

/**
 * Called when the camera permission is refused. It changes no state.
 */
private static void onCameraPermissionDenied()
{
}

/**
 * Called when the contacts permission is refused. It changes no state.
 */
private static void onContactsPermissionDenied()
{
}

/**
 * Starts the system contact picker with the code the permission callback received. A failure to
 * start, such as having no picker activity, only prints the stack trace.
 */
private void pickContact(int requestCode)
{
    Intent contactPickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts
            .CONTENT_URI);
    try
    {
        ActivityCompat.startActivityForResult(getActivity(), contactPickIntent, requestCode, null);
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }
}

/**
 * Needs an ActBase host, because the permission checker is stored on that activity. Any other host
 * returns at once.
 */
private void requestCameraPermission()
{
    ActBase activity = null;
    //------
    if (getActivity() instanceof ActBase) activity = (ActBase) getActivity();
    if (activity == null) return;
    //------
    if (UtilsStatic.hasCamera())
    {
        // A new checker replaces the activity's previous one, so only the callbacks set here
        // respond to this request.
        activity.permissionChecker = UtilsPermissionChecker.createFor(activity);
        activity.permissionChecker.setPermissionCallback(new UtilsPermissionChecker
                .IntrPermissionCallback()
        {
            @Override
            public void onPermissionGranted(int requestCode)
            {
                startCardScan(requestCode);
            }
        });
        activity.permissionChecker.setPermissionCancel(new UtilsPermissionChecker
                .IntrPermissionCancel()
        {
            @Override
            public void onPermissionCancelled()
            {
                onCameraPermissionDenied();
            }
        });
        // 114 is the request code passed to the checker. The granted callback forwards its code to
        // startCardScan.
        activity.permissionChecker.checkAndRequestPermissions(114, new String[]
                {
                        Manifest.permission.CAMERA
                });
    }
    else
    {
        // Without a camera, a snackbar anchored on the discount view is shown instead.
        LibErrors.showSnackbarForResource(R.string.toast_not_found_camera_hardware_scan,
                discountView);
    }
}

private void requestContactsPermission()
{
    ActBase activity = null;
    //------
    if (getActivity() instanceof ActBase) activity = (ActBase) getActivity();
    if (activity == null) return;
    //------
    activity.permissionChecker = UtilsPermissionChecker.createFor(activity);
    activity.permissionChecker.setPermissionCallback(new UtilsPermissionChecker
            .IntrPermissionCallback()
    {
        @Override
        public void onPermissionGranted(int requestCode)
        {
            pickContact(requestCode);
        }
    });
    activity.permissionChecker.setPermissionCancel(new UtilsPermissionChecker
            .IntrPermissionCancel()
    {
        @Override
        public void onPermissionCancelled()
        {
            onContactsPermissionDenied();
        }
    });
    // Requested under 119, the code onActivityResult treats as a picked contact.
    activity.permissionChecker.checkAndRequestPermissions(119, new String[]{Manifest.permission
                                                             .READ_CONTACTS});
}

/**
 * Month is zero-based. Calendar.set with three fields keeps the current hour, minute and second,
 * so (1985, 2, 7) gives 7 March 1985 at the current time of day, converted to seconds.
 */
private void setBirthdate(int year, int month, int day)
{
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis());
    calendar.set(year, month, day);
    //--- save date to client
    client.setBirthday(UtilsConverter.millisToSeconds(calendar.getTimeInMillis()));
}

/**
 * Does nothing unless the URI resolves to a contact id. The name, phones, emails, address and
 * description are overwritten even with empty results, each view is refreshed, and one
 * SaveClientJob saves everything at the end.
 */
private void handleContactPicked(Intent data)
{
    Uri contactData = data.getData();
    String id = queryContactId(contactData);
    if (!TextUtils.isEmpty(id))
    {
        //--- save name
        client.setName(queryDisplayName(contactData));
        nameView.setClient(client);//update
        //--- save phone
        client.setPhones(queryPhones(id));
        phoneView.setClient(client);//update
        //--- save emails
        client.setEmails(queryEmails(id));
        emailView.setClient(client);//update
        //--- save address
        client.setActualAddress(queryPostalAddress(id));
        addressView.setClient(client);//update
        //--- save description
        client.setDescription(queryNote(id));
        descriptionView.setClient(client);//update
        //--- save birthday
        String birthday = queryBirthdayEvent(id);
        if (!TextUtils.isEmpty(birthday))
        {
            // A full date such as "1985-03-07" splits into three parts and becomes
            // setBirthdate(1985, 2, 7). The month is made zero-based before the call.
            String[] dateSplit = birthday.split("-");
            if (dateSplit.length >= 3)
            {
                try
                {
                    setBirthdate(Integer.valueOf(dateSplit[0]), Integer.valueOf(dateSplit[1]) - 1,
                            Integer.valueOf(dateSplit[2]));
                }
                catch (NumberFormatException e)
                {
                    //--- date without a year ("--MM-dd") or another unparsable format
                    client.setBirthday(null);
                }
            }
            else
            {
                // Text with fewer than three dash-separated parts cannot be read as a date, so the
                // birthday is cleared.
                client.setBirthday(null);
            }
        }
        else
        {
            client.setBirthday(null);
        }
        // Refreshed after every outcome, so a cleared birthday also reaches the view.
        birthdayView.setClient(client);//update
        //------
        new SaveClientJob(getContext(), client).execute();
    }
}

/**
 * Chooses the scanner by the services library in use. With Google Play services, ActBarcode opens
 * only when the availability check returns SUCCESS; otherwise a snackbar shows. Without them,
 * ActHmsBCIntoPref opens instead. Both scanners get "scan_card", the preference key onResume
 * reads.
 */
private void startCardScan(int requestCode)
{
    if (UtilsStatic.isGmsLibrary())
    {
        switch (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext
                ()))
        {
            case ConnectionResult.SUCCESS:
            {
                Intent intent = new Intent(getActivity(), ActBarcode.class);
                intent.putExtra("ARG.data", "scan_card");
                ActivityCompat.startActivityForResult(getActivity(), intent, requestCode, null);
                break;
            }
            default:
            {
                LibErrors.showSnackbarForResource(R.string.toast_not_found_google_services,
                        discountView);
                break;
            }
        }
    }
    else
    {
        // Started with the same code and extra as ActBarcode, so either scanner leads to the same
        // onResume pickup.
        Intent intent = new Intent(getActivity(), ActHmsBCIntoPref.class);
        intent.putExtra("ARG.data", "scan_card");
        ActivityCompat.startActivityForResult(getActivity(), intent, requestCode, null);
    }
}
//endregion
}
