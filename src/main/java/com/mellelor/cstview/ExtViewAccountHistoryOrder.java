/*
 * Account card that lists the latest money orders for one account. Setting an account stores a
 * copy of it and immediately calls loadOrders, which clears the list, shows the progress bar and
 * sends a search request. The response callback hides the progress bar and, on success, inflates
 * one row for each order it can parse. Each row is tagged with its order so one shared click
 * listener can pass that order to the registered OnOrderClickListener. The more button is shown
 * only when the data array is not empty.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.lib.LibErrors;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsTimeProvider;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtViewAccountHistoryOrder extends ExtViewAccount {

    /**
     * Receives the order stored as the tag of the tapped history row.
     */
    public interface OnOrderClickListener {
        void onOrderClick(CstObjOrder order);
    }

    protected LinearLayout historyList;
    protected ProgressBar progressBar;
    private OnOrderClickListener orderClickListener;

    public ExtViewAccountHistoryOrder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One instance serves all rows; it reads the order back from the row tag and ignores taps when
     * no listener is registered.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (orderClickListener != null) {
                orderClickListener.onOrderClick((CstObjOrder)v.getTag());
            }
        }
    };

    /**
     * Needs historyList, progressBar and account to be set. It is called from setAccount, so each
     * new account restarts the load from an empty list.
     */
    private void loadOrders() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        setVisibility(View.VISIBLE);
        historyList.removeAllViews();
        progressBar.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.GONE);
        // Created once per load and reused for every row; calendar is set to each order's time in
        // turn.
        final DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());
        JSONObject jsonSearch = new JSONObject();
        try {
            // The search spans from 0 to the end of the current day. Dividing by 1000 gives the
            // same seconds unit in which order dates are read below.
            jsonSearch.put("start", 0);
            jsonSearch.put("end", UtilsConverter.endOfDay(UtilsTimeProvider.now())/1000);
            // Only a specific account narrows the search to its id; an ALL account sends no store
            // filter.
            if (account.getAccountType().getType() != Enums.Accounts.ALL) {
                JSONArray jsonAccounts = new JSONArray();
                jsonAccounts.put(account.getId());
                jsonSearch.put("store", jsonAccounts);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UtilsHttpHelper.searchMoneyDefault(jsonSearch, 0, 5, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (moreButton != null) {
                    moreButton.setVisibility(View.GONE);
                }
                UtilsLog.log(Log.ERROR, error);
                // On error the spinner and the more button are hidden, the message goes to
                // LibErrors, and the list stays empty.
                LibErrors.dispatchErrorMessage(error, null);
            }

            @Override
            public void onSuccess(JSONObject json) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // A response counts as successful only when its status is true; otherwise the
                // error code, or 0 for a null response, goes to LibErrors.
                if ((json != null) && json.optBoolean("status", false)) {
                    JSONArray jsonOrders = json.optJSONArray("data");
                    if (jsonOrders != null) {
                        int ordersData = jsonOrders.length();
                        // An empty data array leaves the list empty and the more button hidden.
                        if (ordersData > 0) {
                            if (moreButton != null) {
                                moreButton.setVisibility(View.VISIBLE);
                            }
                            for (int ordI = 0; ordI < ordersData; ordI++) {
                                JSONObject jsonOrder = jsonOrders.optJSONObject(ordI);
                                // Entries that are not objects, or that CstObjOrder.fromJson
                                // returns null for, are skipped without a row.
                                if (jsonOrder != null) {
                                    CstObjOrder order = CstObjOrder.fromJson(jsonOrder);
                                    if (order != null) {
                                        View historyItem = inflater.inflate(R.layout.cst_list_item_history, historyList, false);
                                        ImageView ivType = historyItem.findViewById(R.id.iv_type);
                                        TextView tvName = historyItem.findViewById(R.id.tv_name);
                                        TextView tvDate = historyItem.findViewById(R.id.tv_date);
                                        TextView tvValue = historyItem.findViewById(R.id.tv_value);
                                        // Debit orders get the cash-in icon and credit orders the
                                        // cash-out icon; NONE clears the image with resource id 0.
                                        switch (order.getOrderType().getDirection()) {
                                            case DEBIT:
                                                ivType.setImageResource(R.drawable.choose_icon_cash_in);
                                                break;
                                            case CREDIT:
                                                ivType.setImageResource(R.drawable.choose_icon_cash_out);
                                                break;
                                            case NONE:
                                                ivType.setImageResource(0);
                                                break;
                                        }
                                        // The trailing space separates the title from the label
                                        // appended for orders whose status is false.
                                        String orderName = order.getTitle() + " ";
                                        if (order.isStatus()) {
                                            tvName.setText(orderName);
                                        } else {
                                            // The span covers only the appended label. For the
                                            // title "Rent", orderName is "Rent " with length 5, so
                                            // the inactive colour starts at index 5 and ends at
                                            // the new string length.
                                            int orderNameLength = orderName.length();
                                            orderName += App.getAppResources().getString(R.string.lbl_later);
                                            Spannable spannable = new SpannableString(orderName);
                                            int spannableLength = orderName.length();
                                            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive)), orderNameLength, spannableLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            tvName.setText(spannable);
                                        }
                                        // Order dates are in seconds and are multiplied by 1000
                                        // for Calendar, using a long multiply so large values do
                                        // not overflow int.
                                        calendar.setTimeInMillis(order.getDate() * 1000L);
                                        tvDate.setText(df.format(calendar.getTime()));
                                        tvValue.setText(UtilsConverter.formatCurrencyDigits(order.getSum().doubleValue(), 2));
                                        historyItem.setTag(order);
                                        historyItem.setOnClickListener(itemClickListener);
                                        historyList.addView(historyItem);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    LibErrors.dispatchError(json != null ? json.optInt("error", 0) : 0, null);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        historyList = findViewById(R.id.ll_history);
        // Fails at inflation if the layout lacks the list or the progress bar, because loadOrders
        // uses both without checks.
        if (historyList == null) {
            throw new IllegalArgumentException("The LinearLayout for ll_history is NULL");
        }
        progressBar = findViewById(R.id.pb_history);
        if (progressBar == null) {
            throw new IllegalArgumentException("The Progress Bar for pb_history is NULL");
        }
        // An account set before inflation finished is applied again here, which copies it once
        // more and loads its orders.
        if (account != null) {
            setAccount(account);
        }
    }

    @Override
    public void setAccount(CstObjAccount account) {
        super.setAccount(account);
        loadOrders();
    }

    public void setOnClickMoreListener(View.OnClickListener onClickListener) {
        if (moreButton != null) {
            moreButton.setOnClickListener(onClickListener);
        }
    }

    public void setOnOrderClickListener(OnOrderClickListener orderClickListener) {
        this.orderClickListener = orderClickListener;
    }
}
