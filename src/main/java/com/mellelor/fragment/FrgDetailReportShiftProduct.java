/*
 * Shows one product line of a shift report, taken from either sales or returns, as name, count,
 * sum and, for sales, profit. onCreate reads the line and its settings under ARG.data and
 * ARG.settings from saved state or the arguments. onCreateView uses the settings' report list to
 * set the action bar title and the sum label, hides the barcode/SKU row, and then binds the line.
 * The settings set the layout once for each view creation, while bindProduct changes only the
 * values.
 */
package com.mellelor.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjReportSettingsShiftProduct;
import com.mellelor.cstobj.CstObjReportShiftProduct;
import com.mellelor.utils.UtilsConverter;

public class FrgDetailReportShiftProduct extends Fragment {
    private Resources resources;
    private CstObjReportShiftProduct product;
    /**
     * Its report list is compared and switched on in onCreateView, so it must be non-null there.
     */
    private CstObjReportSettingsShiftProduct settings;
    private TextView nameView;
    private TextView countView;
    private TextView revenueView;
    private TextView profitView;
    private View profitLayout;

    public static FrgDetailReportShiftProduct newInstance(Bundle args) {
        FrgDetailReportShiftProduct f = new FrgDetailReportShiftProduct();
        f.setArguments(args);
        return f;
    }

    /**
     * Needs the views assigned in onCreateView. A null line puts dashes in all four value fields,
     * including profit even when its row is hidden for returns.
     */
    public void bindProduct(CstObjReportShiftProduct productReport) {
        if (productReport == null) {
            this.product = null;
            nameView.setText(R.string.smb_em_dash);
            countView.setText(R.string.smb_em_dash);
            revenueView.setText(R.string.smb_em_dash);
            profitView.setText(R.string.smb_em_dash);
        } else {
            // It keeps a new object built from the argument, which is what onSaveInstanceState
            // writes.
            this.product = new CstObjReportShiftProduct(productReport);
            nameView.setText(UtilsConverter.toDisplayString(productReport.getName()));
            countView.setText(UtilsConverter.formatQuantity(productReport.getCount(), 3, resources.getString(R.string.unit_unit)));
            revenueView.setText(UtilsConverter.formatMoney(productReport.getRevenue()));
            profitView.setText(UtilsConverter.formatMoney(productReport.getProfit()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        Bundle b = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (b != null) {
            this.product = (CstObjReportShiftProduct) b.getSerializable("ARG.data");
            this.settings = (CstObjReportSettingsShiftProduct) b.getSerializable("ARG.settings");
        } else {
            // With no bundle at all, default objects let onCreateView run.
            this.product = new CstObjReportShiftProduct();
            this.settings = new CstObjReportSettingsShiftProduct();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.frg_detail_report_shift_product, container, false);
        // The host must be an AppCompatActivity for this cast to work. If the activity has no
        // support action bar, the title is simply skipped.
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Return gets the returns title, and every other report list gets the sales title.
        if (bar != null) bar.setTitle(
                settings.getReportList() == CstObjReportSettingsShiftProduct.ReportList.Return
                ? R.string.title_report_shift_returns
                : R.string.title_report_shift_sales
        );
        nameView = rootView.findViewById(R.id.tv_name);
        countView = rootView.findViewById(R.id.tv_count);
        revenueView = rootView.findViewById(R.id.tv_revenue);
        profitView = rootView.findViewById(R.id.tv_profit);
        profitLayout = rootView.findViewById(R.id.ll_profit);

        // Barcode and SKU are never shown for shift lines, whatever the report list.
        rootView.findViewById(R.id.ll_bcsku).setVisibility(View.GONE);
        switch (settings.getReportList()) {
            case Return:
                ((TextView) rootView.findViewById(R.id.lbl_revenue)).setText(R.string.report_index_sum_returns);
                // Returns hide profit. bindProduct still writes the value, but the row is not
                // visible.
                profitLayout.setVisibility(View.GONE);
                break;
            case Sale:
                ((TextView) rootView.findViewById(R.id.lbl_revenue)).setText(R.string.report_index_sum_sales);
                profitLayout.setVisibility(View.VISIBLE);
                break;
        }

        this.bindProduct(this.product);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved so recreation keeps the same report kind as well as the same line.
        if (this.product != null) outState.putSerializable("ARG.data", this.product);
        if (this.settings != null) outState.putSerializable("ARG.settings", this.settings);
    }
}
