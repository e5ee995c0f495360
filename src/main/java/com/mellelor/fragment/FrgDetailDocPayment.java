/*
 * Shows the money orders linked to a document, with the document total, the paid sum and a
 * progress bar, and lets the user flip each order's paid status. The document comes from the
 * arguments. Its orders are taken from the document or, when there are none, fetched by document
 * id through searchMoney. A tap on a row or switch marks the order id as in flight, which makes
 * the row show a spinner. It then sends the order with its status inverted through
 * updateMoneyOrder. Only a successful reply flips the local status, recomputes the totals,
 * notifies the listener, shows a snackbar and sends a broadcast. mDocument and mOrders survive
 * recreation through Bridge, and onStop cancels requests tagged TAG and clears the in-flight set.
 */
package com.mellelor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjCntr;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.lib.LibCons;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.google.android.material.snackbar.Snackbar;
import com.livefront.bridge.Bridge;

import icepick.State;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrgDetailDocPayment extends Fragment {
    public static final String TAG = "FrgDetailDocPayment";

    @State CstObjDoc mDocument;
    @State ArrayList<CstObjOrder> mOrders;

    private RecyclerView recyclerView;
    private OrdersAdapter ordersAdapter;

    private TextView totalText;
    private TextView paidText;
    private ProgressBar progressBar;

    /**
     * Holds ids of orders whose status update is in flight; bind shows a spinner for them and
     * onClick ignores further taps on them.
     */
    private HashSet processingIds;

    /**
     * Set only by newInstance and not part of saved state, so an instance created any other way
     * has no listener and every onPayChanged call is skipped.
     */
    private OnPayChangeListener changeListener;

    /**
     * Kept so the previous message can be dismissed before a new one is shown.
     */
    private Snackbar snackbar = null;

    /**
     * Returns the fragment's own list, not a copy, so changes by callers affect the adapter.
     */
    public ArrayList getOrders() {
        return mOrders;
    }

    public static FrgDetailDocPayment newInstance(CstObjDoc doc, OnPayChangeListener changeListener) {
        FrgDetailDocPayment fragment = new FrgDetailDocPayment();
        Bundle args = new Bundle();
        args.putSerializable("ARG.data", doc);
        fragment.setArguments(args);
        fragment.changeListener = changeListener;
        return fragment;
    }

    /**
     * Rebuilds the order list from the given document only; unlike onCreate, it never calls
     * loadOrders and it notifies the listener even when the document has no orders.
     */
    public void setDocument(CstObjDoc document) {

        this.mDocument = new CstObjDoc(document);
        this.mOrders = new ArrayList<>();

        final ArrayList orders = mDocument.getOrders();

        if (orders != null && !orders.isEmpty()) {
            mOrders.addAll(orders);

        }

        if (changeListener != null) {
            changeListener.onPayChanged(getDocumentTotal(), getPaidSum());
        }

        updateTotals();

        if (ordersAdapter != null) {
            ordersAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The document from the arguments is set first, so a saved mDocument restored on the next
        // call takes precedence after recreation.
        mDocument = new CstObjDoc((CstObjDoc)getArguments().getSerializable("ARG.data"));

        Log.d(TAG, "onCreate: document id register: " + mDocument.getRegister());

        Bridge.restoreInstanceState(this, savedInstanceState);

        if (mDocument == null) {
            mDocument = new CstObjDoc();
        }

        // mOrders is null only when no saved list was restored; a restored list, even an empty
        // one, skips this copy.
        if (mOrders == null) {
            mOrders = new ArrayList<>();

            final ArrayList orders = mDocument.getOrders();

            if (orders != null && !orders.isEmpty()) {
                mOrders.addAll(orders);

                if (changeListener != null) {
                    changeListener.onPayChanged(getDocumentTotal(), getPaidSum());
                }
            }
        }

        // Recreated on every onCreate, so no order is marked as in flight after recreation.
        processingIds = new HashSet<String>();

        ordersAdapter = new OrdersAdapter(getContext());

        // Fetches from the server only when neither saved state nor the document supplied any
        // orders.
        if (mOrders.isEmpty()) {
            loadOrders();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frg_detail_doc_payment, container, false);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bridge.saveInstanceState(this, outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending requests tagged TAG are cancelled and the in-flight set is cleared, so rebinding
        // shows switches again instead of spinners.
        UtilsHttpHelper.cancelRequests(TAG);
        processingIds.clear();
        ordersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(ordersAdapter);

        progressBar = (ProgressBar) view.findViewById(R.id.pb_pay);

        totalText = (TextView) view.findViewById(R.id.tv_total);
        paidText  = (TextView) view.findViewById(R.id.tv_pay);

        // The totals views exist only from here on, so totals computed earlier in setDocument or
        // onCreate are written again now.
        updateTotals();

        ordersAdapter.notifyDataSetChanged();
    }

    /**
     * Paid is the sum of orders whose status is true; for example, total 200 and paid 50 set the
     * progress to 25, and a zero total shows 100 to avoid dividing by zero.
     */
    private void updateTotals() {
        double total = mDocument.getSum();
        double paid = 0;

        for (CstObjOrder o : mOrders) {
            if (o.isStatus()) {
                paid += o.getSum();
            }
        }

        if (totalText != null) {
            totalText.setText(UtilsConverter.formatCurrencyDigits(total, 2));
        }
        if (paidText != null) {
            paidText.setText(UtilsConverter.formatCurrencyDigits(paid, 2));
        }

        if (progressBar != null) {
            progressBar.setProgress(
                    (total == 0) ? 100 : (int)((paid / total) * 100)
            );
        }
    }

    /**
     * Reads mOrders and processingIds of the enclosing fragment directly, so every change to them
     * must be followed by a notify call.
     */
    private class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.ItemViewHolder> {

        private LayoutInflater inflater;

        public OrdersAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            return mOrders.size();
        }

        @Override
        public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {
            itemViewHolder.bind(mOrders.get(position));
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ItemViewHolder(inflater.inflate(R.layout.list_el_detail_doc_payment, viewGroup, false));
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private SwitchCompat paySwitch;
            private TextView accountText;
            private TextView sumText;
            private TextView dateText;
            private ProgressBar paymentProgress;

            public ItemViewHolder(View itemView) {
                super(itemView);

                itemView.findViewById(R.id.ll_payment).setOnClickListener(this);

                paySwitch = (SwitchCompat) itemView.findViewById(R.id.sw_payment);
                paySwitch.setOnClickListener(this);

                sumText = (TextView) itemView.findViewById(R.id.tv_sum);
                accountText = (TextView) itemView.findViewById(R.id.tv_order_account);
                dateText = (TextView) itemView.findViewById(R.id.tv_order_date);

                paymentProgress = (ProgressBar) itemView.findViewById(R.id.pb_payment);
            }

            public void bind(CstObjOrder order) {

                // The in-flight check decides whether the row shows its switch or its spinner, so
                // recycled rows pick up the right state.
                if (processingIds.contains(order.getId())) {
                    paySwitch.setVisibility(View.GONE);
                    paymentProgress.setVisibility(View.VISIBLE);
                } else {
                    paySwitch.setVisibility(View.VISIBLE);
                    paymentProgress.setVisibility(View.GONE);
                }

                sumText.setText(UtilsConverter.formatCurrency(order.getSum()));
                // getDate is in seconds; multiplying by 1000L converts to milliseconds in long
                // arithmetic, avoiding int overflow.
                dateText.setText(UtilsConverter.formatDate(1, order.getDate() * 1000L));

                CstObjCntr cntr = order.getStore();

                String cntrName = "";
                String cntrType = "";

                // Without a store both parts stay empty and the plain account label is used
                // instead.
                if (cntr != null) {
                    cntrName = cntr.getName();
                    cntrType = cntr.getCntrType().getLabel();
                }

                if (TextUtils.isEmpty(cntrName) && TextUtils.isEmpty(cntrType)) {
                    accountText.setText(R.string.lbl_account);
                } else {
                    accountText.setText(App.getInstance().getString(
                            R.string.fmt_smb_colon,
                            cntrType,
                            cntrName
                    ));
                }

                paySwitch.setChecked(order.isStatus());
            }

            @Override
            public void onClick(View v) {
                if (v != null) {
                    switch (v.getId()) {
                        case R.id.ll_payment:
                        case R.id.sw_payment:
                            // NO_POSITION comes back while the holder is not bound to an item;
                            // that tap and taps on an in-flight order are dropped.
                            int position = getAdapterPosition();
                            if (position == RecyclerView.NO_POSITION
                                    || processingIds.contains(mOrders.get(position).getId())) {
                                break;
                            }

                            // The spinner is shown at once; sendOrderStatus then adds the id, so
                            // later rebinds keep the spinner until a reply arrives.
                            paySwitch.setVisibility(View.GONE);
                            paymentProgress.setVisibility(View.VISIBLE);

                            sendOrderStatus(mOrders.get(position));
                        break;
                    }
                }
            }
        }
    }

    private void sendOrderStatus(CstObjOrder order) {
        // The id is marked before the request is built, so a rebind during the call already sees
        // it as in flight.
        processingIds.add(order.getId());

        final CstObjOrder orderLitener = order;
        final JSONObject json = new JSONObject();

        try {

            JSONObject contragent = new JSONObject();

            contragent.put("_id", order.getContragent().getId());
            contragent.put("name", order.getContragent().getName());
            contragent.put("type", order.getContragent().getCntrType().getCode());

            json.put("contragent", contragent);

            if (order.getStore() != null) {
                json.put("store", order.getStore().getId());
            }
            json.put("type", order.getOrderType().getName());
            json.put("source", order.getSource().getNumber());
            json.put("base", order.getBase());
            json.put("date", order.getDate());
            // The request carries the opposite of the current status; the local order keeps its
            // old status until the server confirms.
            json.put("status", !order.isStatus()); // !!! status reverse
            json.put("comment", order.getComment());
            json.put("sum", order.getSum());


            // The number is sent only when non-empty.
            if (!order.getNumber2().isEmpty()) {
                json.put("number", order.getNumber2());
            }

            if (order.hasRegisterAndShift()) {
                json.put("_register", order.getRegister());
                json.put("_shift", order.getShift());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        UtilsHttpHelper.updateMoneyOrder(TAG, order.getId(), json, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String msg) {
                // On error the id is released and rows are rebound, so the switch reappears
                // showing the unchanged status.
                processingIds.remove(orderLitener.getId());
                ordersAdapter.notifyDataSetChanged();

                UtilsLog.logError(TAG, msg);
                LibErrors.dispatchErrorMessage(msg, null);
            }

            @Override
            public void onSuccess(JSONObject json) {
                processingIds.remove(orderLitener.getId());

                // The reply counts as success only when its status field is true; otherwise its
                // error code, or 0 when there is no body, goes to LibErrors.
                if (json != null && json.optBoolean("status", false)) {

                    // Flipping locally mirrors the inverted status sent in the request, so paid
                    // totals and the snackbar text follow the new state.
                    orderLitener.setStatus(!orderLitener.isStatus());

                    if (changeListener != null) {
                        changeListener.onPayChanged(getDocumentTotal(), getPaidSum());
                    }

                    updateTotals();

                    // A failure making or showing the snackbar is printed and does not prevent the
                    // broadcast below.
                    try {
                        if (snackbar != null)
                            snackbar.dismiss();

                        snackbar = Snackbar.make(paidText,
                                orderLitener.isStatus() ?
                                        R.string.toast_msg_order_status_true :
                                        R.string.toast_msg_order_status_false,
                                Snackbar.LENGTH_LONG
                        );
                        snackbar.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The document is placed in the shared LibCons.DATA_TRANSFER bundle rather
                    // than the intent; the intent carries a flag and fixed numeric codes and is
                    // limited to the package named by pckg_app_main.
                    Intent intent = new Intent("com.mellelor.utils");
                    intent.setPackage(App.getInstance().getString(R.string.pckg_app_main));
                    LibCons.DATA_TRANSFER.bundle.putSerializable("ARG.contain", mDocument);
                    intent.putExtra("ARG.contain", true);
                    intent.putExtra("key_type", 3);
                    intent.putExtra("key_status", 2);
                    intent.putExtra("key_action", 2);

                    getContext().sendBroadcast(intent);
                } else {
                    LibErrors.dispatchError(json != null ? json.optInt("error", 0) : 0, null);
                }

                // Runs after both outcomes, so the row's spinner always gives way to its switch.
                ordersAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Uses the same rule as updateTotals: only orders with status true count as paid.
     */
    private double getPaidSum() {
        double paid = 0;

        for (CstObjOrder o : mOrders) {
            if (o.isStatus()) {
                paid += o.getSum();
            }
        }

        return paid;
    }

    private double getDocumentTotal() {
        return mDocument.getSum();
    }

    /**
     * The list is emptied and shown at zero before the request; with no document id it stays empty
     * and nothing is fetched.
     */
    private void loadOrders() {

        mOrders.clear();
        updateTotals();
        ordersAdapter.notifyDataSetChanged();

        String docId = mDocument.getId();

        if (TextUtils.isEmpty(docId)) {
            return;
        }

        JSONObject param = new JSONObject();

        try {
            // The search filters by the document id between fixed start and end bounds.
            param.put("doc_id", docId);
            param.put("start", 3L);
            param.put("end", 4133980799L);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UtilsHttpHelper.searchMoney(TAG, param, 0, 1000, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String msg) {
                UtilsLog.logError(TAG, msg);
                LibErrors.dispatchErrorMessage(msg, null);
            }

            @Override
            public void onSuccess(JSONObject json) {
                if (json != null && json.optBoolean("status", false)) {

                    JSONArray data = json.optJSONArray("data");

                    if (data != null) {
                        // The list is replaced only when the reply has a data array; entries for
                        // which fromJson returns null are skipped.
                        mOrders.clear();

                        for (int i = 0, size = data.length(); i < size; i++) {

                            final CstObjOrder order = CstObjOrder.fromJson(data.optJSONObject(i));

                            if (order != null) {
                                mOrders.add(order);
                            }
                        }

                        if (changeListener != null) {
                            changeListener.onPayChanged(getDocumentTotal(), getPaidSum());
                        }

                        updateTotals();
                        ordersAdapter.notifyDataSetChanged();
                    }

                } else {
                    LibErrors.dispatchError(json != null ? json.optInt("error", 0) : 0, null);
                }
            }
        });
    }

    /**
     * Receives the document total and the sum of orders whose status is true after each change to
     * the order list or to a status.
     */
    public static interface OnPayChangeListener {
        void onPayChanged(double total, double payed);
    }
}
