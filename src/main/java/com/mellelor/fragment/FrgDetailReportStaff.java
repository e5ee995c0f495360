/*
 * Shows one employee's report line: name, staff type with a fired marker, sale and return counts
 * and sums, discounts, clients, averages and percent-based sales. The line comes from saved state
 * or the arguments under ARG.data and is read in onCreate. onCreateView only inflates the layout,
 * and onViewCreated looks up the views and binds. bindStaff checks whether the views exist, so it
 * can be called before the view is created; it then only stores the data, and onViewCreated draws
 * it.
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

import com.mellelor.cstobj.CstObjReportStaff;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.utils.UtilsConverter;

public class FrgDetailReportStaff extends Fragment {
    private Resources resources;
    private CstObjReportStaff staff;
    private TextView nameView;
    private TextView typeView;
    private TextView salesView;
    private TextView returnsSalesView;
    private TextView sumSalesView;
    private TextView sumReturnsSalesView;
    private TextView sumDiscountsView;
    private TextView clientsView;
    private TextView averageView;
    private TextView averageSalesPcsView;
    private TextView percentSalesView;
    private TextView sumPercentSalesView;

    public static FrgDetailReportStaff newInstance(Bundle args) {
        FrgDetailReportStaff f = new FrgDetailReportStaff();
        f.setArguments(args);
        return f;
    }

    /**
     * Stores a new object built from data, or null, first, and then updates the text only once
     * onViewCreated has assigned the views. Checking nameView alone is enough because all twelve
     * views are assigned together.
     */
    public void bindStaff(CstObjReportStaff data) {
        if (data == null) this.staff = null;
        else this.staff = new CstObjReportStaff(data);
        if (nameView != null) {
            if (data == null) {
                nameView.setText(R.string.smb_em_dash);
                typeView.setText(R.string.smb_em_dash);
                salesView.setText(R.string.smb_em_dash);
                returnsSalesView.setText(R.string.smb_em_dash);
                sumSalesView.setText(R.string.smb_em_dash);
                sumReturnsSalesView.setText(R.string.smb_em_dash);
                sumDiscountsView.setText(R.string.smb_em_dash);
                clientsView.setText(R.string.smb_em_dash);
                averageView.setText(R.string.smb_em_dash);
                averageSalesPcsView.setText(R.string.smb_em_dash);
                percentSalesView.setText(R.string.smb_em_dash);
                sumPercentSalesView.setText(R.string.smb_em_dash);
            } else {
                String units = resources.getString(R.string.unit_unit);
                nameView.setText(data.getName());
                CstObjStaff s = data.getStaff();
                // The fired suffix is added only when the staff object is present and marked
                // fired; a missing staff object is treated as not fired.
                if (s != null && s.isFired()) {
                    typeView.setText(UtilsConverter.formatStaffType(data.getType()) + " (" + resources.getString(R.string.lbl_staff_fired) + ")");
                } else {
                    typeView.setText(UtilsConverter.formatStaffType(data.getType()));
                }
                salesView.setText(UtilsConverter.formatQuantity(data.getSales(), 0, units));
                returnsSalesView.setText(UtilsConverter.formatQuantity(data.getReturnsSales(), 0, units));
                sumSalesView.setText(UtilsConverter.formatMoney(data.getSumSales()));
                sumReturnsSalesView.setText(UtilsConverter.formatMoney(data.getSumReturnsSales()));
                sumDiscountsView.setText(UtilsConverter.formatMoney(data.getSumDiscounts()));
                clientsView.setText(UtilsConverter.formatQuantity(data.getClients(), 0, units));
                averageView.setText(UtilsConverter.formatMoney(data.getAverage()));
                // Average items per sale uses 1 as the digits argument, while the other counts use
                // 0.
                averageSalesPcsView.setText(UtilsConverter.formatQuantity(data.getAverageSalesPcs(), 1, units));
                percentSalesView.setText(UtilsConverter.formatPercent(data.getPercentSales(), 0));
                sumPercentSalesView.setText(UtilsConverter.formatMoney(data.getSumPercentSales()));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        // Saved state is preferred so the line last given to bindStaff survives recreation.
        Bundle b = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (b != null) {
            this.staff = (CstObjReportStaff) b.getSerializable("ARG.data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_detail_report_staff, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written when staff is null, so on restore the field reads null and the view
        // shows dashes.
        if (this.staff != null) outState.putSerializable("ARG.data", staff);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameView = view.findViewById(R.id.tv_name);
        typeView = view.findViewById(R.id.tv_type);
        salesView = view.findViewById(R.id.tv_sales);
        returnsSalesView = view.findViewById(R.id.tv_returnsSales);
        sumSalesView = view.findViewById(R.id.tv_sumSales);
        sumReturnsSalesView = view.findViewById(R.id.tv_sumReturnsSales);
        sumDiscountsView = view.findViewById(R.id.tv_sumDiscounts);
        clientsView = view.findViewById(R.id.tv_clients);
        averageView = view.findViewById(R.id.tv_average);
        averageSalesPcsView = view.findViewById(R.id.tv_averageSalesPcs);
        percentSalesView = view.findViewById(R.id.tv_percentSales);
        sumPercentSalesView = view.findViewById(R.id.tv_sumPercentSales);
        // Draws the data read in onCreate, or data stored by an earlier bindStaff call made before
        // the view existed.
        bindStaff(this.staff);
    }
}
