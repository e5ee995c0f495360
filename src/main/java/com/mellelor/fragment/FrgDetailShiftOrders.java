/*
 * Lists the cash orders of one shift as a paged list from the searchMoney endpoint, using the same
 * paging, restore and scroll-to-load flow as the shift documents list. onCreate restores the
 * shift, rows and offset from saved state or arguments and loads the first page only when no rows
 * are restored. loadOrders sends time bounds, the shift id and a sort value, and its callback
 * dedupes by id and moves the shared offset. The scroll listener starts the next page when the
 * last row shows, unless the spinner is visible. Tapping a row opens ActFrame with the order
 * itself attached to the intent.
 */
package com.mellelor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActFrame;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjShift;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsTimeProvider;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrgDetailShiftOrders extends FrgParent {
    /**
     * Source of the "_shift" id; nothing loads unless it is present with a non-empty id.
     */
    private CstObjShift shift;
    /**
     * Raw list of CstObjOrder read by the adapter and filled by the callback; it is saved under
     * "ARG.list".
     */
    private ArrayList items;
    private View loadingView;
    /**
     * Next page start: set to the requested value by loadOrders, then moved by the reply's
     * "objects" count.
     */
    private int offset;
    private LinearLayoutManager layoutManager;
    private ItemsAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Records the requested offset first, so the callback clears the list only for a first-page
     * request at 0.
     */
    private void loadOrders(int offset) {
        if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
        this.offset = offset;
        JSONObject data = new JSONObject();
        try {
            data.put("start", 3L);
            // The end bound comes from UtilsTimeProvider.getDayEnd(), and it is sent together with
            // the start value, the shift id and sort 1.
            data.put("end", UtilsTimeProvider.getDayEnd());
            data.put("_shift", shift.getId());
            data.put("sort", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The literal tag must match the one used in onStop, or cancelling will not reach these
        // requests.
        UtilsHttpHelper.searchMoney("FrgDetailShiftOrders", data, this.offset, 30, new UtilsHttpHelper.ResponseJSON() {
            @Override public void onSuccess(JSONObject jsonObject) {
                if (loadingView != null) loadingView.setVisibility(View.GONE);
                if (jsonObject != null && jsonObject.optBoolean("status", false)) {
                    if (FrgDetailShiftOrders.this.offset == 0) items.clear();
                    jsonObject.optInt("total", 0);
                    // The offset advances by this reported count even when parsing or dedup leaves
                    // fewer rows added.
                    int objects = jsonObject.optInt("objects", 0);
                    ArrayList<CstObjOrder> result = new ArrayList<>();
                    JSONArray data = jsonObject.optJSONArray("data");
                    if (data != null) {
                        for (int i = 0, size = data.length(); i < size; i++) {
                            CstObjOrder obj = CstObjOrder.fromJson(data.optJSONObject(i));
                            if (obj != null) result.add(obj);
                        }
                    }
                    // add only orders whose id is not already in the list
                    boolean foo;
                    // Appends only orders whose id is absent from items and skips null rows. For
                    // example, held ids X and Y plus a page of Y and Z add only Z.
                    for (CstObjOrder forResult : result) {
                        foo = false;
                        for (Object anItem : items) {
                            CstObjOrder forItems = (CstObjOrder) anItem;
                            if (forItems == null) continue;
                            if (TextUtils.equals(forResult.getId(), forItems.getId())) {
                                foo = true;
                                break;
                            }
                        }
                        if (!foo) items.add(forResult);
                    }
                    FrgDetailShiftOrders.this.offset += objects;
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    // A failed status or a null reply is passed to dispatchError, with code 0 when
                    // the reply has no "error" field.
                    int errorCode = jsonObject != null ? jsonObject.optInt("error", 0) : 0;
                    LibErrors.dispatchError(errorCode, null);
                }
            }
            @Override public void onError(String errorMessage) {
                UtilsLog.logError("FrgDetailShiftOrders", errorMessage);
                LibErrors.dispatchErrorMessage(errorMessage, null);
                if (loadingView != null) loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A null shift yields an empty bundle, so the fragment never loads.
     */
    public static FrgDetailShiftOrders newInstanceForShift(CstObjShift object) {
        Bundle arguments = new Bundle();
        if (object != null) arguments.putSerializable("ARG.data", object);
        return newInstanceFromBundle(arguments);
    }

    public static FrgDetailShiftOrders newInstanceFromBundle(Bundle arguments) {
        if (arguments == null) arguments = new Bundle();
        FrgDetailShiftOrders result = new FrgDetailShiftOrders();
        result.setArguments(arguments);
        return result;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is preferred over arguments. On first creation only "ARG.data" exists, so
        // the list starts null and the offset at 0.
        if (savedInstanceState == null) savedInstanceState = getArguments();
        if (savedInstanceState != null) {
            shift = (CstObjShift) savedInstanceState.getSerializable("ARG.data");
            items = (ArrayList) savedInstanceState.getSerializable("ARG.list");
            offset = savedInstanceState.getInt("ARG.offset", 0);
        }
        if (shift != null && !TextUtils.isEmpty(shift.getId())) {
            // Rows restored from saved state skip the first request and keep their offset.
            if (items == null || items.isEmpty()) {
                items = new ArrayList();
                loadOrders(0);
            }
        }
        // Built before the view exists so that every view from onViewCreated reuses the same
        // adapter and list.
        adapter = new ItemsAdapter(getContext());
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is shared with the documents list, so it must keep the ids pb_loading and
        // rl_list.
        return inflater.inflate(R.layout.frg_detail_shift_docs, container, false);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        if (shift != null) outState.putSerializable("ARG.data", shift);
        // The keys mirror those read in onCreate.
        if (items != null) outState.putSerializable("ARG.list", items);
        outState.putInt("ARG.offset", offset);
        super.onSaveInstanceState(outState);
    }

    @Override public void onStop() {
        super.onStop();
        UtilsHttpHelper.cancelRequests("FrgDetailShiftOrders");
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.pb_loading);

        recyclerView = view.findViewById(R.id.rl_list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) { super.onScrollStateChanged(recyclerView, newState); }
            @Override public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A visible spinner marks a load in progress; returning here keeps the same page
                // from being requested twice.
                if (loadingView == null || loadingView.getVisibility() == View.VISIBLE) return;
                if (adapter.isAtListEnd()) {
                    loadingView.setVisibility(View.VISIBLE);
                    // Resumes from the offset left by the last good reply.
                    loadOrders(offset);
                }
            }
        });
    }

    private class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ItemsViewHolder> {
        private LayoutInflater inflater;
        public ItemsAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override public int getItemCount() { return items != null ? items.size() : 0; }
        /**
         * True for a null or empty list, or when the last visible position equals the last index,
         * as with position 9 in a list of 10.
         */
        public boolean isAtListEnd() {
            return items == null || items.isEmpty() || layoutManager.findLastVisibleItemPosition() == items.size() - 1;
        }

        @NonNull @Override public ItemsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemsViewHolder(inflater.inflate(R.layout.cst_list_item_history, parent, false));
        }

        @Override public void onBindViewHolder(@NonNull ItemsViewHolder holder, int position) { holder.bind((CstObjOrder) items.get(position)); }

        public class ItemsViewHolder extends RecyclerView.ViewHolder {
            private View rootView;
            private ImageView typeIcon;
            private TextView nameView;
            private TextView dateView;
            private TextView valueView;
            /**
             * One calendar and formatter per holder, reused across binds.
             */
            private Calendar calendar = Calendar.getInstance();
            private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

            public ItemsViewHolder(View view) {
                super(view);
                rootView = view;
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        int position = getAdapterPosition();
                        // Ignores taps while the position is unknown or no longer inside the list.
                        if (position == RecyclerView.NO_POSITION || position < 0 || position >= items.size()) return;
                        Intent intent = new Intent(getActivity(), ActFrame.class);
                        intent.putExtra("com.mellelor.activity.ActFrame.KEY_FRAME",
                                "com.mellelor.activity.ActFrame.FRAME_ORDER");
                        // The selected order goes straight into the intent as a serializable extra
                        // under "ARG.data".
                        intent.putExtra("ARG.data", (Serializable) items.get(position));
                        startActivity(intent);
                    }
                });
                typeIcon = view.findViewById(R.id.iv_type);
                nameView = view.findViewById(R.id.tv_name);
                dateView = view.findViewById(R.id.tv_date);
                valueView = view.findViewById(R.id.tv_value);
            }
            private void resetViews() {
                // Clears what a recycled holder showed before, so a null order leaves only em
                // dashes.
                typeIcon.setImageResource(0);
                nameView.setText(R.string.smb_em_dash);
                dateView.setText(R.string.smb_em_dash);
                valueView.setText(R.string.smb_em_dash);
            }
            public void bind(CstObjOrder object) {
                resetViews();
                if (object == null) return;
                // DEBIT and CREDIT get the cash-in and cash-out icons; every other type gets no
                // icon.
                switch (object.getOrderType().getType()) {
                    case DEBIT:
                        typeIcon.setImageResource(R.drawable.choose_icon_cash_in);
                        break;
                    case CREDIT:
                        typeIcon.setImageResource(R.drawable.choose_icon_cash_out);
                        break;
                    default:
                        typeIcon.setImageResource(0);
                }
                String temp = object.getTitle() + " ";
                if (object.isStatus()) {
                    nameView.setText(temp);
                } else {
                    // The appended lbl_later text alone is coloured: for the title "Out 12" the
                    // span starts at 7, just past the added space, and runs to the end.
                    int start = temp.length();
                    String later = temp + App.getInstance().getString(R.string.lbl_later);
                    Spannable spannable = new SpannableString(later);
                    int stop = later.length();
                    int color = ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive);
                    spannable.setSpan(new ForegroundColorSpan(color), start, stop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(spannable);
                }
                // Seconds become milliseconds through long multiplication.
                calendar.setTimeInMillis(object.getDate() * 1000L);
                dateView.setText(dateFormat.format(calendar.getTime()));
                // The sum is formatted as currency with two decimal digits.
                valueView.setText(UtilsConverter.formatCurrencyDigits(object.getSum().doubleValue(), 2));
            }
        }
    }
}
