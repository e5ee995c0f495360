/*
 * Shows an account's past orders and planned orders in two views and opens other screens from
 * them. onCreateView reads the account from the saved state or the arguments, bindViews attaches
 * button listeners that only log, and then each view gets the account, an order click handler that
 * opens that order in ActFrame, and a more handler that opens ActList with a filter list for this
 * account. The two more handlers differ only in the date filter: the planned one sets a range from
 * now to the end of the day 30 days ahead. onSaveInstanceState stores the account back under
 * ARG.data.
 */
package com.mellelor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.posservice.app.R;

import com.mellelor.activity.ActFrame;
import com.mellelor.activity.ActList;
import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.cstobj.CstObjFilterDAccounts;
import com.mellelor.cstobj.CstObjFilterDAuthor;
import com.mellelor.cstobj.CstObjFilterDContragent;
import com.mellelor.cstobj.CstObjFilterDDate;
import com.mellelor.cstobj.CstObjFilterDOrderType;
import com.mellelor.cstobj.CstObjFilterDSource;
import com.mellelor.cstobj.CstObjFilterDStatus;
import com.mellelor.cstobj.CstObjFilterParent;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstview.ExtViewAccountHistoryOrder;
import com.mellelor.cstview.ExtViewAccountPlannedOrder;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsTimeProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TreeMap;

public class FrgDetailAccountStatistic extends FrgParent {

    ///////////////////////////////////////////////////////////////////////////////////////////////
//  Static
///////////////////////////////////////////////////////////////////////////////////////////////

    public static FrgDetailAccountStatistic newInstance(CstObjAccount data) {
        UtilsLog.logCaller();
        FrgDetailAccountStatistic fragment = new FrgDetailAccountStatistic();
        Bundle bundle = new Bundle();
        // The account is stored under the key that onCreateView reads and onSaveInstanceState
        // writes.
        bundle.putSerializable("ARG.data", data);
        fragment.setArguments(bundle);
        return fragment;
    }

///////////////////////////////////////////////////////////////////////////////////////////////
//  Fields
///////////////////////////////////////////////////////////////////////////////////////////////

    private ExtViewAccountHistoryOrder historyOrderView;
    private ExtViewAccountPlannedOrder plannedOrderView;

    /**
     * The account both views show; onCreateView builds it and onSaveInstanceState saves it.
     */
    private CstObjAccount account;

///////////////////////////////////////////////////////////////////////////////////////////////
//  Protected
///////////////////////////////////////////////////////////////////////////////////////////////

