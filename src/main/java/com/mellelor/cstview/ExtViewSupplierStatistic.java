/*
 * Shows a fixed table of purchase, return, credit, debit and debt figures for one supplier.
 * setSupplier stores the supplier and calls loadStatistic. loadStatistic clears the rows, shows
 * the progress bar and asks UtilsHttpHelper.getStatistic for the "Supplier" statistic of that id.
 * On success, the callback reads counts and sums from the data object, derives the debt, and adds
 * one title/value row per heading in arr_supplier_statistic.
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
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ExtViewSupplierStatistic extends ExtViewSupplier {

    protected LinearLayout contentLayout;
    protected ProgressBar progressBar;

    @SuppressWarnings("unused")
    public ExtViewSupplierStatistic(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /* Load statistic data for current Supplier */
    private void loadStatistic() {

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        this.setVisibility(View.VISIBLE);
        // Rows from a previous load are removed before requesting again.
        this.contentLayout.removeAllViews();

        this.progressBar.setVisibility(View.VISIBLE);
        // This view only ever hides moreButton, here and on error; it never shows it.
        this.moreButton.setVisibility(View.GONE);

        UtilsHttpHelper.getStatistic ("Supplier",this.supplier.getId(), new UtilsHttpHelper.ResponseJSON() {

            @Override
            public void onSuccess(JSONObject _response) {

                if (progressBar != null) progressBar.setVisibility(View.GONE);

                if (_response != null && _response.optBoolean("status", false)) {


                    JSONObject data = _response.optJSONObject("data");
                    if (data != null) {

                        // Every figure starts at zero, so a missing purchases, return_purchases,
                        // credit or debit object leaves its values at 0.
                        int purchasesCount = 0;
                        double purchasesSum = 0;
                        double returnPurchasesSum = 0;
                        int returnPurchasesCount = 0;
                        double creditSum = 0;
                        double debitSum = 0;
                        double debt = 0;

                        JSONObject purchases = data.optJSONObject("purchases");
                        if (purchases != null) {
                            purchasesCount = purchases.optInt("count", 0);
                            purchasesSum = purchases.optDouble("sum", 0);
                        }

                        JSONObject returnPurchases = data.optJSONObject("return_purchases");
                        if (returnPurchases != null) {
                            returnPurchasesCount = returnPurchases.optInt("count", 0);
                            returnPurchasesSum = returnPurchases.optDouble("sum", 0);
                        }

                        JSONObject credit = data.optJSONObject("credit");
                        if (credit != null) creditSum = credit.optDouble("sum", 0);

                        JSONObject debit = data.optJSONObject("debit");
                        if (debit != null) debitSum = debit.optDouble("sum", 0);

                        // Credit minus debit, minus purchases net of returns. Only a negative
                        // result becomes the shown debt, as its absolute value. For example,
                        // credit 100, debit 20, purchases 500 and returns 50 give 100 - 20 - 450 =
                        // -370, so debt is 370. A positive result leaves debt at 0.
                        double debtWithSign = creditSum - debitSum - (purchasesSum-returnPurchasesSum);
                        if (debtWithSign < 0) debt = Math.abs(debtWithSign);

                        // Headings and values are paired by index, so arr_supplier_statistic must
                        // hold at most seven entries, in this order: purchase count, return count,
                        // purchase sum, return sum, credit, debit, debt. Any extra heading makes
                        // get(i) throw.
                        String[] statisticHeads = App.getAppResources().getStringArray(R.array.arr_supplier_statistic);
                        List<String> statisticValues = new ArrayList<>();

                        // Counts are formatted with zero decimals and the unit_unit label.
                        statisticValues.add( UtilsConverter.formatWithUnit(purchasesCount, 0, App.getAppResources().getString(R.string.unit_unit)) );
                        statisticValues.add( UtilsConverter.formatWithUnit(returnPurchasesCount, 0, App.getAppResources().getString(R.string.unit_unit)) );
                        statisticValues.add( UtilsConverter.formatMoney(purchasesSum) );
                        statisticValues.add( UtilsConverter.formatMoney(returnPurchasesSum) );
                        statisticValues.add( UtilsConverter.formatMoney(creditSum) );
                        statisticValues.add( UtilsConverter.formatMoney(debitSum) );
                        statisticValues.add( UtilsConverter.formatMoney(debt) );

                        for (int i=0; i<statisticHeads.length; i++) {
                            // Inflated against contentLayout for its layout params but not
                            // attached; addView at the end of the loop adds it.
                            View rootElement = inflater.inflate(R.layout.lay_twin_tv_oneline_sides, ExtViewSupplierStatistic.this.contentLayout, false);

                            TextView statisticTitleView = rootElement.findViewById(R.id.tv_name);
                            TextView statisticValueView = rootElement.findViewById(R.id.tv_value);

                            statisticTitleView.setText(statisticHeads[i]);
                            statisticValueView.setText( statisticValues.get(i) );

                            ExtViewSupplierStatistic.this.contentLayout.addView(rootElement);
                        }

                    }

                } else {
                    // Reports the response's error code, or 0 when the response is null.
                    LibErrors.showErrorCode( _response != null?_response.optInt("error", 0):0, null );
                }
            }

            @Override
            public void onError(String message) {

                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (moreButton!=null) moreButton.setVisibility(View.GONE);

                UtilsLog.log(Log.ERROR, message);
                LibErrors.showErrorMessage(message, null);
            }
        });

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Uses the same ids as the history view. The layout must provide ll_history and
        // pb_history, or inflation throws.
        this.contentLayout = findViewById(R.id.ll_history);
        if (this.contentLayout==null) throw new IllegalArgumentException("The LinearLayout for ll_history is NULL");
        this.progressBar = findViewById(R.id.pb_history);
        if (this.progressBar==null) throw new IllegalArgumentException("The Progress Bar for pb_history is NULL");

        // Loads now if a supplier is already present once the views are found.
        if (this.supplier != null) setSupplier(this.supplier);
    }

    @Override
    public void setSupplier(CstObjSupplier _supplier) {
        // Stores a new supplier object built from the argument and reloads the statistic.
        this.supplier = new CstObjSupplier(_supplier);

        loadStatistic();
    }

}
