/*
 * Shows statistics, product history and order history for one supplier, and opens detail or list
 * screens from those views. newInstance puts the supplier in the arguments under "ARG.data".
 * onCreateView reads it back, preferring saved state, and calls bindViews before handing the
 * supplier to each view, since bindViews assigns the view fields. Clicking a history item opens
 * ActFrame for that document or order. The "more" buttons open ActList with a filter list in which
 * the filter for this supplier is already active. onSaveInstanceState writes the supplier back
 * under the same key, so a recreated fragment restores it the same way.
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
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.cstview.ExtViewSupplierHistoryOrder;
import com.mellelor.cstview.ExtViewSupplierHistoryProduct;
import com.mellelor.cstview.ExtViewSupplierStatistic;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.lib.LibCons;
import com.mellelor.utils.UtilsLog;

import java.util.ArrayList;

public class FrgDetailSupplierStatistic extends FrgParent {

    /**
     * Assigned only in onCreateView; stays null when neither saved state nor arguments exist, and
     * that null is then passed to the three views and to both filter builders.
     */
    private CstObjSupplier supplier;

    private ExtViewSupplierStatistic statisticView;

    private ExtViewSupplierHistoryProduct productHistoryView;

    private ExtViewSupplierHistoryOrder orderHistoryView;

    /**
     * "ARG.data" is the key that onCreateView reads and onSaveInstanceState writes, so first
     * creation and restore follow one path.
     */
    public static FrgDetailSupplierStatistic newInstance(CstObjSupplier data) {
        UtilsLog.logCaller();
        FrgDetailSupplierStatistic f = new FrgDetailSupplierStatistic();
        Bundle args = new Bundle();
        args.putSerializable("ARG.data", data);
        f.setArguments(args);
        return f;
    }

    /**
     * Each view may be missing from the layout, so every lookup is null-checked. The statistic
     * listener does nothing, and the two history listeners only log the button id.
     */
    protected void bindViews(View v) {

        statisticView = v.findViewById(R.id.ev_statistic);
        if(statisticView != null)
            statisticView.setOnButtonClickListener(
                    new IntrButtonClickListener() {
                        @Override
                        public void onButtonClick(int button) {
                        }

                        @Override
                        public void onButtonReset() {
                        }
            });

        productHistoryView = v.findViewById(R.id.ev_history_product);
        if(productHistoryView != null)
            productHistoryView.setOnButtonClickListener(new IntrButtonClickListener() {

                @Override
                public void onButtonClick(int resId) {
                    Log.v("AAA", "onBtnClick() id>>" + resId);
                }

                @Override
                public void onButtonReset() {
                    Log.v("AAA", "onBtnClick()");
                }
            });

        orderHistoryView = v.findViewById(R.id.ev_history_order);
        if(orderHistoryView != null)
            orderHistoryView.setOnButtonClickListener(new IntrButtonClickListener() {

                @Override
                public void onButtonClick(int resId) {
                    Log.v("AAA", "onBtnClick() id>>" + resId);
                }

                @Override
                public void onButtonReset() {
                    Log.v("AAA", "onBtnClick()");
                }
            });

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
        View v = inflater.inflate(R.layout.frg_detail_supplier_statistic, container, false);

        // Saved state wins over the arguments, so after recreation the supplier saved in
        // onSaveInstanceState is used instead of the one given to newInstance.
        Bundle args = savedInstanceState;
        if(args == null)
            args = getArguments();
        if(args != null)
            supplier = new CstObjSupplier((CstObjSupplier) args.getSerializable("ARG.data"));
        // Must run before the setSupplier calls below, because those null checks rely on the view
        // fields that bindViews assigns.
        bindViews(v);

        if(null != statisticView){
            statisticView.setSupplier(supplier);
        }

        if(null != productHistoryView){
            productHistoryView.setSupplier(supplier);

            productHistoryView.setOnDocClickListener(new ExtViewSupplierHistoryProduct.OnDocClickListener() {
                @Override
                public void onDocClick(CstObjDoc doc) {
                    // A null document is ignored, so no screen opens.
                    if(null != doc) {
                        Intent mIntent = new Intent(getActivity(), ActFrame.class);
                        mIntent.putExtra("com.mellelor.activity.ActFrame.KEY_FRAME",
                                "com.mellelor.activity.ActFrame.FRAME_DOCUMENT");
                        // The document goes through the shared LibCons.DATA_TRANSFER bundle rather
                        // than the intent; the intent carries only a boolean under the same
                        // "ARG.contain" key.
                        LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", doc);
                        mIntent.putExtra("ARG.contain", true);
                        startActivity(mIntent);
                    }
                }
            });

            productHistoryView.setOnClickMoreListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Pre-activated so the list opens narrowed to this supplier; the other filters
                    // are default instances that are added in this order.
                    CstObjFilterParent mContragentFilter = new CstObjFilterDContragent(supplier);
                    mContragentFilter.setActive(true);

                    ArrayList filters = new ArrayList<>();
                    filters.add(new CstObjFilterDStores());
                    filters.add(new CstObjFilterDDocType());
                    filters.add(new CstObjFilterDDate());
                    filters.add(new CstObjFilterDStatus());
                    filters.add(new CstObjFilterDAuthor());
                    filters.add(mContragentFilter);
                    filters.add(new CstObjFilterDOrderState());
                    filters.add(new CstObjFilterDPaymentState());

                    // The list kind string selects documents, and "ARG.hide_fab" set to true is
                    // passed along with the filters.
                    Intent mIntent = new Intent(getActivity(), ActList.class);
                    mIntent.putExtra("com.mellelor.activity.ActList.KEY_LIST",
                            "com.mellelor.activity.ActList.LIST_DOCUMENT");

                    mIntent.putExtra("com.mellelor.activity.ActFilter.KEY_FILTERS", filters);
                    mIntent.putExtra("ARG.hide_fab", true);

                    startActivity(mIntent);
                }
            });
        }

        if(null != orderHistoryView){
            orderHistoryView.setSupplier(supplier);

            orderHistoryView.setOnOrderClickListener(new ExtViewSupplierHistoryOrder.OnOrderClickListener() {
                @Override
                public void onOrderClick(CstObjOrder order) {
                    if(null != order) {
                        Intent mIntent = new Intent(getActivity(), ActFrame.class);
                        mIntent.putExtra("com.mellelor.activity.ActFrame.KEY_FRAME",
                                "com.mellelor.activity.ActFrame.FRAME_ORDER");
                        // Unlike a document, the order is put straight into the intent extras
                        // under "ARG.data".
                        mIntent.putExtra("ARG.data", order);

                        startActivity(mIntent);
                    }
                }
            });

            orderHistoryView.setOnClickMoreListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The order list uses its own filter set: accounts, order type and source
                    // instead of stores, document type, order state and payment state, with the
                    // supplier filter active as above.
                    CstObjFilterParent mContragentFilter = new CstObjFilterDContragent(supplier);
                    mContragentFilter.setActive(true);

                    ArrayList filters = new ArrayList<>();
                    filters.add(new CstObjFilterDAccounts());
                    filters.add(new CstObjFilterDOrderType());
                    filters.add(new CstObjFilterDDate());
                    filters.add(new CstObjFilterDStatus());
                    filters.add(new CstObjFilterDAuthor());
                    filters.add(new CstObjFilterDSource());
                    filters.add(mContragentFilter);

                    Intent mIntent = new Intent(getActivity(), ActList.class);
                    mIntent.putExtra("com.mellelor.activity.ActList.KEY_LIST",
                            "com.mellelor.activity.ActList.LIST_ORDER");

                    mIntent.putExtra("com.mellelor.activity.ActFilter.KEY_FILTERS", filters);
                    mIntent.putExtra("ARG.hide_fab", true);

                    startActivity(mIntent);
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

        Log.v("FrgDetailSupplierStatis", "onResume()>>");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
         // Uses the same key as newInstance, so onCreateView's saved-state branch finds the
         // supplier here.
         outState.putSerializable("ARG.data", supplier);
    }
}