    protected void bindViews(View v) {
        // A view missing from the layout is skipped; both views' button listeners only write to
        // the log.
        historyOrderView = (ExtViewAccountHistoryOrder) v.findViewById(R.id.ev_history_order);
        if (historyOrderView != null) {
            historyOrderView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                    Log.v("AAA", "onBtnClick() id>>" + id);
                }

                @Override
                public void onButtonReset() {
                    Log.v("AAA", "onBtnClick()");
                }
            });
        }
        plannedOrderView = (ExtViewAccountPlannedOrder) v.findViewById(R.id.ev_planned_order);
        if (plannedOrderView != null) {
            plannedOrderView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                    Log.v("AAA", "onBtnClick() id>>" + id);
                }

                @Override
                public void onButtonReset() {
                    Log.v("AAA", "onBtnClick()");
                }
            });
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
    public void onCreate(Bundle savedInstanceState) {
        // Options menu participation is requested before super.onCreate runs.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UtilsLog.logCaller();
        View v = inflater.inflate(R.layout.frg_detail_account_statistic, container, false);
        if (savedInstanceState == null) {
            // Without saved state the fragment falls back to its arguments; both bundles hold the
            // account under ARG.data.
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            // A new CstObjAccount is built from the stored one and kept as this fragment's
            // account.
            account = new CstObjAccount((CstObjAccount) savedInstanceState.getSerializable("ARG.data"));
        }
        // bindViews attaches only the button listeners; the account and the click handlers are set
        // after it.
        bindViews(v);
        if (historyOrderView != null) {
            historyOrderView.setAccount(account);
            historyOrderView.setOnOrderClickListener(new ExtViewAccountHistoryOrder.OnOrderClickListener() {
                @Override
                public void onOrderClick(CstObjOrder order) {
                    // A null order is ignored; otherwise ActFrame gets the order under ARG.data
                    // together with the FRAME_ORDER value under KEY_FRAME.
                    if (order != null) {
                        Intent intent = new Intent(getActivity(), ActFrame.class);
                        intent.putExtra("com.mellelor.activity.ActFrame.KEY_FRAME",
                                "com.mellelor.activity.ActFrame.FRAME_ORDER");
                        intent.putExtra("ARG.data", order);
                        startActivity(intent);
                    }
                }
            });
            historyOrderView.setOnClickMoreListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The accounts filter is built from a TreeMap holding a new CstObjAccount made
                    // from this account, mapped to true, and it is the only filter enabled
                    // explicitly here.
                    TreeMap<CstObjAccount, Boolean> tmAccounts = new TreeMap<>();
                    tmAccounts.put(new CstObjAccount(account), true);
                    CstObjFilterDAccounts filterDAccounts = new CstObjFilterDAccounts(tmAccounts);
                    filterDAccounts.setEnabled(true);

                    // Seven filters are passed in this order; apart from the accounts filter, each
                    // is created with its defaults, including the date filter.
                    ArrayList<CstObjFilterParent> filters = new ArrayList<>();
                    filters.add(filterDAccounts);
                    filters.add(new CstObjFilterDOrderType());
                    filters.add(new CstObjFilterDDate());
                    filters.add(new CstObjFilterDStatus());
                    filters.add(new CstObjFilterDAuthor());
                    filters.add(new CstObjFilterDSource());
                    filters.add(new CstObjFilterDContragent());

                    Intent intent = new Intent(getActivity(), ActList.class);
                    intent.putExtra("com.mellelor.activity.ActList.KEY_LIST",
                            "com.mellelor.activity.ActList.LIST_ORDER");
                    intent.putExtra("com.mellelor.activity.ActFilter.KEY_FILTERS", filters);
                    // The list screen also receives ARG.hide_fab set to true, the same as in the
                    // planned handler.
                    intent.putExtra("ARG.hide_fab", true);
                    startActivity(intent);
                }
            });
        }
        if (plannedOrderView != null) {
            plannedOrderView.setAccount(account);
            plannedOrderView.setOnOrderClickListener(new ExtViewAccountPlannedOrder.OnOrderClickListener() {
                @Override
                public void onOrderClick(CstObjOrder order) {
                    if (order != null) {
                        Intent intent = new Intent(getActivity(), ActFrame.class);
                        intent.putExtra("com.mellelor.activity.ActFrame.KEY_FRAME",
                                "com.mellelor.activity.ActFrame.FRAME_ORDER");
                        intent.putExtra("ARG.data", order);
                        startActivity(intent);
                    }
                }
            });
            plannedOrderView.setOnClickMoreListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Builds the same accounts filter as the history handler.
                    TreeMap<CstObjAccount, Boolean> tmAccounts = new TreeMap<>();
                    tmAccounts.put(new CstObjAccount(account), true);
                    CstObjFilterDAccounts filterDAccounts = new CstObjFilterDAccounts(tmAccounts);
                    filterDAccounts.setEnabled(true);

                    // set date period: from now to the end of the day 30 days ahead
                    Calendar calendar = Calendar.getInstance(Locale.getDefault());
                    // Example: starting at 14:20:05 on the 1st of a 31-day month, adding 30 days
                    // gives the 31st, and the time then becomes 23:59:59; the millisecond field
                    // keeps its value from now.
                    calendar.setTimeInMillis(UtilsTimeProvider.now());
                    calendar.add(Calendar.DATE, 30);
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    CstObjFilterDDate filterDDate = new CstObjFilterDDate();
                    filterDDate.setEnabled(true);
                    // The start reads the current time again rather than the value used for the
                    // calendar, so it can be a few milliseconds later.
                    filterDDate.setStartDate(UtilsTimeProvider.now());
                    filterDDate.setEndDate(calendar.getTimeInMillis());

                    ArrayList<CstObjFilterParent> filters = new ArrayList<>();
                    filters.add(filterDAccounts);
                    filters.add(new CstObjFilterDOrderType());
                    // The configured date filter takes the slot where the history handler puts a
                    // default one; the rest of the list matches.
                    filters.add(filterDDate);
                    filters.add(new CstObjFilterDStatus());
                    filters.add(new CstObjFilterDAuthor());
                    filters.add(new CstObjFilterDSource());
                    filters.add(new CstObjFilterDContragent());

                    Intent intent = new Intent(getActivity(), ActList.class);
                    intent.putExtra("com.mellelor.activity.ActList.KEY_LIST",
                            "com.mellelor.activity.ActList.LIST_ORDER");
                    intent.putExtra("com.mellelor.activity.ActFilter.KEY_FILTERS", filters);
                    intent.putExtra("ARG.hide_fab", true);
                    startActivity(intent);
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
        Log.v("FrgDetailAccountStatis", "onResume()>>");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Storing the account under ARG.data lets a recreated fragment read it in onCreateView
        // ahead of the arguments.
        outState.putSerializable("ARG.data", account);
    }

}
