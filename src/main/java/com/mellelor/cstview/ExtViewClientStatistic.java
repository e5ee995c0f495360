/*
 * Loads a client's sales statistics from the server and shows them as rows of label and value.
 * setClient stores the client and calls loadStatistics. That method clears the list, shows the
 * progress bar and requests statistics for the client's id through UtilsHttpHelper. The JSON
 * callback then derives the totals and inflates one row per title from the arr_client_statistic
 * array. A sequence counter shared between each request and its callbacks lets only the latest
 * request update the view. The child views are bound in onFinishInflate, so setClient must not run
 * before inflation finishes.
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
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class ExtViewClientStatistic extends ExtViewClient {

    protected LinearLayout historyLayout;
    protected ProgressBar historyProgress;
    /**
     * Bumped on each load and captured by that load's callbacks. A reply whose captured number
     * differs from this field belongs to a superseded request and is dropped, so a reply to an
     * older setClient cannot overwrite a newer one.
     */
    private int requestSeq;
//--------------------------------------------------------------------------------------------------

    public ExtViewClientStatistic(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
//-------------------------------------------------------------------------------------------

    private void loadStatistics() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final int seq = ++requestSeq;
        setVisibility(View.VISIBLE);
        historyLayout.removeAllViews();
        historyProgress.setVisibility(VISIBLE);
        // moreButton is inherited and stays hidden for this view. It is used here without a null
        // check, so it must be set by the time a load starts.
        moreButton.setVisibility(View.GONE);

        UtilsHttpHelper.getCntrStatisticClient("Client", client.getId(), new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onSuccess(JSONObject response) {
                if( seq != requestSeq ) return;
                if( historyProgress != null ) historyProgress.setVisibility(View.GONE);
                // A null reply, or a false or missing status, goes to LibErrors with the "error"
                // code, or 0 when that is absent. A successful reply without a "data" object
                // leaves the list empty and the view still visible.
                if (response != null && response.optBoolean("status", false)) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        // 1. Извлекаем значения продаж
                        int salesCount = 0;
                        double salesSum = 0;
                        JSONObject sales = data.optJSONObject("sales");
                        if (sales != null) {
                            salesCount = sales.optInt("count", 0);
                            salesSum = sales.optDouble("sum", 0);
                        }

                        // 2. Извлекаем значения возвратов
                        int returnCount = 0;
                        double returnSum = 0;
                        JSONObject return_sales = data.optJSONObject("return_sales");
                        if (return_sales != null) {
                            returnCount = return_sales.optInt("count", 0);
                            returnSum = return_sales.optDouble("sum", 0);
                        }

                        // 3. Извлекаем сумму по дебету
                        double zaimSum = 0;
                        JSONObject debit = data.optJSONObject("debit");
                        if (debit != null) {
                            zaimSum = debit.optDouble("sum", 0);
                        }

                        // 4. Извлекаем сумму по кредиту
                        double obligSum = 0;
                        JSONObject credit = data.optJSONObject("credit");
                        if (credit != null) {
                            obligSum = credit.optDouble("sum", 0);
                        }

                        // 5. Рассчитываем баланс (дебет - кредит - чистая продажа)
                        double totalSales = salesSum - returnSum;
                        // Worked example: a sales sum of 1000, returns of 200, a debit of 300 and
                        // a credit of 100 give net sales of 800 and a balance of 300 − 100 − 800 =
                        // −600.
                        double balance = zaimSum - obligSum - totalSales;

                        // 6. В поле аванса кладем модуль отрицательного баланса
                        double advance = (balance < 0) ? Math.abs(balance) : 0.0;
                        // With the example above, the advance is 600, and a positive balance gives
                        // an advance of 0. The average check divides the sales sum by the count,
                        // so 1000 over 4 sales is 250; zero sales give 0.0 instead of a division
                        // by zero.
                        double averageCheck = salesCount > 0 ? salesSum / (double) salesCount : 0.0;

                        //--------------------------------------------------------------------------------------
                        String titles[] = App.getRes().getStringArray(R.array.arr_client_statistic);
                        // Row i shows titles[i] next to values.get(i). The adds must therefore
                        // follow the order of the string array: the two counts, the sales and
                        // return sums, credit, debit, advance, then average check.
                        ArrayList<String> values = new ArrayList<>();

                        values.add(UtilsConverter.formatNumberWithUnit(salesCount, 0, App.getRes().getString(R.string.unit_unit)));
                        values.add(UtilsConverter.formatNumberWithUnit(returnCount, 0, App.getRes().getString(R.string.unit_unit)));

                        values.add(UtilsConverter.formatCurrency(salesSum));
                        values.add(UtilsConverter.formatCurrency(returnSum));
                        values.add(UtilsConverter.formatCurrency(obligSum));
                        values.add(UtilsConverter.formatCurrency(zaimSum));

                        values.add(UtilsConverter.formatCurrency(advance));
                        values.add(UtilsConverter.formatCurrency(averageCheck));
                        //--------------------------------------------------------------------------------------

                        for(int i = 0; i < titles.length; i++) {
                            View view = inflater.inflate(R.layout.lay_twin_tv_oneline_sides, historyLayout, false);
                            TextView tv_name = view.findViewById(R.id.tv_name);
                            TextView tv_value = view.findViewById(R.id.tv_value);

                            tv_name.setText(titles[i]);
                            tv_value.setText(values.get(i));

                            historyLayout.addView(view);
                        }
                    }
                } else
                    LibErrors.dispatchError(response != null ? response.optInt("error", 0) : 0, null);
            }

            @Override
            public void onError(String errText) {
                // A transport error hides the progress bar and the more button but leaves this
                // view visible. It then logs the text and hands it to LibErrors.
                if( seq != requestSeq ) return;
                if( historyProgress != null ) historyProgress.setVisibility(View.GONE);
                if( moreButton != null ) moreButton.setVisibility(View.GONE);
                UtilsLog.log(Log.ERROR, errText);
                LibErrors.dispatchErrorMessage(errText, null);
            }
        });
    }
//-------------------------------------------------------------------------------------------

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        historyLayout = findViewById(R.id.ll_history);
        // Both children are required; a layout without them fails here at inflation rather than
        // with a null pointer during a later load.
        if( historyLayout == null ) throw new IllegalArgumentException("The LinearLayout for ll_history is NULL");

        historyProgress = findViewById(R.id.pb_history);
        if( historyProgress == null ) throw new IllegalArgumentException("The Progress Bar for pb_history is NULL");

        // Reapplies a client that is already held, now that the list and progress bar are bound.
        if( client != null ) setClient(client);
    }
//-------------------------------------------------------------------------------------------

    @Override
    public void setClient(CstObjClient client) {
        // Keeps a new CstObjClient built from the argument and starts a fresh load. Each call
        // invalidates any request still in flight.
        this.client = new CstObjClient(client);
        loadStatistics();
    }
//--------------------------------------------------------------------------------------------------

}
