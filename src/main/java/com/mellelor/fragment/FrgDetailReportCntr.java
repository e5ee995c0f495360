/*
 * Shows the totals of one counterparty report, for clients or for suppliers, as a fixed set of
 * label and value rows. The kind, read from "ARG.list", decides which labels onCreateView writes
 * and which report fields bindReport uses for the values; for suppliers the average row is hidden
 * and left unset. The report comes from "ARG.data" or saved state and is bound once the views
 * exist. It can be replaced later through bindReport, which keeps a copy so that
 * onSaveInstanceState stores what is on screen.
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

import com.mellelor.cstobj.CstObjReportCntr;
import com.mellelor.cstobj.CstObjReportSettingsCntr;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsLog;

public class FrgDetailReportCntr extends Fragment {

    /**
     * Cached in onCreate; bindReport reads the unit label from it.
     */
    private Resources resources;
    private TextView nameView;
    private TextView countView;
    private TextView averageView;
    private TextView countReturnView;
    private TextView sumView;
    private TextView sumReturnView;
    private TextView sumIncomeView;
    private TextView sumOutcomeView;

    /**
     * A copy of the last report bound, or null when none is bound; this is what saved state
     * stores.
     */
    private CstObjReportCntr report;

    /**
     * Clients, Suppliers or None. It is never null after onCreate, which both switch statements
     * rely on.
     */
    private CstObjReportSettingsCntr.ReportList reportList;

    public static FrgDetailReportCntr newInstance(Bundle arguments) {
        FrgDetailReportCntr fragment = new FrgDetailReportCntr();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Must only be called after onCreateView has found the views, since every view is used
     * unchecked. Null puts an em dash in every value. Otherwise the name is shown and the rest
     * depends on reportList: Clients uses the sales fields, Suppliers uses the purchase fields and
     * skips the average, and any other kind logs an error and leaves every view but the name with
     * its previous text.
     */
    public void bindReport(CstObjReportCntr data) {
        if (data == null) {
            report = null;
            nameView.setText(R.string.smb_em_dash);
            countView.setText(R.string.smb_em_dash);
            averageView.setText(R.string.smb_em_dash);
            countReturnView.setText(R.string.smb_em_dash);
            sumView.setText(R.string.smb_em_dash);
            sumReturnView.setText(R.string.smb_em_dash);
            sumIncomeView.setText(R.string.smb_em_dash);
            sumOutcomeView.setText(R.string.smb_em_dash);
        } else {
            report = new CstObjReportCntr(data);
            String unit = resources.getString(R.string.unit_unit);
            nameView.setText(data.getName());
            switch (reportList) {
                case Clients:
                    // Counts are formatted with 0 decimals followed by the unit string; money
                    // values go through formatCurrency.
                    countView.setText(UtilsConverter.formatNumberWithUnit(data.getSalesCount(), 0, unit));
                    averageView.setText(UtilsConverter.formatCurrency(data.getAverage()));
                    countReturnView.setText(UtilsConverter.formatNumberWithUnit(data.getReturnSalesCount(), 0, unit));
                    sumView.setText(UtilsConverter.formatCurrency(data.getSalesSum()));
                    sumReturnView.setText(UtilsConverter.formatCurrency(data.getReturnSalesSum()));
                    sumIncomeView.setText(UtilsConverter.formatCurrency(data.getDebitSum()));
                    sumOutcomeView.setText(UtilsConverter.formatCurrency(data.getCreditSum()));
                    break;
                case Suppliers:
                    countView.setText(UtilsConverter.formatNumberWithUnit(data.getPurchasesCount(), 0, unit));
                    countReturnView.setText(UtilsConverter.formatNumberWithUnit(data.getReturnPurchasesCount(), 0, unit));
                    sumView.setText(UtilsConverter.formatCurrency(data.getPurchasesSum()));
                    sumReturnView.setText(UtilsConverter.formatCurrency(data.getReturnPurchasesSum()));
                    sumIncomeView.setText(UtilsConverter.formatCurrency(data.getDebitSum()));
                    sumOutcomeView.setText(UtilsConverter.formatCurrency(data.getCreditSum()));
                    break;
                default:
                    UtilsLog.logError("FrgDetailReportDay", "default: " + reportList);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        // Saved state wins over the arguments for both the report and the list kind, since both
        // are saved under the same keys.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            report = (CstObjReportCntr) args.getSerializable("ARG.data");
            reportList = (CstObjReportSettingsCntr.ReportList) args.getSerializable("ARG.list");
        }
        // None is the fallback so the switch statements never receive null, which would throw a
        // NullPointerException.
        if (reportList == null) {
            reportList = CstObjReportSettingsCntr.ReportList.None;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_detail_report_cntr, container, false);
        nameView = (TextView) view.findViewById(R.id.tv_name);
        countView = (TextView) view.findViewById(R.id.tv_count);
        averageView = (TextView) view.findViewById(R.id.tv_average);
        countReturnView = (TextView) view.findViewById(R.id.tv_countReturn);
        sumView = (TextView) view.findViewById(R.id.tv_sum);
        sumReturnView = (TextView) view.findViewById(R.id.tv_sumReturn);
        sumIncomeView = (TextView) view.findViewById(R.id.tv_sumIncome);
        sumOutcomeView = (TextView) view.findViewById(R.id.tv_sumOutcome);
        TextView labelCount = (TextView) view.findViewById(R.id.lbl_count);
        TextView labelAverage = (TextView) view.findViewById(R.id.lbl_average);
        TextView labelCountReturn = (TextView) view.findViewById(R.id.lbl_countReturn);
        TextView labelSum = (TextView) view.findViewById(R.id.lbl_sum);
        TextView labelSumReturn = (TextView) view.findViewById(R.id.lbl_sumReturn);
        TextView labelSumIncome = (TextView) view.findViewById(R.id.lbl_sumIncome);
        TextView labelSumOutcome = (TextView) view.findViewById(R.id.lbl_sumOutcome);
        switch (reportList) {
            case Clients:
                labelCount.setText(R.string.report_index_sales);
                labelAverage.setText(R.string.report_index_average);
                labelCountReturn.setText(R.string.report_index_return_sales);
                labelSum.setText(R.string.report_index_sum_sales);
                labelSumReturn.setText(R.string.report_index_sum_return_sales);
                labelSumIncome.setText(R.string.report_index_sum_debit);
                labelSumOutcome.setText(R.string.report_index_sum_credit);
                break;
            case Suppliers:
                // Suppliers have no average value, since bindReport never fills it, so the whole
                // row is hidden here.
                view.findViewById(R.id.ll_average).setVisibility(View.GONE);
                labelCount.setText(R.string.report_index_purchases);
                labelAverage.setText(R.string.report_index_average);
                labelCountReturn.setText(R.string.report_index_return_purchases);
                labelSum.setText(R.string.report_index_sum_purchases);
                labelSumReturn.setText(R.string.report_index_sum_return_purchases);
                labelSumIncome.setText(R.string.report_index_sum_debit);
                labelSumOutcome.setText(R.string.report_index_sum_credit);
                break;
            // For None the labels keep their layout text and only an error is logged.
            default:
                UtilsLog.logError("FrgDetailReportDay", "default: " + reportList);
                break;
        }
        // Fills the values as soon as the views exist, from the arguments or from saved state; a
        // null report shows dashes.
        bindReport(report);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are stored; a missing report restores as null and shows dashes.
        if (report != null) {
            outState.putSerializable("ARG.data", report);
        }
        if (reportList != null) {
            outState.putSerializable("ARG.list", reportList);
        }
    }
}
