/*
 * Shows a store's statistics, its product document history and its order history, and opens detail
 * or list screens from them. onCreateView restores the store from saved state or the arguments and
 * runs initViews to find the three views. It then gives each view the store and attaches
 * navigation listeners to the two history views. Clicking a document or order opens ActFrame on
 * it. A history view's "more" click opens ActList with a filter set already limited to this store:
 * a stores filter for documents, or a cashbox account filter built from the store's id and name
 * for orders.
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
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjFilterDAccounts;
import com.mellelor.cstobj.CstObjFilterDAuthor;
import com.mellelor.cstobj.CstObjFilterDContragent;
import com.mellelor.cstobj.CstObjFilterDDate;
import com.mellelor.cstobj.CstObjFilterDDocType;
import com.mellelor.cstobj.CstObjFilterDOrderState;
import com.mellelor.cstobj.CstObjFilterDOrderType;
import com.mellelor.cstobj.CstObjFilterDPaymentState;
import com.mellelor.cstobj.CstObjFilterDSource;
import com.mellelor.cstobj.CstObjFilterDStatus;
import com.mellelor.cstobj.CstObjFilterDStores;
import com.mellelor.cstobj.CstObjFilterParent;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstview.ExtViewStoreHistoryOrder;
import com.mellelor.cstview.ExtViewStoreHistoryProduct;
import com.mellelor.cstview.ExtViewStoreStatistic;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.lib.LibCons;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeAccount;
import com.mellelor.utils.UtilsLog;

import java.util.ArrayList;
import java.util.TreeMap;

public class FrgDetailStoreStatistic extends FrgParent {
    /**
     * Restored in onCreateView and read by the listeners when they are clicked, so it must not be
     * reassigned after the views are wired.
     */
    private CstObjStore store;

    private ExtViewStoreStatistic statisticView;
    private ExtViewStoreHistoryProduct productHistoryView;
    private ExtViewStoreHistoryOrder orderHistoryView;


    public static FrgDetailStoreStatistic newInstance(CstObjStore store) {
        UtilsLog.logCaller();
        FrgDetailStoreStatistic fragment = new FrgDetailStoreStatistic();
        Bundle args = new Bundle();
        args.putSerializable("ARG.data", store);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only finds the views and sets button listeners: the statistic view's handlers do nothing and
     * the history views' handlers only log. Navigation listeners are attached later in
     * onCreateView.
     */
    protected void initViews(View view) {


        statisticView = view.findViewById(R.id.ev_statistic);
        if (statisticView != null) {
            statisticView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {

                }

                @Override
                public void onButtonReset() {

                }
            });
        }

        productHistoryView = view.findViewById(R.id.ev_history_product);
        if (productHistoryView != null) {
            productHistoryView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                    Log.v("AAA","onBtnClick() id>>"+id);

                }

                @Override
                public void onButtonReset() {
                    Log.v("AAA","onBtnClick()");
                }
            });
        }

        orderHistoryView = view.findViewById(R.id.ev_history_order);
        if (orderHistoryView != null) {
            orderHistoryView.setOnButtonClickListener(new IntrButtonClickListener() {
                @Override
                public void onButtonClick(int id) {
                    Log.v("AAA","onBtnClick() id>>"+id);

                }

                @Override
                public void onButtonReset() {
                    Log.v("AAA","onBtnClick()");
                }
            });
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UtilsLog.logCaller();
        View view = inflater.inflate(R.layout.frg_detail_store_statistic, container, false);

        // Saved state is preferred over the arguments; both hold the store under "ARG.data".
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            // Left null if neither bundle exists, and the views below then receive null.
            store = new CstObjStore((CstObjStore) savedInstanceState.getSerializable("ARG.data"));
        }

        initViews(view);

        if (statisticView != null) {
            statisticView.setStore(store);
        }

        if (productHistoryView != null) {
            productHistoryView.setStore(store);
            // The document is not put in the intent; it goes into the shared LibCons.DATA_TRANSFER
            // bundle under "ARG.contain", and the intent carries only a true flag under the same
            // key. The bundle must be filled before startActivity. Null documents are ignored.
            productHistoryView.setOnDocClickListener(new ExtViewStoreHistoryProduct.OnDocClickListener() {
                @Override
                public void onDocClick(CstObjDoc doc) {
                    if (doc != null) {
                        Intent intent = new Intent(getActivity(), ActFrame.class);
                        intent.putExtra("com.mellelor.activity.ActFrame.KEY_FRAME", "com.mellelor.activity.ActFrame.FRAME_DOCUMENT");
                        LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain",doc);
                        intent.putExtra("ARG.contain",true);
                        startActivity(intent);
                    }
                }
            });

            productHistoryView.setOnClickMoreListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A one-entry map selecting just this store, enabled so the document list
                    // opens already limited to it; the other filters are added in their default
                    // state.
                    TreeMap<CstObjStore, Boolean> storeMap = new TreeMap();
                    storeMap.put(store, true);
                    CstObjFilterDStores filterDStores = new CstObjFilterDStores(storeMap);
                    filterDStores.setEnabled(true);

                    ArrayList<CstObjFilterParent> filters = new ArrayList<>();
                    filters.add(filterDStores);
                    filters.add(new CstObjFilterDDocType());
                    filters.add(new CstObjFilterDDate());
                    filters.add(new CstObjFilterDStatus());
                    filters.add(new CstObjFilterDAuthor());
                    filters.add(new CstObjFilterDContragent());
                    filters.add(new CstObjFilterDOrderState());
                    filters.add(new CstObjFilterDPaymentState());
                    Intent intent = new Intent(getActivity(), ActList.class);

                    intent.putExtra("com.mellelor.activity.ActList.KEY_LIST", "com.mellelor.activity.ActList.LIST_DOCUMENT");
                    intent.putExtra("com.mellelor.activity.ActFilter.KEY_FILTERS", filters);
                    intent.putExtra("ARG.hide_fab", true);
                    startActivity(intent);
                }
            });

        }


        if (orderHistoryView != null) {
            orderHistoryView.setStore(store);
            // Unlike documents, the order travels directly as the "ARG.data" intent extra.
            orderHistoryView.setOnOrderClickListener(new ExtViewStoreHistoryOrder.OnOrderClickListener() {
                @Override
                public void onOrderClick(CstObjOrder order) {
                    if (order != null) {
                        Intent intent = new Intent(getActivity(), ActFrame.class);
                        intent.putExtra("com.mellelor.activity.ActFrame.KEY_FRAME", "com.mellelor.activity.ActFrame.FRAME_ORDER");
                        intent.putExtra("ARG.data", order);
                        startActivity(intent);
                    }
                }
            });

            orderHistoryView.setOnClickMoreListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Represents the store as a CASHBOX account with the store's id and name,
                    // enabled so the order list opens limited to that account; the remaining
                    // filters start in their default state.
                    TreeMap<CstObjAccount, Boolean> accountMap = new TreeMap();
                    CstObjAccount account = new CstObjAccount(store.getId(), store.getName(), new TypeAccount(Enums.Accounts.CASHBOX));
                    accountMap.put(account, true);
                    CstObjFilterDAccounts filterDAccounts = new CstObjFilterDAccounts(accountMap);
                    filterDAccounts.setEnabled(true);


                    ArrayList<CstObjFilterParent> filters = new ArrayList<>();
                    filters.add(filterDAccounts);
                    filters.add(new CstObjFilterDOrderType());
                    filters.add(new CstObjFilterDDate());
                    filters.add(new CstObjFilterDStatus());
                    filters.add(new CstObjFilterDAuthor());
                    filters.add(new CstObjFilterDSource());
                    filters.add(new CstObjFilterDContragent());
                    Intent intent = new Intent(getActivity(), ActList.class);
                    intent.putExtra("com.mellelor.activity.ActList.KEY_LIST", "com.mellelor.activity.ActList.LIST_ORDER");
                    intent.putExtra("com.mellelor.activity.ActFilter.KEY_FILTERS", filters);
                    // Both "more" lists are opened with "ARG.hide_fab" set to true.
                    intent.putExtra("ARG.hide_fab", true);
                    startActivity(intent);
                }
            });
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
        Log.v("FrgDetailStoreStatis","onResume()>>");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the store under the key onCreateView reads back on recreation.
        outState.putSerializable("ARG.data", store);
    }
}
