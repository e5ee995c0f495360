/*
 * Shows one line of a detail report as labelled text fields, and hides the cost, profit, rent and
 * margin rows for service and set products. The line and the report settings come from the saved
 * state or the fragment arguments, under the keys ARG.data and ARG.settings, and onCreate reads
 * them. onCreateView inflates the layout, sets the count label and the barcode/SKU row for the
 * report kind, and then calls bindDetail. bindDetail can be called again later to replace the
 * shown line, but only after onCreateView has assigned the view fields.
 */
package com.mellelor.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjReportDetail;
import com.mellelor.cstobj.CstObjReportSettingsDetail;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsConverter;

public class FrgDetailReportDetail extends Fragment {
    private Resources resources;
    private CstObjReportDetail detail;
    private CstObjReportSettingsDetail settings;
    private TextView nameView;
    private TextView barcodeView;
    private TextView skuView;
    private TextView countView;
    private TextView salesView;
    private TextView revenueView;
    private TextView averageView;
    private TextView costView;
    private TextView profitView;
    private TextView rentView;
    private TextView marginView;
    /**
     * These hold whole rows rather than just values, so bindDetail can hide each label together
     * with its value.
     */
    private View costLayout;
    private View profitLayout;
    private View rentLayout;
    private View marginLayout;

    /**
     * The arguments should carry ARG.settings, because onCreateView and bindDetail switch on its
     * report list, and a switch on a null enum throws.
     */
    public static FrgDetailReportDetail newInstance(Bundle args) {
        FrgDetailReportDetail f = new FrgDetailReportDetail();
        f.setArguments(args);
        return f;
    }

