/*
 * Shows a week-by-week sales report: it asks the server for per-week figures over a chosen date
 * range, store and staff member, fills weeks with no data with empty entries, and lists them
 * newest first under a chart row with a total for the chosen index. Taps on the date and index
 * rows open bottom sheets, and their choices update `settings`. The fragment then calls
 * `loadReport`, whose callback ends in `setItems`, which refreshes the adapter, the totals and the
 * chart. `settings` and `mItems` are shared by the fragment and its adapter. `onCreate` must run
 * before `onViewCreated`, because it builds the adapter, the layout manager, the date formats and
 * the preset week and month boundaries.
 */
package com.mellelor.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.posservice.app.R;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.mellelor.App;
import com.mellelor.activity.ActDetailReport;
import com.mellelor.activity.ActHelp;
import com.mellelor.cstobj.CstObjFilterDDate;
import com.mellelor.cstobj.CstObjFilterDStaff;
import com.mellelor.cstobj.CstObjFilterDStore;
import com.mellelor.cstobj.CstObjFilterParent;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjReportSettingsWeek;
import com.mellelor.cstobj.CstObjReportWeek;
import com.mellelor.cstview.CSChartView;
import com.mellelor.lib.LibErrors;
import com.mellelor.lib.LibSort;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeReport;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsTimeProvider;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.livefront.bridge.Bridge;

import icepick.State;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report fragment that is its own click listener for the header rows and for every row of both
 * bottom sheets, so `onClick` dispatches on view id.
 */
@SuppressWarnings({"FieldCanBeLocal", "NullableProblems"})
public class FrgReportWeek extends FrgReportBase implements View.OnClickListener {

    // Used as the log tag and as the request tag, so `onStop` can cancel this fragment's pending
    // report requests.
    public static final String TAG = "FrgReportWeek";

    // Sent to the detail screen as "ARG.type" when a week row is tapped.
    public static final TypeReport TYPE = new TypeReport(Enums.Reports.WEEK);

    // Holds the date filter, store, staff and report index. Every load and every view update reads
    // it, and it is saved and restored under "ARG.settings".
    private CstObjReportSettingsWeek settings;
    // Weeks ordered newest first. The adapter reads this same field, so `setItems` refills the
    // list in place rather than replacing it. It is restored through Bridge.
    @State ArrayList<CstObjReportWeek> mItems;

    private TextView dateNameView;
    private TextView dateValueView;
    private TextView indexLabel;
    private TextView totalValueView;
    private TextView countView;
    private CSChartView chartView;
    // Raw list whose elements are cast to `CstObjFilterParent` wherever it is used. By default it
    // holds a store filter and a staff filter.
    private ArrayList filters;
    private ImageButton filterButton;

    // Day and month only. It is used for the preset ranges, which fall near the present.
    private SimpleDateFormat dateFormat;
    // Includes the year. It is used only for custom ranges, which may span years.
    private SimpleDateFormat fullDateFormat;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ReportAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;

    // Each sheet field is non-null only while that sheet is shown. It is cleared on dismiss or
    // cancel, so `onClick` can tell whether there is a sheet to close.
    private BottomSheetDialog dateSheet;
    private BottomSheetDialog indexSheet;

    // Preset boundaries, computed once in `onCreate`. `updateDateLabel` compares against them by
    // exact equality, so a range is named after a preset only when both ends match to the
    // millisecond.
    private long thisWeekStart;
    private long thisWeekEnd;
    private long lastWeekStart;
    private long lastWeekEnd;
    private long thisMonthStart;
    private long thisMonthEnd;
    private long lastMonthStart;
    private long lastMonthEnd;

