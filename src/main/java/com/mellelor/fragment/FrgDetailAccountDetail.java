/*
 * Shows one account in expandable editor views for name, balance, terminal, total balance and
 * bank, and writes each edit back into one shared account object. onCreateView takes the account
 * from the saved state or the arguments, calls bindViews to attach a save listener to each editor
 * found in the layout, then gives every editor that same account. Each save copies one field from
 * its editor into the shared account, hands the editor the updated account and starts a
 * SaveAccountJob. editingView tracks the editor whose save last succeeded. Bank details picked in
 * ActCreateBankMaster come back through onActivityResult and replace the account's bank details.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import app.posservice.app.R;

import com.mellelor.activity.ActCreateBankMaster;
import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.cstview.ExpView;
import com.mellelor.cstview.ExpViewAccountAllBalance;
import com.mellelor.cstview.ExpViewAccountBalance;
import com.mellelor.cstview.ExpViewAccountBank;
import com.mellelor.cstview.ExpViewAccountName;
import com.mellelor.cstview.ExpViewAccountTerminal;
import com.mellelor.interfaces.IntrSavedListener;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.jobs.SaveAccountJob;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsLog;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The soft keyboard callbacks are implemented here so that each editor view can report keyboard
 * changes to this fragment.
 */
public class FrgDetailAccountDetail extends FrgParent implements IntrSoftKeyboardListener {

///////////////////////////////////////////////////////////////////////////////////////////////
//  Static
///////////////////////////////////////////////////////////////////////////////////////////////

    public static FrgDetailAccountDetail newInstance(CstObjAccount data) {
        UtilsLog.logCaller();
        FrgDetailAccountDetail fragment = new FrgDetailAccountDetail();
        Bundle bundle = new Bundle();
        // The account goes under ARG.data, the key that onSaveInstanceState also uses, so
        // onCreateView can read either bundle with a single lookup.
        bundle.putSerializable("ARG.data", data);
        fragment.setArguments(bundle);
        return fragment;
    }

///////////////////////////////////////////////////////////////////////////////////////////////
//  Fields
///////////////////////////////////////////////////////////////////////////////////////////////

    private ExpViewAccountName nameView;
    private ExpViewAccountBalance balanceView;
    private ExpViewAccountTerminal terminalView;
    private ExpViewAccountAllBalance allBalanceView;
    private ExpViewAccountBank bankView;

