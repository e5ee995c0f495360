/*
 * Shows the orders for one account, or for all accounts, that are dated from now to the end of the
 * 30th day ahead and match status false, inside a custom view. onFinishInflate binds the list
 * container and the progress bar. setAccount then copies the account and calls loadOrders, which
 * clears the list, shows the spinner and sends the filter through
 * UtilsHttpHelper.searchMoneyDefault. The callback hides the spinner and adds one row per parsed
 * order, tagging each row so a shared click listener can hand the order to the registered
 * OnOrderClickListener. The views must be bound before loadOrders runs, because it uses them
 * without null checks.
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

public class ExtViewAccountPlannedOrder extends ExtViewAccount {

    /**
     * Receives the CstObjOrder stored in the tag of the tapped row.
     */
    public interface OnOrderClickListener {
        void onOrderClick(final CstObjOrder order);
    }

    /**
     * Null until setOnOrderClickListener is called; taps are ignored while it is null.
     */
    private OnOrderClickListener orderClickListener;
    protected LinearLayout historyLayout;
    protected ProgressBar historyProgress;

    public ExtViewAccountPlannedOrder(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both views must exist in the inflated layout, so a missing id fails here at inflation
        // time instead of as a NullPointerException later in loadOrders.
        if ((historyLayout = findViewById(R.id.ll_history)) == null) {
            throw(new IllegalArgumentException("The LinearLayout for ll_history is NULL"));
        }
        if ((historyProgress = findViewById(R.id.pb_history)) == null) {
            throw(new IllegalArgumentException("The Progress Bar for pb_history is NULL"));
        }
        // Reloads an account that is already set, now that the views loadOrders needs are bound.
        if (account != null) {
            setAccount(account);
        }
    }

    /**
     * Stores a copy made by the CstObjAccount copy constructor and starts a fresh load, so each
     * call clears and refills the list.
     */
    @Override
    public void setAccount(CstObjAccount account) {
        this.account = new CstObjAccount(account);
        loadOrders();
    }

    private void loadOrders() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());

        // The view shows itself and drops old rows before the request is sent, so no stale list
        // shows while the spinner runs. The more button stays hidden until a non-empty result
        // arrives.
        setVisibility(View.VISIBLE);
        historyLayout.removeAllViews();
        historyProgress.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.GONE);

        final DateFormat titleDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        // The end of the window is now plus 30 days, pushed to 23:59:59 of that day. Example: at
        // 10:15 on the 1st of a 31-day month, the end is 23:59:59 on the 31st. The same Calendar
        // is reused in the callback to format each row's date.
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(UtilsTimeProvider.now());
        calendar.add(Calendar.DAY_OF_MONTH, 30);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);

        final JSONObject jsonOptions = new JSONObject();

        // Each put has its own try, so one failure does not stop the other keys from being added.
        // Both start and end are sent in seconds.
        try {jsonOptions.put("start", UtilsTimeProvider.getNowSeconds());} catch (Exception e) {e.printStackTrace();}
        try {jsonOptions.put("end", UtilsConverter.millisToSeconds(calendar.getTimeInMillis()));} catch (Exception e) {e.printStackTrace();}
        try {jsonOptions.put("status", false);} catch (Exception e) {e.printStackTrace();}
        try {jsonOptions.put("sort", 1);} catch (Exception e) {e.printStackTrace();}

        // For ALL no store key is sent, so the search is not narrowed to one account. Otherwise
        // the account id goes in as a one-element array.
        if (account.getAccountType().getType() != Enums.Accounts.ALL) { // Additional key for concrete account
            JSONArray jsonPaccs = new JSONArray();
            jsonPaccs.put(account.getId());
            try {jsonOptions.put("store", jsonPaccs);} catch (JSONException e) {e.printStackTrace();}
        }

        // The callback captures inflater, titleDateFormat and calendar, which is why they are
        // final locals.
        UtilsHttpHelper.searchMoneyDefault(jsonOptions, 0, 5,  new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onSuccess(JSONObject json) {
                if (historyProgress != null) { historyProgress.setVisibility(View.GONE); }
                // A missing body, or a status that is not true, is passed to LibErrors with the
                // server's error code, or with 0 when there is no body.
                if (json != null && json.optBoolean("status", false)) {
                    final JSONArray arr = json.optJSONArray("data");
                    if (arr != null) {
                        final int size = arr.length();
                        // An empty data array leaves the list empty and the more button hidden.
                        if (size > 0) {
                            if (moreButton != null) { moreButton.setVisibility(View.VISIBLE); }
                            for (int i = 0; i < size; i++) {
                                final JSONObject jsonOrder = arr.optJSONObject(i);
                                // Entries that are not objects, and entries that
                                // CstObjOrder.fromJson turns into null, are skipped and get no
                                // row.
                                if (jsonOrder != null) {
                                    final CstObjOrder order = CstObjOrder.fromJson(jsonOrder);
                                    if (order != null) {
                                        // The container is passed as parent only to supply layout
                                        // params. The row is not attached here, because addView
                                        // attaches it below.
                                        final View view = inflater.inflate(R.layout.cst_list_item_history, historyLayout, false);

                                        final ImageView iv = view.findViewById(R.id.iv_type);
                                        final TextView tvTitle = view.findViewById(R.id.tv_name);
                                        final TextView tvDate = view.findViewById(R.id.tv_date);
                                        final TextView tvPrice = view.findViewById(R.id.tv_value);

                                        // DEBIT gets the cash-in icon, CREDIT gets the cash-out
                                        // icon and NONE clears the image.
                                        switch (order.getOrderType().getValue()) {
                                            case DEBIT: iv.setImageResource(R.drawable.choose_icon_cash_in); break;
                                            case CREDIT: iv.setImageResource(R.drawable.choose_icon_cash_out); break;
                                            case NONE: iv.setImageResource(0); break;
                                        }

                                        // The trailing space separates the title from the later
                                        // label that may be appended.
                                        final String title = order.getTitle() + " ";

                                        if (order.isStatus()) {
                                            tvTitle.setText(title);
                                        } else {
                                            // The span starts just after the space and runs to the
                                            // end, so only the later label is tinted. Example: for
                                            // the title "Rent " spos is 5, and the span covers
                                            // index 5 to the end of the new string.
                                            int spos = title.length();
                                            final String newTitle = title + App.getAppResources().getString(R.string.lbl_later);
                                            final Spannable spannableString = new SpannableString(newTitle);
                                            int epos = newTitle.length();
                                            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive)), spos, epos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            tvTitle.setText(spannableString);
                                        }

                                        // The order date is in seconds. Multiplying by 1000L does
                                        // the math in long and gives milliseconds for the
                                        // Calendar.
                                        calendar.setTimeInMillis(order.getDate() * 1000L);
                                        tvDate.setText(titleDateFormat.format(calendar.getTime()));

                                        tvPrice.setText(UtilsConverter.formatCurrencyDigits(order.getSum().doubleValue(), 2));

                                        // The tag carries the order to itemClickListener, which
                                        // casts it back to CstObjOrder.
                                        view.setTag(order);
                                        view.setOnClickListener(itemClickListener);

                                        historyLayout.addView(view);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    LibErrors.dispatchError(json != null ? json.optInt("error", 0) : 0, null);
                }
            }
            // On a request failure the spinner and the more button are hidden, and the message is
            // logged and passed to LibErrors. The list stays as it was cleared at the start of the
            // load.
            @Override
            public void onError(String error) {
                if (historyProgress != null) { historyProgress.setVisibility(View.GONE); }
                if (moreButton != null) { moreButton.setVisibility(View.GONE); }
                UtilsLog.log(Log.ERROR, error);
                LibErrors.dispatchErrorMessage(error, null);
            }
        });
    }
    /**
     * One listener is shared by all rows; it reads the order from the tag of the clicked view.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() { @Override public void onClick(View v) { if (orderClickListener != null) { orderClickListener.onOrderClick((CstObjOrder)v.getTag()); } } };

    /**
     * The listener is dropped silently when the inherited moreButton is null.
     */
    public void setOnClickMoreListener(View.OnClickListener listener) { if (moreButton != null) { moreButton.setOnClickListener(listener); } }
    public void setOnOrderClickListener(OnOrderClickListener listener) { orderClickListener = listener; }
}
