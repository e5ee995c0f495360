/*
 * Shows one account as a detail screen with two tabs, detail and statistics, both created from the
 * account held here. The account comes from saved state or newInstance arguments under "ARG.data"
 * and is rebuilt in onCreateView. In a single-pane layout the toolbar becomes the activity's
 * action bar and delete comes from the options menu; with two panes the toolbar inflates its own
 * delete menu and routes clicks to the same onOptionsItemSelected. Delete is refused for cashbox
 * and register accounts; otherwise, after confirmation, the account is marked deleted, its balance
 * zeroed, saved synchronously and its id reported to the listener.
 */
package com.mellelor.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.AdapterDinamicViewPager;
import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.jobs.SaveAccountJob;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsLog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

public class FrgDetailAccount extends FrgParent implements IntrSoftKeyboardListener {
    public final static String TAG = "FrgDetailAccount";
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * The account the screen works on. Tabs are created from it, and the delete dialog replaces it
     * with the detail tab's account before saving.
     */
    public CstObjAccount account;

    /**
     * Single pane means the activity has no view with id frg_list; this decides where the delete
     * menu lives. It needs the fragment to be attached to an activity.
     */
    private boolean isSinglePane() {
        return getActivity().findViewById(R.id.frg_list) == null;
    }

    public static FrgDetailAccount newInstance(CstObjAccount data) {
        UtilsLog.logCaller();
        FrgDetailAccount f = new FrgDetailAccount();

        Bundle b = new Bundle();
        b.putSerializable("ARG.data", data);
        f.setArguments(b);

        return f;
    }

    /**
     * Tab order follows addFragment order, detail first and statistics second, both built from the
     * current account with titles from app resources.
     */
    private void setupViewPager(ViewPager viewPager) {
        final AdapterDinamicViewPager adapter = new AdapterDinamicViewPager(getChildFragmentManager());
        adapter.addFragment(
                FrgDetailAccountDetail.newInstance(account),
                App.getInstance().getString(R.string.title_tab_detail));
        adapter.addFragment(
                FrgDetailAccountStatistic.newInstance(account),
                App.getInstance().getString(R.string.title_tab_statistic));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onKeyboardShown() {

    }

    public void hideKeyboard() {
        // Check if a view has focus:
        View view = this.getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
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
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only a single-pane layout adds delete to the activity menu; with two panes the toolbar
        // inflates it itself, so it appears once.
        if (isSinglePane()) {
            inflater.inflate(R.menu.frg_detail_delete, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        UtilsLog.logCaller();
        View v = inflater.inflate(R.layout.frg_detail_simple, container, false);
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            // A new CstObjAccount is built from the stored one rather than using it directly;
            // account must be non-null for the toolbar title below.
            account = new CstObjAccount((CstObjAccount) savedInstanceState.getSerializable("ARG.data"));
        }

        toolbar = (Toolbar) v.findViewById(R.id.toolbar_detail);

        if (toolbar != null) {
            toolbar.setTitle(account.getName());

            if (isSinglePane()) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                activity.setSupportActionBar(toolbar);
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            } else {
                toolbar.inflateMenu(R.menu.frg_detail_delete);
                // Toolbar menu clicks go through onOptionsItemSelected, so both layouts share the
                // delete handling.
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return FrgDetailAccount.this.onOptionsItemSelected(item);
                    }
                });
            }
        }

        viewPager = (ViewPager) v.findViewById(R.id.pager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) v.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        return v;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // A null item maps to id 0, which matches no menu id here and falls through to super.
        int id = item != null ? item.getItemId() : 0;
        if (id == R.id.ac_delete) {
            // Cashbox and register accounts cannot be deleted; each gets its own snackbar anchored
            // to the tab layout, and the item still counts as handled.
            if (account.getAccountType().getType() == Enums.Accounts.CASHBOX) {
                Snackbar.make(tabLayout, R.string.lbl_delete_deny_store, Snackbar.LENGTH_LONG).show();
            } else {
                if (account.getAccountType().getType() == Enums.Accounts.REGISTER) {
                    Snackbar.make(tabLayout, R.string.lbl_delete_deny_register, Snackbar.LENGTH_LONG).show();
                } else {
                    AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
                    ad.setTitle(R.string.title_dlg_warning);
                    ad.setMessage(R.string.msg_del_accept);
                    ad.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            // the detail tab holds the edits saved since the card opened
                            for (Fragment tab : getChildFragmentManager().getFragments())
                                if (tab instanceof FrgDetailAccountDetail) account = ((FrgDetailAccountDetail) tab).getAccount();
                            // The balance is read into sum before being zeroed, so SaveAccountJob
                            // gets the former balance next to an account stored with 0.0; e.g. a
                            // balance of 150.0 is passed as sum 150.0.
                            account.setDeleted(true);
                            double sum = account.getBalance();
                            account.setBalance(0.0);
                            SaveAccountJob saveAccountJob = new SaveAccountJob(App.getAppContext(), account, sum);
                            // sync() runs the save inside the dialog callback, before the listener
                            // is told.
                            saveAccountJob.sync();

                            if (listener != null) {
                                Bundle b = new Bundle();
                                b.putString("_id", account.getId());
                                // Reports code 126 with the account id under "_id"; nothing is
                                // sent when no listener is set.
                                listener.onFragmentResult(126, b);
                            }
                        }
                    });
                    ad.setNegativeButton(android.R.string.cancel, null);
                    ad.create().show();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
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
        // Stores the account under the key onCreateView reads first; detail-tab edits are included
        // only if a delete has already copied them in.
        outState.putSerializable("ARG.data", account);
    }
}