    /**
     * Fills every field from detailReport, or puts an em dash in every field when it is null, and
     * keeps the line for onSaveInstanceState. It writes to the view fields without checking them,
     * so it must not run before onCreateView.
     */
    public void bindDetail(CstObjReportDetail detailReport) {
        // Rows are made visible first because an earlier call may have hidden them for a service
        // or set, and a later product line would otherwise keep them hidden.
        costLayout.setVisibility(View.VISIBLE);
        profitLayout.setVisibility(View.VISIBLE);
        rentLayout.setVisibility(View.VISIBLE);
        marginLayout.setVisibility(View.VISIBLE);
        if (detailReport == null) {
            this.detail = null;
            nameView.setText(R.string.smb_em_dash);
            barcodeView.setText(R.string.smb_em_dash);
            skuView.setText(R.string.smb_em_dash);
            countView.setText(R.string.smb_em_dash);
            salesView.setText(R.string.smb_em_dash);
            revenueView.setText(R.string.smb_em_dash);
            averageView.setText(R.string.smb_em_dash);
            costView.setText(R.string.smb_em_dash);
            profitView.setText(R.string.smb_em_dash);
            rentView.setText(R.string.smb_em_dash);
            marginView.setText(R.string.smb_em_dash);
        } else {
            // It keeps a new object built from the argument rather than the caller's reference,
            // and that object is what gets saved for recreation.
            this.detail = new CstObjReportDetail(detailReport);
            switch (settings.getReportList()) {
                case Set:
                case InventoryService:
                    nameView.setText(UtilsConverter.toDisplayString(detailReport.getName()));
                    barcodeView.setText(String.format("%s: %s", resources.getString(R.string.lbl_bc), UtilsConverter.toDisplayString(detailReport.getBarcode())));
                    skuView.setText(String.format("%s: %s", resources.getString(R.string.lbl_art), UtilsConverter.toDisplayString(detailReport.getSku())));
                    break;
                // Category lines set only the name and leave barcode and SKU untouched, because
                // onCreateView hides their row for this kind.
                case Category:
                    // Category id used for products without a category
                    if (TextUtils.equals("c6f7fe9489884f1e059404b77bd12fc9", detailReport.getCategory())) {
                        nameView.setText(R.string.lbl_uncategorised);
                    } else {
                        nameView.setText(UtilsConverter.toDisplayString(detailReport.getCategory()));
                    }
                    break;
            }
            countView.setText(UtilsConverter.formatQuantity(detailReport.getCount(), 3, resources.getString(R.string.unit_unit)));
            salesView.setText(UtilsConverter.formatQuantity(detailReport.getSales(), 0, resources.getString(R.string.unit_unit)));
            revenueView.setText(UtilsConverter.formatMoney(detailReport.getRevenue()));
            averageView.setText(UtilsConverter.formatMoney(detailReport.getAverage()));
            costView.setText(UtilsConverter.formatMoney(detailReport.getCost()));
            profitView.setText(UtilsConverter.formatMoney(detailReport.getProfit()));
            rentView.setText(UtilsConverter.formatPercent(detailReport.getRent(), 0));
            marginView.setText(UtilsConverter.formatPercent(detailReport.getMargin(), 0));

            // Services and sets hide the four cost-based rows. A SERVICE line, for example, still
            // shows name, count, sales, revenue and average.
            if (detailReport.getProductType() == Enums.Products.SERVICE || detailReport.getProductType() == Enums.Products.SET) {
                costLayout.setVisibility(View.GONE);
                profitLayout.setVisibility(View.GONE);
                rentLayout.setVisibility(View.GONE);
                marginLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        // Saved state wins over the arguments, so after recreation the line last passed to
        // bindDetail comes back rather than the one first given.
        Bundle b = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (b != null) {
            this.detail = (CstObjReportDetail) b.getSerializable("ARG.data");
            this.settings = (CstObjReportSettingsDetail) b.getSerializable("ARG.settings");
        } else {
            // With no bundle at all, both objects are fresh defaults, so onCreateView still has a
            // settings object to switch on.
            this.detail = new CstObjReportDetail();
            this.settings = new CstObjReportSettingsDetail();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.frg_detail_report_detail, container, false);
        nameView = rootView.findViewById(R.id.tv_name);
        barcodeView = rootView.findViewById(R.id.tv_bc);
        skuView = rootView.findViewById(R.id.tv_sku);
        countView = rootView.findViewById(R.id.tv_count);
        salesView = rootView.findViewById(R.id.tv_sales);
        revenueView = rootView.findViewById(R.id.tv_revenue);
        averageView = rootView.findViewById(R.id.tv_average);
        costView = rootView.findViewById(R.id.tv_cost);
        profitView = rootView.findViewById(R.id.tv_profit);
        rentView = rootView.findViewById(R.id.tv_rent);
        marginView = rootView.findViewById(R.id.tv_margin);
        costLayout = rootView.findViewById(R.id.ll_cost);
        profitLayout = rootView.findViewById(R.id.ll_profit);
        rentLayout = rootView.findViewById(R.id.ll_rent);
        marginLayout = rootView.findViewById(R.id.ll_margin);

        // The report kind picks the wording of the count label and whether the barcode/SKU row
        // shows. A kind with no case here keeps the layout defaults.
        switch (this.settings.getReportList()) {
            // Отчет по товару ЦНО
            case InventoryService:
                ((TextView) rootView.findViewById(R.id.lbl_count)).setText(R.string.report_index_sales_pcs);
                rootView.findViewById(R.id.ll_bcsku).setVisibility(View.VISIBLE);
                break;
            // Отчет по категории ЦНО
            case Category:
                ((TextView) rootView.findViewById(R.id.lbl_count)).setText(R.string.report_index_sales_pcs);
                rootView.findViewById(R.id.ll_bcsku).setVisibility(View.GONE);
                break;
            // Отчет по набору ЦНО
            case Set:
                ((TextView) rootView.findViewById(R.id.lbl_count)).setText(R.string.report_index_sales_sets_pcs);
                rootView.findViewById(R.id.ll_bcsku).setVisibility(View.VISIBLE);
                break;
        }
        // Binding waits until here because the views did not exist when onCreate read the data.
        bindDetail(this.detail);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null values are not written, so a recreated fragment reads null for that key and, for
        // the data, bindDetail shows dashes.
        if (detail != null) outState.putSerializable("ARG.data", detail);
        if (settings != null) outState.putSerializable("ARG.settings", settings);
    }
}
