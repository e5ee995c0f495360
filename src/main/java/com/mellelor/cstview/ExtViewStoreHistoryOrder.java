/*
 * Shows the latest cash orders of one store as a list of tappable rows, with a progress bar while
 * loading and a more button once results arrive. Setting a store, directly or after inflation,
 * calls loadOrders, which clears the list, builds a filter holding that store's id in an array and
 * an end time of today, and sends one search request. The success callback inflates a history row
 * per parsed order and tags it with that order for the shared click listener. A generation counter
 * makes callbacks of superseded loads do nothing.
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
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.lib.LibErrors;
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

/**
 * The store extended view that loads and lists the latest orders
 * of {@link #store}, with a click listener for each order.
 */

public class ExtViewStoreHistoryOrder extends ExtViewStore
{
    //region OnOrderClickListener
    public interface OnOrderClickListener
    {
        void onOrderClick(CstObjOrder order);
    }
    //endregion

    //region screen components
    protected ProgressBar progressBar;
    /**
     * Rows are added here in the order of the response's "data" array.
     */
    protected LinearLayout historyLayout;
    //endregion
    //region listeners
    private OnOrderClickListener orderClickListener;
    //endregion
    private int loadGeneration;

    //region click listeners
    private View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        // Shared by all rows; it casts the tag set in onSuccess back to CstObjOrder before calling
        // onOrderClick.
        @Override
        public void onClick(View v)
        {
            if (orderClickListener != null) {
                orderClickListener.onOrderClick((CstObjOrder) v.getTag());
            }
        }
    };
    //endregion

    public ExtViewStoreHistoryOrder(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    //region private methods
    private void loadOrders()
    {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Example: if setStore is called again before the first reply, the first callback sees
        // generation 1 against loadGeneration 2 and returns.
        final int generation = ++loadGeneration;
        setVisibility(VISIBLE);
        historyLayout.removeAllViews();

        progressBar.setVisibility(VISIBLE);
        // historyLayout, progressBar and moreButton are used here without null checks, so
        // onFinishInflate must have bound them before this runs.
        moreButton.setVisibility(GONE);

        final DateFormat format = DateFormat.getDateInstance(
                DateFormat.MEDIUM, Locale.getDefault());
        // The Calendar and DateFormat are shared by every row of this load; each row sets the
        // calendar's time before formatting.
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());

        JSONObject filter = new JSONObject();
        JSONArray stores = new JSONArray();
        // The store filter is an array of ids, here holding only the current store's id.
        stores.put(store.getId());
        try {
            filter.put("start", 0);
        } catch (JSONException ignored) {}
        try {
            // The end bound is in seconds (end of today divided by 1000), matching
            // order.getDate(), which is multiplied by 1000 for display.
            filter.put("end", UtilsConverter.endOfDay(
                    UtilsTimeProvider.now()) / 1000L
            );
        } catch (JSONException ignored) {}
        try {
            filter.put("store", stores);
        } catch (JSONException ignored) {}

        UtilsHttpHelper.searchMoneyDefault(filter, 0, 5, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                // Transport errors from a superseded request are ignored so they don't hide the
                // newer load's progress bar.
                if (generation != loadGeneration) {
                    return;
                }
                if (progressBar != null) {
                    progressBar.setVisibility(GONE);
                }
                if (moreButton != null) {
                    moreButton.setVisibility(GONE);
                }
                UtilsLog.log(Log.ERROR, error);
                LibErrors.dispatchErrorMessage(error, null);
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (generation != loadGeneration) {
                    return;
                }
                if (progressBar != null) {
                    progressBar.setVisibility(GONE);
                }
                // A null response, or a "status" that is false or absent, dispatches an error code
                // instead of building rows.
                if (response != null && response.optBoolean("status", false)) {
                    JSONArray data = response.optJSONArray("data");
                    if (data != null) {
                        int length = data.length();
                        if (length > 0) {
                            // Shown as soon as "data" is non-empty, even if no element turns into
                            // a row.
                            if (moreButton != null) {
                                moreButton.setVisibility(VISIBLE);
                            }
                            for (int i = 0; i < length; i++) {
                                JSONObject json = data.optJSONObject(i);
                                // Non-object elements are skipped here, before
                                // CstObjOrder.fromJson is called.
                                if (json == null) {
                                    continue;
                                }

                                CstObjOrder order = CstObjOrder.fromJson(json);
                                if (order != null) {
                                    View v = inflater.inflate(
                                            R.layout.cst_list_item_history, historyLayout, false
                                    );
                                    ImageView iconView = v.findViewById(R.id.iv_type);
                                    TextView nameView = v.findViewById(R.id.tv_name);
                                    TextView dateView = v.findViewById(R.id.tv_date);
                                    TextView valueView = v.findViewById(R.id.tv_value);

                                    // NONE clears the icon with resource 0; a kind outside these
                                    // three cases keeps the layout's own image.
                                    switch (order.getOrderType().getKind()) {
                                        case DEBIT:
                                            iconView.setImageResource(R.drawable.choose_icon_cash_in);
                                            break;
                                        case CREDIT:
                                            iconView.setImageResource(R.drawable.choose_icon_cash_out);
                                            break;
                                        case NONE:
                                            iconView.setImageResource(0);
                                            break;
                                    }

                                    String name = order.getTitle() + " ";
                                    if (order.isStatus()) {
                                        nameView.setText(name);
                                    } else {
                                        // The appended label alone is coloured: for a title "Cash
                                        // 3", name is "Cash 3 " (length 7), so the span runs from
                                        // index 7 to the end of the longer string.
                                        int start = name.length();
                                        String scrollName = name + App.getAppResources().getString(R.string.lbl_later);
                                        Spannable word = new SpannableString(scrollName);
                                        int end = scrollName.length();
                                        word.setSpan(new ForegroundColorSpan(ContextCompat.getColor(
                                                App.getAppContext(), R.color.clIndicatorUnactive
                                        )), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        nameView.setText(word);
                                    }
                                    // Multiplying by 1000L turns the seconds timestamp into
                                    // milliseconds in long arithmetic.
                                    calendar.setTimeInMillis(order.getDate() * 1000L);
                                    dateView.setText(format.format(calendar.getTime()));
                                    valueView.setText(
                                            UtilsConverter.formatCurrencyDigits(
                                                    order.getSum().doubleValue(), 2
                                            )
                                    );
                                    // This tag is what itemClickListener hands to onOrderClick.
                                    v.setTag(order);
                                    v.setOnClickListener(itemClickListener);
                                    historyLayout.addView(v);
                                }
                            }
                        }
                    }
                } else {
                    // A null response dispatches error code 0; otherwise the "error" field,
                    // defaulting to 0.
                    LibErrors.dispatchError(response != null ?
                            response.optInt("error", 0) : 0, null);
                }
            }
        });
    }
    //endregion

    //region ExtendedView lifecycle
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        historyLayout = findViewById(R.id.ll_history);
        // Fails fast when the layout lacks the list or progress bar that loadOrders uses.
        if (historyLayout == null) {
            throw new IllegalArgumentException("The LinearLayout for ll_history is NULL");
        }

        progressBar = findViewById(R.id.pb_history);
        if (progressBar == null) {
            throw new IllegalArgumentException("The Progress Bar for pb_history is NULL");
        }

        // A store assigned before inflation finished is reloaded now that the views are bound.
        if (store != null) {
            setStore(store);
        }
    }
    //endregion

    //region binding methods
    @Override
    public void setStore(CstObjStore store)
    {
        // Keeps a new CstObjStore built from the argument and starts a fresh load, which
        // supersedes any load in progress.
        this.store = new CstObjStore(store);
        loadOrders();
    }

    public void setOnClickMoreListener(View.OnClickListener listener)
    {
        // Only takes effect if moreButton is already bound; a call made earlier is not stored.
        if (moreButton != null) {
            moreButton.setOnClickListener(listener);
        }
    }

    public void setOnOrderClickListener(OnOrderClickListener listener)
    {
        // Null is allowed; row clicks then do nothing.
        orderClickListener = listener;
    }
    //endregion
}
