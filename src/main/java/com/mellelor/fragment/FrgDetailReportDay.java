/*
 * Shows one day's sales report: its date, sales and return sums and costs, profit, counts, average
 * sale, and rent and margin as percentages. The report is read from "ARG.data" or saved state in
 * onCreate and bound in onCreateView once the text views are found. It can be replaced through
 * bindDay, which keeps a copy so that onSaveInstanceState saves the report on screen.
 */
package com.mellelor.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjReportDay;
import com.mellelor.utils.UtilsConverter;

import java.text.DateFormat;

public class FrgDetailReportDay extends Fragment {

    private Resources resources;
    /**
     * A LONG-style date format in the default locale, created in onCreate and used to format the
     * day's timestamp in the name view.
     */
    private DateFormat dateFormat;
    private TextView nameView;
    private TextView salesSumView;
    private TextView returnsSumView;
    private TextView salesCostView;
    private TextView returnsCostView;
    private TextView profitView;
    private TextView salesCountView;
    private TextView returnsCountView;
    private TextView averageView;
    private TextView rentView;
    private TextView marginView;

    private CstObjReportDay report;

    public static FrgDetailReportDay newInstance(Bundle arguments) {
        FrgDetailReportDay fragment = new FrgDetailReportDay();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Requires onCreateView to have run, since all views are used unchecked. Null clears the kept
     * report and puts an em dash in every view; otherwise every view is filled from data.
     */
    public void bindDay(CstObjReportDay data) {
        if (data == null) {
            report = null;
            nameView.setText(R.string.smb_em_dash);
            salesSumView.setText(R.string.smb_em_dash);
            returnsSumView.setText(R.string.smb_em_dash);
            salesCostView.setText(R.string.smb_em_dash);
            returnsCostView.setText(R.string.smb_em_dash);
            profitView.setText(R.string.smb_em_dash);
            salesCountView.setText(R.string.smb_em_dash);
            returnsCountView.setText(R.string.smb_em_dash);
            averageView.setText(R.string.smb_em_dash);
            rentView.setText(R.string.smb_em_dash);
            marginView.setText(R.string.smb_em_dash);
        } else {
            report = new CstObjReportDay(data);
            // The timestamp goes through DateFormat.format(Object), which accepts a Number and
            // reads it as milliseconds since the epoch.
            nameView.setText(dateFormat.format(data.getTimeMillis()));
            salesSumView.setText(UtilsConverter.formatCurrency(data.getSalesSum()));
            returnsSumView.setText(UtilsConverter.formatCurrency(data.getReturnSalesSum()));
            salesCostView.setText(UtilsConverter.formatCurrency(data.getSalesCost()));
            returnsCostView.setText(UtilsConverter.formatCurrency(data.getReturnSalesCost()));
            profitView.setText(UtilsConverter.formatCurrency(data.getProfit()));
            // Counts are shown with 0 decimals followed by the unit string; rent and margin below
            // are percentages with 0 decimals.
            salesCountView.setText(UtilsConverter.formatNumberWithUnit(data.getSalesCount(), 0, resources.getString(R.string.unit_unit)));
            returnsCountView.setText(UtilsConverter.formatNumberWithUnit(data.getReturnSalesCount(), 0, resources.getString(R.string.unit_unit)));
            averageView.setText(UtilsConverter.formatCurrency(data.getAverageSale()));
            rentView.setText(UtilsConverter.formatPercent(data.getRent(), 0));
            marginView.setText(UtilsConverter.formatPercent(data.getMargin(), 0));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            // There is no fallback report: when neither bundle holds one, onCreateView binds null
            // and the screen shows dashes.
            report = (CstObjReportDay) args.getSerializable("ARG.data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_detail_report_day, container, false);
        nameView = (TextView) view.findViewById(R.id.tv_name);
        salesSumView = (TextView) view.findViewById(R.id.tv_salesSum);
        returnsSumView = (TextView) view.findViewById(R.id.tv_returnsSum);
        salesCostView = (TextView) view.findViewById(R.id.tv_salesCost);
        returnsCostView = (TextView) view.findViewById(R.id.tv_returnsCost);
        profitView = (TextView) view.findViewById(R.id.tv_profit);
        salesCountView = (TextView) view.findViewById(R.id.tv_salesCount);
        returnsCountView = (TextView) view.findViewById(R.id.tv_returnsCount);
        averageView = (TextView) view.findViewById(R.id.tv_average);
        rentView = (TextView) view.findViewById(R.id.tv_rent);
        marginView = (TextView) view.findViewById(R.id.tv_margin);
        // Binds right after the views are found, so they are filled before the view is returned.
        bindDay(report);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null report is not written, so on restore nothing is found and dashes are shown again.
        if (report != null) {
            outState.putSerializable("ARG.data", report);
        }
    }
}