    // `refreshLayout` is null until `onViewCreated`, and `applyFilters` can start a load before
    // then, hence the guard.
    private void setLoading(boolean loading) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(loading);
        }
    }

    /*
     *  View interaction
     */

    private void showDateSheet() {
        // Builds the date sheet each time it is opened. All six rows route to `onClick`, and the
        // four preset rows show their start–end span.
        FragmentActivity act = getActivity();
        if (act != null) {
            Resources resources = act.getResources();
            // The parent is null because the dialog supplies it in `setContentView`; the lint
            // suppression covers that.
            @SuppressLint("InflateParams")
            View contentView = act.getLayoutInflater().inflate(R.layout.bottom_sheet_date_report_week, null, false);
            contentView.findViewById(R.id.ll_dateThisWeek).setOnClickListener(this);
            contentView.findViewById(R.id.ll_dateLastWeek).setOnClickListener(this);
            contentView.findViewById(R.id.ll_dateThisMonth).setOnClickListener(this);
            contentView.findViewById(R.id.ll_dateLastMonth).setOnClickListener(this);
            contentView.findViewById(R.id.ll_dateRange).setOnClickListener(this);
            contentView.findViewById(R.id.ll_dateAllTime).setOnClickListener(this);
            TextView textView = contentView.findViewById(R.id.tv_dateThisWeek);
            textView.setText(resources.getString(R.string.fmt_key_value_smb_em_dash, dateFormat.format(thisWeekStart), dateFormat.format(thisWeekEnd)));
            textView = contentView.findViewById(R.id.tv_dateLastWeek);
            textView.setText(resources.getString(R.string.fmt_key_value_smb_em_dash, dateFormat.format(lastWeekStart), dateFormat.format(lastWeekEnd)));
            textView = contentView.findViewById(R.id.tv_dateThisMonth);
            textView.setText(resources.getString(R.string.fmt_key_value_smb_em_dash, dateFormat.format(thisMonthStart), dateFormat.format(thisMonthEnd)));
            textView = contentView.findViewById(R.id.tv_dateLastMonth);
            textView.setText(resources.getString(R.string.fmt_key_value_smb_em_dash, dateFormat.format(lastMonthStart), dateFormat.format(lastMonthEnd)));

            // `contentView.getParent()` exists only after `setContentView`, so the
            // `BottomSheetBehavior` calls below must stay after this step.
            dateSheet = new BottomSheetDialog(getContext());
            dateSheet.setContentView(contentView);
            //noinspection ConstantConditions
            BottomSheetBehavior.from((View) contentView.getParent()).setHideable(true);
            //noinspection ConstantConditions
            BottomSheetBehavior.from((View) contentView.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);
            // The show, dismiss and cancel handlers size the window on tablets and clear
            // `dateSheet` when the sheet goes away.
            dateSheet.setOnShowListener(this::onDateSheetShow);
            dateSheet.setOnDismissListener(this::onDateSheetDismiss);
            dateSheet.setOnCancelListener(this::onDateSheetCancel);
            //noinspection ConstantConditions
            dateSheet.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
            dateSheet.show();
        }
    }

    // Same construction as `showDateSheet`, for the nine index rows, each of which
    // `applyReportIndex` maps to a report index.
    private void showIndexSheet() {
        FragmentActivity act = getActivity();
        if (act != null) {
            @SuppressLint("InflateParams")
            View contentView = act.getLayoutInflater().inflate(R.layout.bottom_sheet_report_day_index, null, false);
            contentView.findViewById(R.id.ll_sales_sum).setOnClickListener(this);
            contentView.findViewById(R.id.ll_returns_sum).setOnClickListener(this);
            contentView.findViewById(R.id.ll_sales_cost).setOnClickListener(this);
            contentView.findViewById(R.id.ll_returns_cost).setOnClickListener(this);
            contentView.findViewById(R.id.ll_profit).setOnClickListener(this);
            contentView.findViewById(R.id.ll_sales_count).setOnClickListener(this);
            contentView.findViewById(R.id.ll_returns_count).setOnClickListener(this);
            contentView.findViewById(R.id.ll_rent).setOnClickListener(this);
            contentView.findViewById(R.id.ll_margin).setOnClickListener(this);

            indexSheet = new BottomSheetDialog(getContext());
            indexSheet.setContentView(contentView);
            //noinspection ConstantConditions
            BottomSheetBehavior.from((View) contentView.getParent()).setHideable(true);
            //noinspection ConstantConditions
            BottomSheetBehavior.from((View) contentView.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);
            indexSheet.setOnShowListener(this::onIndexSheetShow);
            indexSheet.setOnDismissListener(this::onIndexSheetDismiss);
            indexSheet.setOnCancelListener(this::onIndexSheetCancel);
            //noinspection ConstantConditions
            indexSheet.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
            indexSheet.show();
        }
    }

    // Seeds the range picker with the current filter's dates. `Calendar.MONTH` is zero-based, and
    // `onDateRangeSet` feeds the picked months straight back into `Calendar.set`, so both sides
    // agree.
    private void showDateRangePicker() {
        Calendar startCal = Calendar.getInstance(Locale.getDefault());
        Calendar endCal = Calendar.getInstance(Locale.getDefault());
        startCal.setTimeInMillis(settings.getDateFilter().getStartDate());
        endCal.setTimeInMillis(settings.getDateFilter().getEndDate());

        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                this::onDateRangeSet,
                startCal.get(Calendar.YEAR),
                startCal.get(Calendar.MONTH),
                startCal.get(Calendar.DATE),
                endCal.get(Calendar.YEAR),
                endCal.get(Calendar.MONTH),
                endCal.get(Calendar.DATE)
        );
        datePickerDialog.setAutoHighlight(true);
        // Needs an attached activity. It is reached only from `onClick`, while the sheet is on
        // screen.
        datePickerDialog.show(getActivity().getFragmentManager(), "");
    }

    /*
     *  Updating summary
     */

    private void updateChart() {
        // Builds the chart series as a `LinkedHashMap` from timestamp to value. Insertion order is
        // kept, and `mItems` is walked backwards, so the chart gets weeks oldest first: mItems
        // [w3, w2, w1] becomes keys w1, w2, w3. Equal timestamps would overwrite one another.
        // Money indices use the currency setting as unit, counts use the unit string with 0
        // decimals, and Rent and Margin are scaled to percent. An unknown index is logged and
        // yields an empty series.
        Resources resources = getResources();
        Map<Long, Double> data;
        // Two decimals by default; only the count cases lower it to 0.
        int valueDecimal = 2;
        String valueUnit = "";
        data = new LinkedHashMap<>(mItems.size());
        switch (settings.getReportIndex()) {
            // currency
            case SalesSum:
                valueUnit = App.getSetting("currency");
                for (int i = mItems.size() - 1; i >= 0; i--) {
                    CstObjReportWeek item = mItems.get(i);
                    data.put(item.getTimestamp(), item.getSalesSum());
                }
                break;
            case ReturnsSum:
                valueUnit = App.getSetting("currency");
                for (int i = mItems.size() - 1; i >= 0; i--) {
                    CstObjReportWeek item = mItems.get(i);
                    data.put(item.getTimestamp(), item.getReturnsSum());
                }
                break;
            case SalesCost:
                valueUnit = App.getSetting("currency");
                for (int i = mItems.size() - 1; i >= 0; i--) {
                    CstObjReportWeek item = mItems.get(i);
                    data.put(item.getTimestamp(), item.getSalesCost());
                }
                break;
            case ReturnsCost:
                valueUnit = App.getSetting("currency");
                for (int i = mItems.size() - 1; i >= 0; i--) {
                    CstObjReportWeek item = mItems.get(i);
                    data.put(item.getTimestamp(), item.getReturnsCost());
                }
                break;
            case Profit:
                valueUnit = App.getSetting("currency");
                for (int i = mItems.size() - 1; i >= 0; i--) {
                    CstObjReportWeek item = mItems.get(i);
                    data.put(item.getTimestamp(), item.getProfit());
                }
                break;
            // units
            case SalesCount:
                valueUnit = resources.getString(R.string.unit_unit);
                for (int i = mItems.size() - 1; i >= 0; i--) {
                    CstObjReportWeek item = mItems.get(i);
                    data.put(item.getTimestamp(), (double) item.getSalesCount());
                }
                valueDecimal = 0;
                break;
            case ReturnsCount:
                valueUnit = resources.getString(R.string.unit_unit);
                for (int i = mItems.size() - 1; i >= 0; i--) {
                    CstObjReportWeek item = mItems.get(i);
                    data.put(item.getTimestamp(), (double) item.getReturnsCount());
                }
                valueDecimal = 0;
                break;
            // percentage
            case Rent:
                valueUnit = resources.getString(R.string.smb_percent_sign);
                for (int i = mItems.size() - 1; i >= 0; i--) {
                    CstObjReportWeek item = mItems.get(i);
                    // Rent and Margin are stored as ratios, so 0.25 becomes 25 here for the
                    // percent unit.
                    data.put(item.getTimestamp(), item.getRent() * 100);
                }
                break;
            case Margin:
                valueUnit = resources.getString(R.string.smb_percent_sign);
                for (int i = mItems.size() - 1; i >= 0; i--) {
                    CstObjReportWeek item = mItems.get(i);
                    data.put(item.getTimestamp(), item.getMargin() * 100);
                }
                break;
            default:
                UtilsLog.error(TAG, "default: " + settings.getReportIndex());
                break;
        }
        // `chartView` is set by `ChartViewHolder`, which also calls this method once it exists.
        // Until then the computed series is dropped.
        if (chartView != null) {
            chartView.setData(data);
            chartView.setValueUnit(valueUnit);
            chartView.setValueDecimal(valueDecimal);
        }
    }

    private void updateDateLabel() {
        // Picks the label for the current range. A disabled filter gets the "disable" text with an
        // empty value. A range equal to a preset gets that preset's name, and anything else is
        // shown as a custom range with years.
        Resources resources = App.getRes();
        CstObjFilterDDate range = settings.getDateFilter();
        long startDate = range.getStartDate();
        long endDate = range.getEndDate();

        // The label views are null until `onViewCreated`.
        if (dateNameView == null
                || dateValueView == null) {
            return;
        }

        if (!range.isEnabled()) {
            dateNameView.setText(R.string.filter_date_range_disable);
            dateValueView.setText("");
        } else if (startDate == thisWeekStart && endDate == thisWeekEnd) {
            dateNameView.setText(resources.getString(R.string.filter_date_range_thisweek) + ": ");
            dateValueView.setText(resources.getString(R.string.fmt_key_value_smb_em_dash, dateFormat.format(startDate), dateFormat.format(endDate)));
        } else if (startDate == lastWeekStart && endDate == lastWeekEnd) {
            dateNameView.setText(resources.getString(R.string.filter_date_range_lastweek) + ": ");
            dateValueView.setText(resources.getString(R.string.fmt_key_value_smb_em_dash, dateFormat.format(startDate), dateFormat.format(endDate)));
        } else if (startDate == thisMonthStart && endDate == thisMonthEnd) {
            dateNameView.setText(resources.getString(R.string.filter_date_range_thismonth) + ": ");
            dateValueView.setText(resources.getString(R.string.fmt_key_value_smb_em_dash, dateFormat.format(startDate), dateFormat.format(endDate)));
        } else if (startDate == lastMonthStart && endDate == lastMonthEnd) {
            dateNameView.setText(resources.getString(R.string.filter_date_range_lastmonth) + ": ");
            dateValueView.setText(resources.getString(R.string.fmt_key_value_smb_em_dash, dateFormat.format(startDate), dateFormat.format(endDate)));
        } else {
            dateNameView.setText(resources.getString(R.string.filter_date_range_range) + ": ");
            dateValueView.setText(resources.getString(R.string.fmt_key_value_smb_em_dash, fullDateFormat.format(startDate), fullDateFormat.format(endDate)));
        }
    }

    private void updateIndexLabel() {
        // This switch has no default, so an index outside the nine cases leaves the previous label
        // text.
        switch (settings.getReportIndex()) {
            case SalesSum:
                indexLabel.setText(R.string.report_index_sales_sum);
                break;
            case ReturnsSum:
                indexLabel.setText(R.string.report_index_returns_sum);
                break;
            case SalesCost:
                indexLabel.setText(R.string.report_index_sales_cost);
                break;
            case ReturnsCost:
                indexLabel.setText(R.string.report_index_returns_cost);
                break;
            case Profit:
                indexLabel.setText(R.string.report_index_profit);
                break;
            case SalesCount:
                indexLabel.setText(R.string.report_index_sales_count);
                break;
            case ReturnsCount:
                indexLabel.setText(R.string.report_index_return_sales_count);
                break;
            case Rent:
                indexLabel.setText(R.string.report_index_rent);
                break;
            case Margin:
                indexLabel.setText(R.string.report_index_margin);
                break;
        }
    }

    // Clears and refills the shared list instead of assigning a new one, because the adapter reads
    // `mItems` directly. A null or empty input leaves it empty. The list must be updated before
    // `notifyDataSetChanged` and before the totals and chart are recomputed from it.
    private void setItems(ArrayList<CstObjReportWeek> list) {
        mItems.clear();
        if (list != null && !list.isEmpty()) {
            mItems.addAll(list);
        }
        adapter.notifyDataSetChanged();
        updateTotals();
        updateChart();
    }

    private void updateTotals() {
        // Dereferences `countView`, `totalValueView` and `recyclerView` without checks, so it is
        // only called once `onViewCreated` has run. The count includes the empty filler weeks
        // added by `loadReport`.
        Resources resources = App.getRes();

        countView.setText(getString(R.string.fmt_list_item_count, String.valueOf(mItems.size())));

        switch (settings.getReportIndex()) {
            // Money and count indices are plain sums over all weeks. Counts are shown with 0
            // decimals and the unit string.
            case SalesSum: {
                double totalValue = 0D;
                for (CstObjReportWeek item : mItems) {
                    totalValue += item.getSalesSum();
                }
                totalValueView.setText(UtilsConverter.formatMoney(totalValue));
                break;
            }
            case ReturnsSum: {
                double totalValue = 0D;
                for (CstObjReportWeek item : mItems) {
                    totalValue += item.getReturnsSum();
                }
                totalValueView.setText(UtilsConverter.formatMoney(totalValue));
                break;
            }
            case SalesCost: {
                double totalValue = 0D;
                for (CstObjReportWeek item : mItems) {
                    totalValue += item.getSalesCost();
                }
                totalValueView.setText(UtilsConverter.formatMoney(totalValue));
                break;
            }
            case ReturnsCost: {
                double totalValue = 0D;
                for (CstObjReportWeek item : mItems) {
                    totalValue += item.getReturnsCost();
                }
                totalValueView.setText(UtilsConverter.formatMoney(totalValue));
                break;
            }
            case Profit: {
                double totalValue = 0D;
                for (CstObjReportWeek item : mItems) {
                    totalValue += item.getProfit();
                }
                totalValueView.setText(UtilsConverter.formatMoney(totalValue));
                break;
            }
            case SalesCount: {
                double totalValue = 0D;
                for (CstObjReportWeek item : mItems) {
                    totalValue += item.getSalesCount();
                }
                totalValueView.setText(UtilsConverter.formatNumber(totalValue, 0, resources.getString(R.string.unit_unit)));
                break;
            }
            case ReturnsCount: {
                double totalValue = 0D;
                for (CstObjReportWeek item : mItems) {
                    totalValue += item.getReturnsCount();
                }
                totalValueView.setText(UtilsConverter.formatNumber(totalValue, 0, resources.getString(R.string.unit_unit)));
                break;
            }
            case Rent: {
                // Rent is total profit over total net cost (sales cost minus returns cost), not
                // the mean of weekly ratios. For example, profit 10 on cost 40 and profit 30 on
                // cost 60 gives 40/100 = 0.40, where averaging 0.25 and 0.5 would give 0.375.
                double num = 0D;
                double den = 0D;
                for (CstObjReportWeek item : mItems) {
                    num += item.getProfit();
                    den += item.getSalesCost() - item.getReturnsCost();
                }
                // A zero net cost, as with no weeks or only empty weeks, shows 0 instead of
                // dividing by zero.
                if (den == 0) {
                    totalValueView.setText(UtilsConverter.formatPercent(0D, 0));
                } else {
                    // The ratio itself is passed here, whereas the chart gets it multiplied by
                    // 100.
                    totalValueView.setText(UtilsConverter.formatPercent(num / den, 0));
                }
                break;
            }
            case Margin: {
                // Margin uses the same aggregation, with net sales (sales sum minus returns sum)
                // as the denominator and the same zero guard.
                double num = 0D;
                double den = 0D;
                for (CstObjReportWeek item : mItems) {
                    num += item.getProfit();
                    den += item.getSalesSum() - item.getReturnsSum();
                }
                if (den == 0) {
                    totalValueView.setText(UtilsConverter.formatPercent(0D, 0));
                } else {
                    totalValueView.setText(UtilsConverter.formatPercent(num / den, 0));
                }
                break;
            }
            default:
                UtilsLog.error(TAG, "default: " + settings.getReportIndex());
                totalValueView.setText(R.string.smb_em_dash);
                break;
        }

        // The chart is row 0 of this same list, so an empty result hides the chart along with the
        // weeks.
        if (mItems.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /*
     *  Loading
     */

    private void loadReport() {
        // Builds the request body from `settings`. Dates go out in seconds, so 1,500,000,000,000
        // ms becomes 1,500,000,000. Store and staff ids are added only when they are non-empty,
        // and "group" asks for weekly buckets. A `JSONException` is only printed, and the request
        // is still sent with whatever fields were put.
        setLoading(true);

        JSONObject data = new JSONObject();
        try {
            CstObjFilterDDate dateRange = settings.getDateFilter();
            CstObjParrent store = settings.getStore();
            CstObjParrent staff = settings.getStaff();
            // a disabled date filter requests the whole time span
            data.put("start", dateRange.isEnabled() ? dateRange.getStartDate() / 1000 : 3L);
            data.put("end", dateRange.isEnabled() ? dateRange.getEndDate() / 1000 : 4133980799L);
            if (store != null && !TextUtils.isEmpty(store.getId())) {
                data.put("store_id", store.getId());
            }
            if (staff != null && !TextUtils.isEmpty(staff.getId())) {
                data.put("user_id", staff.getId());
            }
            data.put("group", "week");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request is tagged with `TAG`, so `onStop` can cancel it.
        UtilsHttpHelper.requestReport(
                TAG,
                data,
                new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onError(String errorMessage) {
                        // On failure the spinner stops and the list is cleared through `setItems`,
                        // so weeks from an earlier range are not left on screen.
                        UtilsLog.error(TAG, errorMessage);
                        LibErrors.showMessage(errorMessage, null);
                        FrgReportWeek.this.setLoading(false);
                        setItems(new ArrayList<CstObjReportWeek>());
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        setLoading(false);
                        ArrayList<CstObjReportWeek> result = new ArrayList<>();
                        // Proceeds only when "status" is true. Elements that `fromJson` rejects
                        // are skipped, and the rest are indexed by timestamp for lookup during the
                        // week walk. "objects" only sizes the list, defaulting to 1.
                        if (json != null && json.optBoolean("status", false)) {
                            JSONArray items = json.optJSONArray("data");
                            if (items != null) {
                                Map<Long, CstObjReportWeek> map = new HashMap<>();
                                ArrayList<CstObjReportWeek> list = new ArrayList<>(json.optInt("objects", 1));
                                CstObjReportWeek obj;
                                for (int i = 0, j = items.length(); i < j; i++) {
                                    JSONObject item = items.optJSONObject(i);
                                    obj = CstObjReportWeek.fromJson(item);
                                    if (obj != null) {
                                        list.add(obj);
                                        map.put(obj.getTimestamp(), obj);
                                    }
                                }
                                // every week of the span, newest first; weeks without data get an empty item
                                CstObjFilterDDate dateRange = settings.getDateFilter();
                                // With an enabled filter, the walk runs from the week start of the
                                // end date back to the week start of the start date. The do-while
                                // always emits at least one row, even when the server returned
                                // nothing. A server item appears only if its timestamp equals a
                                // walked week start exactly. For example, three weeks with data
                                // only in the middle give [empty, data, empty].
                                if (dateRange.isEnabled()) {
                                    Collections.sort(list, LibSort.reportWeekDateDescending);
                                    Calendar itemCal = Calendar.getInstance();
                                    Calendar startCal = Calendar.getInstance();
                                    itemCal.setTimeInMillis(UtilsTimeProvider.getWeekStartOf(dateRange.getEndDate()));
                                    startCal.setTimeInMillis(UtilsTimeProvider.getWeekStartOf(dateRange.getStartDate()));

                                    do {
                                        if (map.containsKey(itemCal.getTimeInMillis())) {
                                            result.add(map.get(itemCal.getTimeInMillis()));
                                        } else {
                                            result.add(new CstObjReportWeek(itemCal.getTimeInMillis()));
                                        }
                                        // Moving `WEEK_OF_MONTH` by −1 steps back seven days, and
                                        // crosses month and year boundaries.
                                        itemCal.add(Calendar.WEEK_OF_MONTH, -1);
                                    } while (itemCal.getTimeInMillis() >= startCal.getTimeInMillis());
                                } else if (list.size() > 0) {
                                    Collections.sort(list, LibSort.reportWeekDateDescending);
                                    Calendar itemCal = Calendar.getInstance();
                                    Calendar startCal = Calendar.getInstance();
                                    itemCal.setTimeInMillis(UtilsTimeProvider.getWeekStartOf(list.get(0).getTimestamp()));
                                    startCal.setTimeInMillis(UtilsTimeProvider.getWeekStartOf(list.get(list.size() - 1).getTimestamp()));
                                    do {
                                        if (map.containsKey(itemCal.getTimeInMillis())) {
                                            result.add(map.get(itemCal.getTimeInMillis()));
                                        } else {
                                            result.add(new CstObjReportWeek(itemCal.getTimeInMillis()));
                                        }
                                        itemCal.add(Calendar.WEEK_OF_MONTH, -1);
                                    } while (itemCal.getTimeInMillis() >= startCal.getTimeInMillis());
                                }
                            }
                        } else {
                            // A false status or a null body shows the error code, with 0 when
                            // there is none, and then empties the list.
                            LibErrors.showError(json != null ? json.optInt("error", 0) : 0, null);
                        }

                        // Reached on every success path, so totals, chart and list always reflect
                        // the latest response.
                        setItems(result);
                    }
                }
        );
    }

    /*
     *  Dialog handlers
     */

    private void onDateSheetShow(DialogInterface dialog) {
        // On tablets the sheet is only as wide as its content instead of spanning the screen.
        if (App.isTablet()) {
            Window window = dateSheet.getWindow();
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        }
    }

    private void onDateSheetDismiss(DialogInterface dialog) {
        // Dismiss and cancel both clear the field, so `onClick` never dismisses a sheet that is
        // already gone.
        dateSheet = null;
    }

    private void onDateSheetCancel(DialogInterface dialog) {
        dateSheet = null;
    }

    private void onIndexSheetShow(DialogInterface dialog) {
        if (App.isTablet()) {
            Window window = indexSheet.getWindow();
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        }
    }

    private void onIndexSheetDismiss(DialogInterface dialog) {
        indexSheet = null;
    }

    private void onIndexSheetCancel(DialogInterface dialog) {
        indexSheet = null;
    }

    // Builds an enabled filter from the picked days. `Calendar.getInstance()` keeps the current
    // time of day, and only the date fields are overwritten. If the start is later than the end,
    // the two are swapped, so start ≤ end always holds. Both ends are then widened to whole weeks
    // before the reload and the label update.
    private void onDateRangeSet(DatePickerDialog view, int yearStart, int monthStart, int dayStart, int yearEnd, int monthEnd, int dayEnd) {
        CstObjFilterDDate filter = new CstObjFilterDDate();
        filter.setEnabled(true);
        Calendar cal = Calendar.getInstance();
        cal.set(yearStart, monthStart, dayStart);
        filter.setStartDate(cal.getTimeInMillis());
        cal.set(yearEnd, monthEnd, dayEnd);
        long cc = cal.getTimeInMillis();

        // Equal dates take the else branch, which leaves both ends on the same instant.
        if (filter.getStartDate() < cc) {
            filter.setEndDate(cc);
        } else {
            filter.setEndDate(filter.getStartDate());
            filter.setStartDate(cc);
        }

        // Widening to week bounds keeps the range aligned with the week starts that `loadReport`
        // walks.
        filter.setStartDate(UtilsTimeProvider.getWeekStartOf(filter.getStartDate()));
        filter.setEndDate(UtilsTimeProvider.getWeekEndOf(filter.getEndDate()));

        settings.setDateFilter(filter);
        loadReport();
        updateDateLabel();
    }

    // The arguments may carry "ARG.settings", "ARG.list" and the filter list, all read in
    // `onCreate`.
    public static FrgReportWeek newInstance(Bundle args) {
        FrgReportWeek fragment = new FrgReportWeek();
        fragment.setArguments(args);
        return fragment;
    }

    // Maps an index-sheet row id to a report index. Any other id leaves the index unchanged.
    private void applyReportIndex(int id) {
        switch (id) {
            case R.id.ll_sales_sum:
                settings.setReportIndex(CstObjReportSettingsWeek.ReportIndex.SalesSum);
                break;
            case R.id.ll_returns_sum:
                settings.setReportIndex(CstObjReportSettingsWeek.ReportIndex.ReturnsSum);
                break;
            case R.id.ll_sales_cost:
                settings.setReportIndex(CstObjReportSettingsWeek.ReportIndex.SalesCost);
                break;
            case R.id.ll_returns_cost:
                settings.setReportIndex(CstObjReportSettingsWeek.ReportIndex.ReturnsCost);
                break;
            case R.id.ll_profit:
                settings.setReportIndex(CstObjReportSettingsWeek.ReportIndex.Profit);
                break;
            case R.id.ll_sales_count:
                settings.setReportIndex(CstObjReportSettingsWeek.ReportIndex.SalesCount);
                break;
            case R.id.ll_returns_count:
                settings.setReportIndex(CstObjReportSettingsWeek.ReportIndex.ReturnsCount);
                break;
            case R.id.ll_rent:
                settings.setReportIndex(CstObjReportSettingsWeek.ReportIndex.Rent);
                break;
            case R.id.ll_margin:
                settings.setReportIndex(CstObjReportSettingsWeek.ReportIndex.Margin);
                break;
        }
    }

    private void applyDatePreset(int id) {
        // Callers pass only the five preset ids from `onClick`. The chosen range replaces the
        // stored filter, and the caller reloads and relabels.
        CstObjFilterDDate range = new CstObjFilterDDate();
        range.setEnabled(true);
        switch (id) {
            // "All time" stores fixed bounds but disables the filter, so `loadReport` sends its
            // own fixed bounds and the label shows the disabled text.
            case R.id.ll_dateAllTime:
                range.setStartDate(3L);
                range.setEndDate(4133980799L);
                range.setEnabled(false);
                break;
            case R.id.ll_dateThisWeek:
                range.setStartDate(thisWeekStart);
                range.setEndDate(thisWeekEnd);
                break;
            case R.id.ll_dateLastWeek:
                range.setStartDate(lastWeekStart);
                range.setEndDate(lastWeekEnd);
                break;
            case R.id.ll_dateThisMonth:
                range.setStartDate(thisMonthStart);
                range.setEndDate(thisMonthEnd);
                break;
            case R.id.ll_dateLastMonth:
                range.setStartDate(lastMonthStart);
                range.setEndDate(lastMonthEnd);
                break;
        }
        settings.setDateFilter(range);
    }

    @Override
    public void applyFilters(ArrayList filters) {
        if (filters != null) {
            this.filters = filters;
        }
        settings.setStore(null);
        settings.setStaff(null);
        if (filterButton != null) {
            filterButton.setImageResource(R.drawable.filter);
        }
        if (this.filters != null) {
            //noinspection Convert2streamapi
            for (Object obj : this.filters) {
                // Each element must be a `CstObjFilterParent`, and its type decides the cast:
                // STORE elements must be `CstObjFilterDStore`, and STAFF elements must be
                // `CstObjFilterDStaff`.
                CstObjFilterParent filter = (CstObjFilterParent) obj;
                if (filter.isEnabled()) {
                    if (filterButton != null) {
                        filterButton.setImageResource(R.drawable.filter_active);
                    }
                    switch (filter.getFilter().getType()) {
                        case STORE:
                            settings.setStore(((CstObjFilterDStore) filter).getStore());
                            break;
                        case STAFF:
                            settings.setStaff(((CstObjFilterDStaff) filter).getStaff());
                            break;
                    }
                }
            }
        }
        loadReport();
    }

    @Override
    public void onClick(View v) {
        // A null view maps to 0, which matches no case.
        int viewId = v != null ? v.getId() : 0;
        switch (viewId) {
            case R.id.ll_date:
                showDateSheet();
                break;
            case R.id.ll_dateThisWeek:
            case R.id.ll_dateLastWeek:
            case R.id.ll_dateThisMonth:
            case R.id.ll_dateLastMonth:
            case R.id.ll_dateAllTime:
                // The field is cleared here as well as in the dismiss handler, so it is null
                // immediately after this step.
                if (dateSheet != null) {
                    dateSheet.dismiss();
                    dateSheet = null;
                }
                // The preset must be stored before `loadReport`, because the request body is read
                // from `settings`.
                applyDatePreset(viewId);
                loadReport();
                updateDateLabel();
                break;
            case R.id.ll_dateRange:
                if (dateSheet != null) {
                    dateSheet.dismiss();
                    dateSheet = null;
                }
                showDateRangePicker();
                break;

            case R.id.ll_reportIndex:
                showIndexSheet();
                break;
            case R.id.ll_sales_sum:
            case R.id.ll_returns_sum:
            case R.id.ll_sales_cost:
            case R.id.ll_returns_cost:
            case R.id.ll_profit:
            case R.id.ll_sales_count:
            case R.id.ll_returns_count:
            case R.id.ll_rent:
            case R.id.ll_margin:
                if (indexSheet != null) {
                    indexSheet.dismiss();
                    indexSheet = null;
                }
                // The reload ends in `setItems`, which recomputes totals and chart for the newly
                // chosen index.
                applyReportIndex(viewId);
                loadReport();
                updateIndexLabel();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Prepares everything that does not need the view: formats, preset boundaries, settings,
        // filters, the item list, the adapter and the layout manager. Because these live with the
        // fragment rather than the view, they survive view recreation.
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        dateFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
        fullDateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());

        // Computed once per creation, so the presets do not move if the fragment stays alive
        // across a week or month change.
        thisWeekStart = UtilsTimeProvider.getWeekStartNow();
        thisWeekEnd = UtilsTimeProvider.getWeekEndNow();
        lastWeekStart = UtilsTimeProvider.getWeekStart(-1);
        lastWeekEnd = UtilsTimeProvider.getWeekEnd(-1);
        thisMonthStart = UtilsTimeProvider.getMonthStartNow();
        thisMonthEnd = UtilsTimeProvider.getMonthEndNow();
        lastMonthStart = UtilsTimeProvider.getMonthStart(-1);
        lastMonthEnd = UtilsTimeProvider.getMonthEndAt(-1);

        // A saved state takes precedence over the creation arguments. The keys match those written
        // in `onSaveInstanceState`.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            settings = (CstObjReportSettingsWeek) args.getSerializable("ARG.settings");
            mItems = (ArrayList<CstObjReportWeek>)args.getSerializable("ARG.list");
            filters = (ArrayList)args.getSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS");
        }
        // Default filters: an enabled store filter and a staff filter.
        if (filters == null) {
            filters = new ArrayList<>();
            filters.add(new CstObjFilterDStore(true));
            filters.add(new CstObjFilterDStaff());
        }
        if (settings == null) {
            settings = new CstObjReportSettingsWeek();
        }

        // Bridge restores the `@State` field `mItems` from the saved state. The null check below
        // supplies an empty list when no source provided one.
        Bridge.restoreInstanceState(this, savedInstanceState);

        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        adapter = new ReportAdapter(getContext());
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the help action handled in `onOptionsItemSelected`.
        inflater.inflate(R.menu.m_help, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_report_week, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ac_help) {
            Intent intent = new Intent(getActivity(), ActHelp.class);
            // The help screen receives a string resource id, not text.
            intent.putExtra("ARG.id", R.string.help_report_week);
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (settings != null) {
            outState.putSerializable("ARG.settings", settings);
        }
        if (filters != null) {
            outState.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS", filters);
        }
        super.onSaveInstanceState(outState);

        Bridge.saveInstanceState(this, outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels requests tagged with `TAG`, so no response arrives after the fragment has
        // stopped.
        UtilsHttpHelper.cancelRequests(TAG);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binds the header views and list, then shows the current state. A load starts only when
        // there are no items, so a restored list skips the request.
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.ll_date).setOnClickListener(this);
        view.findViewById(R.id.ll_reportIndex).setOnClickListener(this);

        totalValueView = view.findViewById(R.id.tv_totalValue);
        indexLabel = view.findViewById(R.id.tv_reportIndex);
        countView = view.findViewById(R.id.tv_count);
        dateNameView = view.findViewById(R.id.tv_dateName);
        dateValueView = view.findViewById(R.id.tv_dateValue);

        filterButton = view.findViewById(R.id.btn_filter);
        // Packs the store and staff filters into a bundle keyed by type and hands it to the
        // listener with result code 104.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                for (CstObjFilterParent filter : (ArrayList<CstObjFilterParent>)filters) {
                    switch (filter.getFilter().getType()) {
                        case STORE:
                            args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_STORE", filter);
                            break;
                        case STAFF:
                            args.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_STAFF", filter);
                            break;
                    }
                }
                frgListener.onFragmentResult(104, args);
            }
        });
        // The icon starts inactive and switches to active at the first enabled filter.
        filterButton.setImageResource(R.drawable.filter);
        if (filters != null) {
            for (Object obj : filters) {
                CstObjFilterParent filter = (CstObjFilterParent) obj;
                if (filter.isEnabled()) {
                    filterButton.setImageResource(R.drawable.filter_active);
                    break;
                }
            }
        }

        // RecyclerView
        recyclerView = view.findViewById(R.id.rv_list);
        // Fixed size holds because row content changes never resize the recycler itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh repeats the request with the current settings.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadReport();
            }
        });

        if (mItems.isEmpty()) {
            loadReport();
        }

        // Hidden at first; `updateTotals` below sets the final visibility from `mItems`.
        emptyView = view.findViewById(R.id.lay_empty);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }

        updateDateLabel();
        updateIndexLabel();
        updateTotals();
        updateChart();
    }

    // Row 0 is the chart and rows 1..n are weeks, so the count is n + 1 and row p binds `mItems[p
    // − 1]`. With three weeks there are four rows, and row 2 shows `mItems[1]`.
    private class ReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;
        private Resources resources;
        private DateFormat dateFormat;

        public ReportAdapter(Context context) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resources = context.getResources();
            // A long, locale-dependent date format for the row names, separate from the fragment's
            // `dateFormat`.
            dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        }

        @Override
        public int getItemCount() {
            return (mItems != null ? mItems.size() : 0) + 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The chart row has no bind step; `updateChart` pushes data into `chartView` directly.
            if (getItemViewType(position) == 0) {
                ItemViewHolder h = (ItemViewHolder) holder;
                h.bind(mItems.get(position - 1));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            if (type != 1) {
                return new ItemViewHolder(inflater.inflate(R.layout.cst_list_item_report_detail, parent, false));
            } else {
                return new ChartViewHolder(inflater.inflate(R.layout.layout_report_chart, parent, false));
            }
        }

        // position 0 holds the chart
        @Override
        public int getItemViewType(int position) {
            return position != 0 ? 0 : 1;
        }

        class ChartViewHolder extends RecyclerView.ViewHolder {

            /**
             * Publishes this view as the fragment's `chartView` and fills it at once, since
             * `updateChart` skips drawing while `chartView` is null.
             */
            public ChartViewHolder(final View view) {
                super(view);

                chartView = (CSChartView)view;
                chartView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // While the chart is selecting, the list is told not to intercept touches,
                        // so a drag is not taken over by scrolling. `ACTION_UP` lifts the block
                        // again.
                        if (chartView.isSelecting()) {
                            recyclerView.requestDisallowInterceptTouchEvent(true);
                        }
                        int action = event.getActionMasked();
                        if (action == MotionEvent.ACTION_UP) {
                            recyclerView.requestDisallowInterceptTouchEvent(false);
                        }
                        // Returning false lets the chart still handle the event itself.
                        return false;
                    }
                });

                updateChart();
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            private View itemView;
            private TextView nameView;
            private TextView indexView;

            public ItemViewHolder(View itemView) {
                super(itemView);

                this.itemView = itemView;
                this.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // One is subtracted for the chart row. `NO_POSITION` (−1) becomes −2 and
                        // is rejected by the `pos < 0` check. The upper bound guards against a
                        // list that changed since layout.
                        int pos = getAdapterPosition() - 1;
                        if (pos == RecyclerView.NO_POSITION || pos < 0 || pos >= mItems.size()) {
                            return;
                        }
                        // Opens the detail screen with the report type, the week entry and the
                        // current settings.
                        Intent intent = new Intent(getActivity(), ActDetailReport.class);
                        intent.putExtra("ARG.type", TYPE);
                        intent.putExtra("ARG.data", mItems.get(pos));
                        intent.putExtra("ARG.settings", settings);
                        ContextCompat.startActivity(getActivity(), intent, new Bundle());
                    }
                });

                nameView = itemView.findViewById(R.id.tv_name);
                indexView = itemView.findViewById(R.id.tv_index);
            }

            public void resetViews() {
                // Placeholders stay visible when the item is null, and they stop a recycled row
                // from showing another week's values.
                nameView.setText(R.string.smb_em_dash);
                indexView.setText(R.string.smb_em_dash);
            }

            public void bind(CstObjReportWeek item) {
                resetViews();

                if (item == null) {
                    return;
                }

                // The row name is the week's start timestamp formatted as a long date.
                nameView.setText(dateFormat.format(item.getTimestamp()));

                switch (settings.getReportIndex()) {
                    case SalesSum:
                        indexView.setText(UtilsConverter.formatMoney(item.getSalesSum()));
                        break;
                    case ReturnsSum:
                        indexView.setText(UtilsConverter.formatMoney(item.getReturnsSum()));
                        break;
                    case SalesCost:
                        indexView.setText(UtilsConverter.formatMoney(item.getSalesCost()));
                        break;
                    case ReturnsCost:
                        indexView.setText(UtilsConverter.formatMoney(item.getReturnsCost()));
                        break;
                    case Profit:
                        indexView.setText(UtilsConverter.formatMoney(item.getProfit()));
                        break;
                    case SalesCount:
                        indexView.setText(UtilsConverter.formatNumber(item.getSalesCount(), 0, resources.getString(R.string.unit_unit)));
                        break;
                    case ReturnsCount:
                        indexView.setText(UtilsConverter.formatNumber(item.getReturnsCount(), 0, resources.getString(R.string.unit_unit)));
                        break;
                    case Rent:
                        // Passes the raw ratio, as `updateTotals` does, not the ×100 value used by
                        // the chart.
                        indexView.setText(UtilsConverter.formatPercent(item.getRent(), 0));
                        break;
                    case Margin:
                        indexView.setText(UtilsConverter.formatPercent(item.getMargin(), 0));
                        break;
                }
            }
        }
    }


}
