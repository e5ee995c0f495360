/*
 * Shows stock figures for one store as label and value rows in a view built on ExtViewStore.
 * setStore wraps the store in a new CstObjStore and calls loadStatistics, which clears the
 * container, shows the progress bar and requests the default stock data. On success, the entry
 * keyed by the store id is copied into the store's balance fields. Those fields are rendered as
 * rows pairing labels from arr_store_statistic with formatted values. onFinishInflate must find
 * both views first.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class ExtViewStoreStatistic extends ExtViewStore {

    /**
     * Поле контейнер панели статистики
     */
    protected LinearLayout statisticContainer;
    /**
     * Поле спиннер прогресса
     */
    protected ProgressBar progressBar;

    public ExtViewStoreStatistic(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Empties the container on each call, so repeated loads do not stack rows. The more button is
     * hidden here and nothing in this view shows it again.
     */
    private void loadStatistics() {

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        setVisibility(View.VISIBLE);
        statisticContainer.removeAllViews();
        progressBar.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.GONE);

        final DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        final Calendar cal = Calendar.getInstance(Locale.getDefault());

        UtilsHttpHelper.getStockDefault(new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                if (null != progressBar)
                    progressBar.setVisibility(View.GONE);
                if (null != moreButton)
                    moreButton.setVisibility(View.GONE);
                UtilsLog.log(Log.ERROR, error);
                LibErrors.dispatchErrorMessage(error, null);
            }

            @Override
            public void onSuccess(JSONObject json) {
                if (null != progressBar)
                    progressBar.setVisibility(View.GONE);
                if ((null != json) && (json.optBoolean("status", false))) {
                    JSONObject jsData = json.optJSONObject("data");
                    if (null != jsData) {
                        // The reply's data maps store ids to their figures. A store with no entry
                        // is shown with every value at zero.
                        JSONObject jsStore = jsData.optJSONObject(store.getId());
                        if (null == jsStore) {
                            store.setOpeningBalance(0.0);
                            store.setClosingBalance(0.0);
                            store.setMinBalance(0.0);
                            store.setMaxBalance(0.0);
                        }
                        else {
                            // The four figures are kept in the store's balance fields: count in
                            // opening, cost in closing, price in min and store_prices in max.
                            store.setOpeningBalance(jsStore.optDouble("count", 0.0)); // количество
                            store.setClosingBalance(jsStore.optDouble("cost", 0.0)); // себест.
                            store.setMinBalance(jsStore.optDouble("price", 0.0));
                            store.setMaxBalance(jsStore.optDouble("store_prices", 0.0));
                        }

                        // Labels pair with values by index, so the array must list count, price,
                        // store prices and cost in that order. It must hold at most four entries,
                        // because the loop indexes the four-element list by label position.
                        final String[] args = App.getAppResources().getStringArray(R.array.arr_store_statistic);

                        final ArrayList<CharSequence> values = new ArrayList<>();
                        // Count is formatted with three fraction digits and an empty unit; the
                        // money values use two.
                        values.add(UtilsConverter.formatNumberWithUnit(store.getOpeningBalance().doubleValue(), 3, ""));
                        values.add(UtilsConverter.formatCurrencyDigits(store.getMinBalance().doubleValue(), 2));
                        values.add(UtilsConverter.formatCurrencyDigits(store.getMaxBalance().doubleValue(), 2));
                        values.add(UtilsConverter.formatCurrencyDigits(store.getClosingBalance().doubleValue(), 2));

                        for (int i = 0; i < args.length; i++) {
                            View v = inflater.inflate(R.layout.lay_twin_tv_oneline_65_35, statisticContainer, false);
                            TextView tv = v.findViewById(R.id.tv_name);
                            TextView tvVal = v.findViewById(R.id.tv_value);
                            tv.setText(args[i]);
                            tvVal.setText(values.get(i));
                            statisticContainer.addView(v);
                        }
                    }

                } else {
                    // A null reply, or one without an error field, gives code 0.
                    int error = (json == null) ? 0 : json.optInt("error", 0);
                    LibErrors.dispatchError(error, null);
                }
            }
        });
    }

    /**
     * Throws if either view is missing from the layout. A store set before inflation is loaded
     * again now that the views exist.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        statisticContainer = findViewById(R.id.ll_history);
        if (null == statisticContainer)
            throw new IllegalArgumentException("The LinearLayout for ll_history is NULL");

        progressBar = findViewById(R.id.pb_history);
        if (null == progressBar)
            throw new IllegalArgumentException("The Progress Bar for pb_history is NULL");

        if (store != null) setStore(store);
    }

    /**
     * Every call starts a new request and replaces the field with a new CstObjStore built from the
     * argument.
     */
    @Override
    public void setStore(CstObjStore store) {
        this.store = new CstObjStore(store);
        loadStatistics();
    }
}