    /**
     * The one account that all editors share; every save handler writes into this object, and
     * onSaveInstanceState stores it.
     */
    private CstObjAccount account;
    /**
     * The editor whose last save succeeded; it is null before any save and after a failed one.
     */
    private ExpView editingView;

///////////////////////////////////////////////////////////////////////////////////////////////
//  override Interfaces
///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onKeyboardShown() {
    }

    @Override
    public void onKeyboardHidden() {
        // Delegates to hideKeyboard, which closes the input window of whatever view holds focus in
        // the activity.
        hideKeyboard();
    }

    public void hideKeyboard() {
        // With no focused view there is no window token to pass, so nothing is hidden;
        // HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////
//  Protected
///////////////////////////////////////////////////////////////////////////////////////////////

    protected void bindViews(View v) {
        // Each lookup returns null when the layout lacks that id, and the matching editor is then
        // skipped with no listener; the later editors are still bound.
        nameView = (ExpViewAccountName) v.findViewById(R.id.ev_name);
        if (nameView != null) {
            nameView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // Copies only the edited name into the shared account, then gives the view the
                    // shared account so it holds the same object as the other editors.
                    account.setName(nameView.getAccount().getName());
                    nameView.setAccount(account);
                    // The third argument is the account's current balance, which this handler
                    // leaves unchanged.
                    SaveAccountJob job = new SaveAccountJob(getContext(), account, account.getBalance());
                    job.execute();
                }

                @Override
                public void onSaveSucceeded() {
                    // On success the editor tracked before is set expanded before this view
                    // replaces it; on the first save editingView is null and only the assignment
                    // runs.
                    if (editingView != null) editingView.setExpanded(true);
                    editingView = nameView;

                }

                @Override
                public void onSaveFailed() {
                    // A failed save clears the tracking, so the next successful save touches no
                    // earlier editor.
                    editingView = null;
                }
            });
            nameView.setOnSoftKeyboardListener(this);
        }
        balanceView = (ExpViewAccountBalance) v.findViewById(R.id.ev_balance);
        if (balanceView != null) {
            // Only REGISTER accounts get the balance editor's blocked switch turned on; other
            // types keep the editor's default.
            if (account.getAccountType().getType() == Enums.Accounts.REGISTER) {
                balanceView.setBlockedSwitched(true);
            }
            balanceView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // The balance is read before it is overwritten, so the job receives the old
                    // value here and the new one through the account; for example, editing 100.0
                    // to 150.0 passes 100.0 while the account holds 150.0.
                    double oldValue = account.getBalance();
                    account.setBalance(balanceView.getAccount().getBalance());
                    balanceView.setAccount(account);
                    SaveAccountJob job = new SaveAccountJob(getContext(), account, oldValue);
                    job.execute();
                }

                @Override
                public void onSaveSucceeded() {
                    if (editingView != null) editingView.setExpanded(true);
                    editingView = balanceView;
                }

                @Override
                public void onSaveFailed() {
                    editingView = null;
                }
            });
            balanceView.setOnSoftKeyboardListener(this);
        }
        terminalView = (ExpViewAccountTerminal) v.findViewById(R.id.ev_terminal);
        if (terminalView != null) {
            // The terminal editor is hidden for every type except BANK_ACCOUNT, but its save and
            // keyboard listeners are still attached.
            if (account.getAccountType().getType() != Enums.Accounts.BANK_ACCOUNT) terminalView.setVisibility(View.GONE);
            terminalView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    account.setTerminal(terminalView.getAccount().getTerminal());
                    terminalView.setAccount(account);
                    SaveAccountJob job = new SaveAccountJob(getContext(), account, account.getBalance());
                    job.execute();
                }

                @Override
                public void onSaveSucceeded() {
                    if (editingView != null) editingView.setExpanded(true);
                    editingView = terminalView;
                }

                @Override
                public void onSaveFailed() {
                    editingView = null;
                }
            });
            terminalView.setOnSoftKeyboardListener(this);
        }
        allBalanceView = (ExpViewAccountAllBalance) v.findViewById(R.id.ev_all_balance);
        if (allBalanceView != null) {
            allBalanceView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // Only the total balance changes; the job still receives the account's current
                    // balance as its third argument, as in the name and terminal handlers.
                    account.setAllBalance(allBalanceView.getAccount().getAllBalance());
                    allBalanceView.setAccount(account);
                    SaveAccountJob job = new SaveAccountJob(getContext(), account, account.getBalance());
                    job.execute();
                }

                @Override
                public void onSaveSucceeded() {
                    if (editingView != null) editingView.setExpanded(true);
                    editingView = allBalanceView;
                }

                @Override
                public void onSaveFailed() {
                    editingView = null;
                }
            });
            allBalanceView.setOnSoftKeyboardListener(this);
        }
        bankView = (ExpViewAccountBank) v.findViewById(R.id.ev_bank);
        if (bankView != null) {
            // The bank editor follows the same visibility rule as the terminal editor.
            if (account.getAccountType().getType() != Enums.Accounts.BANK_ACCOUNT) bankView.setVisibility(View.GONE);
            bankView.setOnSavedListener(new IntrSavedListener() {
                @Override
                public void onSaveStarted() {
                    // The account number comes from the view itself, the bank details from the
                    // view's account, and both are set before the view is given the shared
                    // account.
                    account.setAccountNumber(bankView.getAccountNumber());
                    account.setBankDetails(bankView.getAccount().getBankDetails());
                    bankView.setAccount(account);
                    SaveAccountJob job = new SaveAccountJob(getContext(), account, account.getBalance());
                    job.execute();
                }

                @Override
                public void onSaveSucceeded() {
                    if (editingView != null) editingView.setExpanded(true);
                    editingView = bankView;
                }

                @Override
                public void onSaveFailed() {
                    editingView = null;
                }
            });
            bankView.setOnSoftKeyboardListener(this);
        }
    }
