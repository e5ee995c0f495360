/*
 * Shows a report chart in a dialog. The caller passes a data map, a title, a value unit and a
 * report type in the arguments bundle. onCreate reads them from saved state or from those
 * arguments, and onCreateView hands them to a CSChartView and prints the chart's maximum and
 * minimum values below it. onSaveInstanceState writes the same four keys, so the values survive
 * recreation. The only handled button is the negative one, which closes the dialog and reports its
 * id through sendResult.
 */
package com.mellelor.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstview.CSChartView;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeReport;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsLog;

import java.util.HashMap;

public class ChartDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Raw map handed straight to CSChartView.setData; its key and value types are whatever the
     * caller stored under ARG.data.
     */
    private HashMap data;
    private String title;
    private String unit;
    private TypeReport type;

    public static ChartDialog newInstance(Bundle args) {
        ChartDialog dialog = new ChartDialog();
        dialog.setArguments(args);
        return dialog;
    }     //newInstance


    @Override
    public void onClick(View v) {

        // Stays 0 for a null view, so the switch matches no case and nothing happens.
        int id = 0;

        if (v != null) {
            id = v.getId();
        }

        switch (id) {
            case R.id.dlg_btn_neg:
                // Dismiss first, then report the button id with an empty bundle so the listener
                // learns the dialog closed.
                dismiss();
                sendResult(id, new Bundle());
                break;
        }//switch

    }    //onClick


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the original arguments, so a recreated dialog uses the
        // values written by onSaveInstanceState under the same keys.
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getArguments();
        }

        if (args != null) {
            // A missing key gives null data; onSaveInstanceState then leaves it out, so it stays
            // null after recreation.
            data = (HashMap) args.getSerializable("ARG.data");
            title = args.getString("ARG.title", "");
            unit = args.getString("ARG.unit", "");
            type = (TypeReport) args.getSerializable("ARG.type");
        }
        else {
            // With no bundle at all, fall back to an empty map, empty strings and a NONE report so
            // onCreateView still has values to show.
            UtilsLog.logError("ChartDialog", "args == null");
            data = new HashMap();
            title = "";
            unit = "";
            type = new TypeReport(Enums.Reports.NONE);
        }

    }    //onCreate


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dlg_chart, container, false);

        Resources resources = App.getAppResources();

        view.findViewById(R.id.dlg_btn_neg).setOnClickListener(this);

        TextView tvTitle = (TextView) view.findViewById(R.id.dlg_tv_title);
        tvTitle.setText(title);
        CSChartView mChartSales = (CSChartView) view.findViewById(R.id.chart);
        mChartSales.setData(data);
        mChartSales.setValueUnit(unit);

        // MONTH reports use date mask 6; every other report type, including NONE, uses 7.
        switch (type.getReport()) {
            case MONTH:
                mChartSales.setDateFormatMask(6);
                break;
            default:
                mChartSales.setDateFormatMask(7);
                break;
        }    //switch

        TextView tvMax = (TextView) view.findViewById(R.id.tv_max);
        TextView tvMin = (TextView) view.findViewById(R.id.tv_min);
        // Read from the chart after setData, so the max and min labels share the chart's decimal
        // count and the same unit.
        int decimal = mChartSales.getValueDecimal();
        // Text is the localized max label, a colon and space, then the chart maximum formatted
        // with that decimal count and unit.
        tvMax.setText(String.format("%s: %s", resources.getString(R.string.lbl_max),
                UtilsConverter.formatNumberWithUnit(mChartSales.getMaxValue(), decimal, unit)));
        tvMin.setText(String.format("%s: %s", resources.getString(R.string.lbl_min),
                UtilsConverter.formatNumberWithUnit(mChartSales.getMinValue(), decimal, unit)));

        return view;

    }    //onCreateView


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // A null map is skipped rather than saved, so restoring yields null data instead of an
        // empty map.
        if (data != null) {
            outState.putSerializable("ARG.data", data);
        }
        outState.putString("ARG.title", title);
        outState.putString("ARG.unit", unit);
        outState.putSerializable("ARG.type", type);

        super.onSaveInstanceState(outState);

    }    //onSaveInstanceState

}
