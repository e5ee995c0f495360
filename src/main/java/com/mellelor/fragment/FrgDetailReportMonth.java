/*
 * Shows one month's report totals: sales and return sums and costs, profit, counts, average, rent
 * and margin, with the month name and year as the title. The month comes from saved state or the
 * arguments under ARG.data and is read in onCreate. bindMonth draws it once onCreateView has found
 * the text views, and it can be called again later to switch months. A null month at any point
 * puts an em dash in every field.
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

import com.mellelor.cstobj.CstObjReportMonth;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsTimeProvider;

import java.util.Calendar;

public class FrgDetailReportMonth extends Fragment {
    private Resources resources;
    /**
     * A single Calendar is reused by every bindMonth call. It is created in onCreate with the
     * device's default time zone and locale.
     */
    private Calendar calendar;
    private CstObjReportMonth month;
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

    public static FrgDetailReportMonth newInstance(Bundle args) {
        FrgDetailReportMonth f = new FrgDetailReportMonth();
        f.setArguments(args);
        return f;
    }

    /**
     * Must run after onCreateView, since it writes to the view fields without a check. It keeps a
     * new object built from monthReport so that onSaveInstanceState saves what is shown.
     */
    public void bindMonth(CstObjReportMonth monthReport) {
        if (monthReport == null) {
            this.month = null;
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
            this.month = new CstObjReportMonth(monthReport);
            // The date is read as epoch milliseconds in the device time zone, so an instant close
            // to a month boundary can show as either month depending on the device's zone.
            calendar.setTimeInMillis(monthReport.getDate());
            // Calendar.MONTH is zero-based, so a March date passes index 2 to getMonthName. The
            // year is printed as a plain number after the name.
            nameView.setText(String.format("%s %s", UtilsTimeProvider.getMonthName(calendar.get(Calendar.MONTH)), calendar.get(Calendar.YEAR)));
            salesSumView.setText(UtilsConverter.formatMoney(monthReport.getSalesSum()));
            returnsSumView.setText(UtilsConverter.formatMoney(monthReport.getReturnsSum()));
            salesCostView.setText(UtilsConverter.formatMoney(monthReport.getSalesCost()));
            returnsCostView.setText(UtilsConverter.formatMoney(monthReport.getReturnsCost()));
            profitView.setText(UtilsConverter.formatMoney(monthReport.getProfit()));
            salesCountView.setText(UtilsConverter.formatQuantity(monthReport.getSalesCount(), 0, resources.getString(R.string.unit_unit)));
            returnsCountView.setText(UtilsConverter.formatQuantity(monthReport.getReturnsCount(), 0, resources.getString(R.string.unit_unit)));
            averageView.setText(UtilsConverter.formatMoney(monthReport.getAverage()));
            rentView.setText(UtilsConverter.formatPercent(monthReport.getRent(), 0));
            marginView.setText(UtilsConverter.formatPercent(monthReport.getMargin(), 0));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        calendar = Calendar.getInstance();
        // Saved state is preferred so the last bound month survives recreation. With neither
        // bundle, month stays null and the view shows dashes.
        Bundle b = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (b != null) {
            this.month = (CstObjReportMonth) b.getSerializable("ARG.data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.frg_detail_report_day, container, false);
        nameView = rootView.findViewById(R.id.tv_name);
        salesSumView = rootView.findViewById(R.id.tv_salesSum);
        returnsSumView = rootView.findViewById(R.id.tv_returnsSum);
        salesCostView = rootView.findViewById(R.id.tv_salesCost);
        returnsCostView = rootView.findViewById(R.id.tv_returnsCost);
        profitView = rootView.findViewById(R.id.tv_profit);
        salesCountView = rootView.findViewById(R.id.tv_salesCount);
        returnsCountView = rootView.findViewById(R.id.tv_returnsCount);
        averageView = rootView.findViewById(R.id.tv_average);
        rentView = rootView.findViewById(R.id.tv_rent);
        marginView = rootView.findViewById(R.id.tv_margin);
        // Binding waits until here because onCreate ran before these views existed.
        bindMonth(this.month);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when month is null, so the restored value is null and the fields show
        // dashes.
        if (month != null) outState.putSerializable("ARG.data", month);
    }
}