///////////////////////////////////////////////////////////////////////////////////////////////
//  override Methods
///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the bank search started from the bank view
        if (requestCode == 126 && resultCode == Activity.RESULT_OK &&
                data != null) {
            // Request code 126 matches the one passed to startActivityForResult in onCreateView;
            // the returned string map is read key by key, and only non-empty values are kept.
            HashMap<String, String> mapBankData = (HashMap<String, String>) data.getSerializableExtra("ARG.bank_details");
            String name = mapBankData.get("\u041d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435");
            String address = mapBankData.get("\u0410\u0434\u0440\u0435\u0441");
            String bic = mapBankData.get("\u0411\u0418\u041a");
            String swift = mapBankData.get("SWIFT");
            String корСчет = mapBankData.get("\u041a\u043e\u0440/\u0421\u0447");
            String корСчетВ = mapBankData.get("\u041a\u043e\u0440/\u0421\u0447 \u0432");
            // LinkedHashMap keeps insertion order, so the details stay in the order in which the
            // keys are put below.
            LinkedHashMap<String, String> bankDetails = new LinkedHashMap<>();
            if (!TextUtils.isEmpty(name)) bankDetails.put("\u041d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435", name);
            if (!TextUtils.isEmpty(address)) bankDetails.put("\u0410\u0434\u0440\u0435\u0441", address);
            if (!TextUtils.isEmpty(bic)) bankDetails.put("\u0411\u0418\u041a", bic);
            if (!TextUtils.isEmpty(swift)) bankDetails.put("SWIFT", swift);
            // The value under the last key is stored only when the value under the key before it
            // is also non-empty.
            if (!TextUtils.isEmpty(корСчет)) {
                bankDetails.put("\u041a\u043e\u0440/\u0421\u0447", корСчет);
                if (!TextUtils.isEmpty(корСчетВ)) bankDetails.put("\u041a\u043e\u0440/\u0421\u0447 \u0432", корСчетВ);
            }
            // The collected map replaces the account's whole bank details; the view then gets the
            // account and refreshes the field under the given key.
            account.setBankDetails(bankDetails);
            bankView.setAccount(account);
            bankView.updateField("\u0420/\u0421\u0447");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Options menu participation is requested before super.onCreate runs.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UtilsLog.logCaller();
        View v = inflater.inflate(R.layout.frg_detail_account_detail, container, false);
        if (savedInstanceState == null) {
            // Without saved state the fragment falls back to its arguments; both bundles hold the
            // account under ARG.data.
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            // A new CstObjAccount is built from the stored one and becomes the fragment's account,
            // which every editor then shares.
            account = new CstObjAccount((CstObjAccount) savedInstanceState.getSerializable("ARG.data"));
        }
        // bindViews reads the account type, so the account must be set before this call.
        bindViews(v);
        if (nameView != null) nameView.setAccount(account);
        if (balanceView != null) balanceView.setAccount(account);
        if (terminalView != null) terminalView.setAccount(account);
        if (allBalanceView != null) allBalanceView.setAccount(account);
        if (bankView != null) {
            bankView.setAccount(account);
            bankView.setOnSearchBankByBicListener(new ExpViewAccountBank.OnSearchBankByBicListener() {
                @Override
                public void onBankSearch(View v) {
                    Intent intent = new Intent(getContext(), ActCreateBankMaster.class);
                    // The same request code is checked in onActivityResult to apply the bank that
                    // was picked.
                    startActivityForResult(intent, 126, null);
                }
            });
        }
        return v;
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
        // The edited account is stored under ARG.data, so a recreated fragment restores the edits
        // instead of reading the original arguments.
        outState.putSerializable("ARG.data", account);
    }

    /** The account with the edits saved in this tab. */
    public CstObjAccount getAccount() {
        return account;
    }

}
