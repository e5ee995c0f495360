/*
 * Shows a day-by-day sales report for a chosen date range, store and staff, with the value of one
 * chosen metric for each day. loadReport turns the settings into a JSON request and fetches daily
 * rows from the server. It fills in missing days with empty rows and passes the list to setItems,
 * which refreshes the list, the total label and the chart. The RecyclerView shows a chart header
 * row at position 0 and one row per day after it. The metric stored in settings decides what the
 * chart, the total and every row show. Date presets are computed once in onCreate. Settings and
 * filters are saved in the Bundle, and mItems is saved through Bridge.
 */
package com.mellelor.fragment;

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
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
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
import com.mellelor.cstobj.CstObjReportDay;
import com.mellelor.cstobj.CstObjReportSettingsDay;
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
import java.util.AbstractMap;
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
 * Страница отчета по дате дня.
 */
public class FrgReportDay extends FrgReportBase implements View.OnClickListener {

    /**
     * Used as the log tag and as the request tag. onStop cancels pending requests with this same
     * value, so both uses must stay the same.
     */
    public static final String TAG4 = "FrgReportDay";
    /**
     * Passed to ActDetailReport as "ARG.type" when a day row is tapped.
     */
    public static final TypeReport reportType = new TypeReport(Enums.Reports.DAY);

    /**
     * Day rows ordered from the newest day to the oldest after loadReport. The adapter maps list
     * position p to mItems[p - 1] because position 0 is the chart header. Bridge saves and
     * restores this field.
     */
    @State
    ArrayList<CstObjReportDay> mItems;

    /**
     * Each sheet field is non-null only while its sheet exists. The dismiss and cancel listeners
     * and the click handlers set it back to null, so a new sheet is built each time.
     */
    private BottomSheetDialog dateSheet, indexSheet;

    /**
     * These views are null until onViewCreated. Code that can run earlier checks them for null
     * first.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private ReportAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    /**
     * Preset range bounds in milliseconds, computed once in onCreate and never refreshed.
     * updateDateLabel matches the current filter against them by exact equality, so only bounds
     * copied from these fields get a preset name.
     */
    private long todayStart, todayEnd;
    private long yesterdayStart, yesterdayEnd;
    private long thisWeekStart, thisWeekEnd;
    private long lastWeekStart, lastWeekEnd;
    private long thisMonthStart, thisMonthEnd;
    private long lastMonthStart, lastMonthEnd;

    private TextView totalValueView;
    private TextView reportIndexView;
    private TextView countView;

    private TextView dateNameView;
    private TextView dateValueView;

    private ImageButton filterButton;

    /**
     * dayFormat leaves out the year and is used for presets. rangeFormat includes the year and is
     * used for custom ranges, which can span years.
     */
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat rangeFormat;

    /**
     * Raw list of CstObjFilterParent items. applyFilters reads it to set the store and staff in
     * settings, and the filter button sends it to frgListener. By default it holds one store
     * filter and one staff filter.
     */
    private ArrayList filters;

    /**
     * Holds the date filter, the store, the staff and the selected metric. Every view update and
     * every request reads from it, so it must be non-null after onCreate.
     */
    private CstObjReportSettingsDay settings;

    /**
     * Set only by ChartViewHolder when the adapter creates the header row, so it is null until
     * then. updateChart checks for null but still builds the data.
     */
    private CSChartView chartView;

    /**
     * Only checked for null where used, because the layout may not contain R.id.lay_empty.
     */
    private View emptyView;

    /*
     * Utils
     * -------------------------------------------------------------------------------------------------------------
     */
    private void setRefreshing(boolean xiRefreshing) {
        // loadReport can run from applyFilters before the view exists. In that case
        // swipeRefreshLayout is null and the refresh indicator is left alone.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(xiRefreshing);
        }
    }

    /**
     * Builds a new sheet every time. Each preset row has this fragment as its click listener, so a
     * choice goes to onClick. Each row's label shows the bounds computed in onCreate, for example
     * "start — end" from fmt_key_value_smb_em_dash for the weeks and months.
     */
    private void showDateSheet() {
        Context ctx = getActivity();
        if (ctx != null) {
            Resources res = ctx.getResources();

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.bottom_sheet_date, null, false);
            view.findViewById(R.id.ll_dateToday).setOnClickListener(this);
            view.findViewById(R.id.ll_dateYesterday).setOnClickListener(this);
            view.findViewById(R.id.ll_dateThisWeek).setOnClickListener(this);
            view.findViewById(R.id.ll_dateLastWeek).setOnClickListener(this);
            view.findViewById(R.id.ll_dateThisMonth).setOnClickListener(this);
            view.findViewById(R.id.ll_dateLastMonth).setOnClickListener(this);
            view.findViewById(R.id.ll_dateRange).setOnClickListener(this);
            view.findViewById(R.id.ll_dateAllTime).setOnClickListener(this);

            TextView todayView = view.findViewById(R.id.tv_dateToday);
            TextView yesterdayView = view.findViewById(R.id.tv_dateYesterday);
            TextView thisWeekView = view.findViewById(R.id.tv_dateThisWeek);
            TextView lastWeekView = view.findViewById(R.id.tv_dateLastWeek);
            TextView monthView = view.findViewById(R.id.tv_dateThisMonth);
            TextView lastMonthView = view.findViewById(R.id.tv_dateLastMonth);

            todayView.setText(dayFormat.format(todayStart));
            yesterdayView.setText(dayFormat.format(yesterdayStart));
            thisWeekView.setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayFormat.format(thisWeekStart),
                    dayFormat.format(thisWeekEnd)));
            lastWeekView.setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayFormat.format(lastWeekStart),
                    dayFormat.format(lastWeekEnd)));
            monthView.setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayFormat.format(thisMonthStart),
                    dayFormat.format(thisMonthEnd)));
            lastMonthView.setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayFormat.format(lastMonthStart),
                    dayFormat.format(lastMonthEnd)));

            // setContentView must run before the two BottomSheetBehavior.from calls below. Only
            // then does view.getParent() return the sheet container that holds the behavior.
            dateSheet = new BottomSheetDialog(getContext());
            dateSheet.setContentView(view);
            BottomSheetBehavior.from((View) view.getParent()).setHideable(true);
            // Sets the peek height to the full display height, so the sheet opens fully expanded
            // instead of half-collapsed.
            BottomSheetBehavior.from((View) view.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);
            dateSheet.setOnShowListener(this::onDateSheetShow);
            dateSheet.setOnDismissListener(this::onDateSheetDismiss);
            dateSheet.setOnCancelListener(this::onDateSheetCancel);
            // Makes the sheet container transparent, so only the inflated layout's own background
            // is drawn.
            View d = dateSheet.getWindow().findViewById(R.id.design_bottom_sheet);
            d.setBackgroundResource(android.R.color.transparent);
            dateSheet.show();
        }
    }

    /**
     * Built the same way as the date sheet, but with one row per metric. Each row's id is later
     * matched by applyReportIndex.
     */
    private void showIndexSheet() {
        Context ctx = getActivity();
        if (ctx != null) {
            // The returned Resources are not used.
            ctx.getResources();

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.bottom_sheet_report_day_index, null, false);
            view.findViewById(R.id.ll_sales_sum).setOnClickListener(this);
            view.findViewById(R.id.ll_returns_sum).setOnClickListener(this);
            view.findViewById(R.id.ll_sales_cost).setOnClickListener(this);
            view.findViewById(R.id.ll_returns_cost).setOnClickListener(this);
            view.findViewById(R.id.ll_profit).setOnClickListener(this);
            view.findViewById(R.id.ll_sales_count).setOnClickListener(this);
            view.findViewById(R.id.ll_returns_count).setOnClickListener(this);
            view.findViewById(R.id.ll_rent).setOnClickListener(this);
            view.findViewById(R.id.ll_margin).setOnClickListener(this);

            indexSheet = new BottomSheetDialog(getContext());
            indexSheet.setContentView(view);
            BottomSheetBehavior.from((View) view.getParent()).setHideable(true);
            BottomSheetBehavior.from((View) view.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);
            indexSheet.setOnShowListener(this::onIndexSheetShow);
            indexSheet.setOnDismissListener(this::onIndexSheetDismiss);
            indexSheet.setOnCancelListener(this::onIndexSheetCancel);
            View d = indexSheet.getWindow().findViewById(R.id.design_bottom_sheet);
            d.setBackgroundResource(android.R.color.transparent);
            indexSheet.show();
        }
    }

    /**
     * Opens a range picker on today's date. The chosen range arrives in onDateRangeSet, which
     * normalises it and reloads the report.
     */
    private void showDateRangePicker() {
        DatePickerDialog dpd;
        Calendar calendar = Calendar.getInstance();
        dpd = DatePickerDialog.newInstance(this::onDateRangeSet, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        dpd.setAutoHighlight(true);
        dpd.show(getActivity().getFragmentManager(), "");
    }

    /**
     * Builds an ordered series from date to value for the selected metric, plus the unit and
     * number of decimals the chart should use. Money metrics use the "currency" setting with 2
     * decimals, counts use the unit string with 0 decimals, and Rent and Margin use the percent
     * sign.
     */
    private void updateChart() {
        Resources res = getResources();

        String u;
        int d;
        // LinkedHashMap keeps insertion order. The loops walk mItems from last to first, so the
        // newest-first list goes into the chart from oldest to newest. If two rows have the same
        // date, the later value replaces the earlier one but keeps the earlier position.
        AbstractMap<Long, Double> data = new LinkedHashMap<>(mItems.size());
        switch (settings.getReportIndex()) {
            case SalesSum:
                d = 2;
                u = App.getSetting("currency");
                for (int i = mItems.size() - 1; i >= 0; i--) {
                    CstObjReportDay item = mItems.get(i);
                    data.put(item.getDate(), item.getSalesSum());
                }
                break;
            case ReturnsSum:
                d = 2;
                u = App.getSetting("currency");
                for (int i = mItems.size() - 1; i >= 0; i--) {
                    CstObjReportDay item = mItems.get(i);
                    data.put(item.getDate(), item.getReturnsSum());
                }
                break;
            case SalesCost:
                d = 2;
                u = App.getSetting("currency");
                for (int i = mItems.size() - 1; i >= 0; i--) {
                    CstObjReportDay item = mItems.get(i);
                    data.put(item.getDate(), item.getSalesCost());
                }
                break;
            case ReturnsCost:
                d = 2;
                u = App.getSetting("currency");
                for (int i = mItems.size() - 1; i >= 0; i--) {
                    CstObjReportDay item = mItems.get(i);
                    data.put(item.getDate(), item.getReturnsCost());
                }
                break;
            case Profit:
                d = 2;
                u = App.getSetting("currency");
                for (int i = mItems.size() - 1; i >= 0; i--) {
                    CstObjReportDay item = mItems.get(i);
                    data.put(item.getDate(), item.getProfit());
                }
                break;
            case SalesCount:
                d = 0;
                u = res.getString(R.string.unit_unit);
                for (int i = mItems.size() - 1; i >= 0; i--) {
                    CstObjReportDay item = mItems.get(i);
                    data.put(item.getDate(), (double) item.getSalesCount());
                }
                break;
            case ReturnsCount:
                d = 0;
                u = res.getString(R.string.unit_unit);
                for (int i = mItems.size() - 1; i >= 0; i--) {
                    CstObjReportDay item = mItems.get(i);
                    data.put(item.getDate(), (double) item.getReturnsCount());
                }
                break;
            case Rent:
                d = 2;
                u = res.getString(R.string.smb_percent_sign);
                // Rent and Margin are stored as fractions and multiplied by 100 here. For example,
                // a rent of 0.25 is plotted as 25 with a "%" unit.
                for (int i = mItems.size() - 1; i >= 0; i--) {
                    CstObjReportDay item = mItems.get(i);
                    data.put(item.getDate(), 100 * item.getRent());
                }
                break;
            case Margin:
                d = 2;
                u = res.getString(R.string.smb_percent_sign);
                for (int i = mItems.size() - 1; i >= 0; i--) {
                    CstObjReportDay item = mItems.get(i);
                    data.put(item.getDate(), 100 * item.getMargin());
                }
                break;
            // If the metric is not handled, the error is logged and the chart gets an empty series
            // with no unit.
            default:
                UtilsLog.logError(TAG4, "default: " + settings.getReportIndex());
                d = 2;
                u = "";
                break;
        }
        // Without a header row yet, the series is thrown away. ChartViewHolder calls this method
        // again once it is created.
        if (chartView != null) {
            chartView.setData(data);
            chartView.setValueUnit(u);
            chartView.setValueDecimal(d);
        }
    }

    /**
     * Labels the date selector. A disabled filter shows the "disabled" text. Bounds equal to a
     * preset show that preset's name. Anything else is shown as a custom range with the year. For
     * example, bounds equal to thisWeekStart and thisWeekEnd give the this-week label and two
     * dayFormat dates joined by the em-dash format.
     */
    private void updateDateLabel() {
        Resources res = App.getRes();

        CstObjFilterDDate date = settings.getDateFilter();
        long ds = date.getStartDate();
        long de = date.getEndDate();
        // Returns without doing anything before onViewCreated, when the label views are still
        // null.
        if ((dateNameView != null) && (dateValueView != null)) {
            if (!date.isEnabled()) {
                dateNameView.setText(R.string.filter_date_range_disable);
                dateValueView.setText("");
            } else if ((ds == todayStart) && (de == todayEnd)) {
                dateNameView.setText(res.getString(R.string.filter_date_range_today) + ": ");
                dateValueView.setText(dayFormat.format(ds));
            } else if ((ds == yesterdayStart) && (de == yesterdayEnd)) {
                dateNameView.setText(res.getString(R.string.filter_date_range_yesterday) + ": ");
                dateValueView.setText(dayFormat.format(ds));
            } else if ((ds == thisWeekStart) && (de == thisWeekEnd)) {
                dateNameView.setText(res.getString(R.string.filter_date_range_thisweek) + ": ");
                dateValueView.setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayFormat.format(ds), dayFormat.format(de)));
            } else if ((ds == lastWeekStart) && (de == lastWeekEnd)) {
                dateNameView.setText(res.getString(R.string.filter_date_range_lastweek) + ": ");
                dateValueView.setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayFormat.format(ds), dayFormat.format(de)));
            } else if ((ds == thisMonthStart) && (de == thisMonthEnd)) {
                dateNameView.setText(res.getString(R.string.filter_date_range_thismonth) + ": ");
                dateValueView.setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayFormat.format(ds), dayFormat.format(de)));
            } else if ((ds == lastMonthStart) && (de == lastMonthEnd)) {
                dateNameView.setText(res.getString(R.string.filter_date_range_lastmonth) + ": ");
                dateValueView.setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayFormat.format(ds), dayFormat.format(de)));
            } else {
                dateNameView.setText(res.getString(R.string.filter_date_range_range) + ": ");
                dateValueView.setText(res.getString(R.string.fmt_key_value_smb_em_dash, rangeFormat.format(ds), rangeFormat.format(de)));
            }
        }
    }

    private void updateIndexTitle() {
        // There is no default branch, so a metric not listed here leaves the previous title text
        // as it was.
        switch (settings.getReportIndex()) {
            case SalesSum:
                reportIndexView.setText(R.string.report_index_sales_sum);
                break;
            case ReturnsSum:
                reportIndexView.setText(R.string.report_index_returns_sum);
                break;
            case SalesCost:
                reportIndexView.setText(R.string.report_index_sales_cost);
                break;
            case ReturnsCost:
                reportIndexView.setText(R.string.report_index_returns_cost);
                break;
            case Profit:
                reportIndexView.setText(R.string.report_index_profit);
                break;
            case SalesCount:
                reportIndexView.setText(R.string.report_index_sales_count);
                break;
            case ReturnsCount:
                reportIndexView.setText(R.string.report_index_return_sales_count);
                break;
            case Rent:
                reportIndexView.setText(R.string.report_index_rent);
                break;
            case Margin:
                reportIndexView.setText(R.string.report_index_margin);
                break;
        }
    }

    /**
     * Установить список и обновить отображение.
     */
    private void setItems(ArrayList xiItems) {
        // mItems is cleared and refilled in place instead of being replaced, because the adapter
        // reads this same list. A null or empty argument leaves it empty. The adapter, totals and
        // chart are refreshed only after the list holds its new contents.
        mItems.clear();
        if ((xiItems != null) && !xiItems.isEmpty()) {
            mItems.addAll(xiItems);
        }
        adapter.notifyDataSetChanged();
        updateTotals();
        updateChart();
    }

    /**
     * Обновить отображение суммы и количества позиций.
     */
    private void updateTotals() {
        // Sets the row count and the total for the selected metric, then switches between the list
        // and the empty view. It uses recyclerView, countView and totalValueView without null
        // checks, so it must only run after onViewCreated.
        Resources res = App.getRes();

        // The count includes the empty days that loadReport added to fill gaps.
        countView.setText(getString(R.string.fmt_list_item_count, String.valueOf(mItems.size())));
        double total = 0;
        switch (settings.getReportIndex()) {
            case SalesSum:
                for (CstObjReportDay item : mItems) {
                    total += item.getSalesSum();
                }
                totalValueView.setText(UtilsConverter.formatCurrency(total));
                break;
            case ReturnsSum:
                for (CstObjReportDay item : mItems) {
                    total += item.getReturnsSum();
                }
                totalValueView.setText(UtilsConverter.formatCurrency(total));
                break;
            case SalesCost:
                for (CstObjReportDay item : mItems) {
                    total += item.getSalesCost();
                }
                totalValueView.setText(UtilsConverter.formatCurrency(total));
                break;
            case ReturnsCost:
                for (CstObjReportDay item : mItems) {
                    total += item.getReturnsCost();
                }
                totalValueView.setText(UtilsConverter.formatCurrency(total));
                break;
            case Profit:
                for (CstObjReportDay item : mItems) {
                    total += item.getProfit();
                }
                totalValueView.setText(UtilsConverter.formatCurrency(total));
                break;
            // Count metrics are summed as doubles and shown with 0 decimals and the unit string.
            case SalesCount:
                for (CstObjReportDay item : mItems) {
                    total += item.getSalesCount();
                }
                totalValueView.setText(UtilsConverter.formatNumberWithUnit(total, 0,
                        res.getString(R.string.unit_unit)));
                break;
            case ReturnsCount:
                for (CstObjReportDay item : mItems) {
                    total += item.getReturnsCount();
                }
                totalValueView.setText(UtilsConverter.formatNumberWithUnit(total, 0,
                        res.getString(R.string.unit_unit)));
                break;
            // Rent is computed from the totals, not by averaging the daily values. The formula is
            // total profit divided by total (sales cost - returns cost). For example, profit 30
            // and net cost 120 give 0.25.
            case Rent:
                double profitRent = 0;
                double costRent = 0;
                for (CstObjReportDay item : mItems) {
                    profitRent += item.getProfit();
                    costRent += item.getSalesCost() - item.getReturnsCost();
                }
                // If net cost is exactly zero, 0 is shown. Dividing a double by zero would give
                // Infinity or NaN.
                if (costRent == 0) { // Если нет затрат, ставим наценку в 0.
                    totalValueView.setText(UtilsConverter.formatPercent(0, 0));
                } else {
                    totalValueView.setText(UtilsConverter.formatPercent(profitRent / costRent, 0));
                }
                break;
            // Margin is total profit divided by total (sales sum - returns sum). For example,
            // profit 30 and net revenue 200 give 0.15. A net revenue of exactly zero shows 0.
            case Margin:
                double profitMargin = 0;
                double ras = 0;
                for (CstObjReportDay item : mItems) {
                    profitMargin += item.getProfit();
                    ras += item.getSalesSum() - item.getReturnsSum();
                }
                if (ras == 0) { // Если нет выручки, ставим рентабельность в 0.
                    totalValueView.setText(UtilsConverter.formatPercent(0, 0));
                } else {
                    totalValueView.setText(UtilsConverter.formatPercent(profitMargin / ras, 0));
                }
                break;
            default:
                UtilsLog.logError(TAG4, "default: " + settings.getReportIndex());
                totalValueView.setText(R.string.smb_em_dash);
                break;
        }

        // An empty list hides the RecyclerView, so the chart header is hidden too.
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

    /**
     * Sends one request for the current settings. Both the error and success callbacks end in
     * setItems, so the list is always replaced and the refresh indicator is always stopped.
     */
    private void loadReport() {
        setRefreshing(true);

        /*
         * Создаем полезную нагрузку запроса.
         */
        JSONObject data = new JSONObject();
        // getDateFilter() is dereferenced here and in the success callback without a null check,
        // so settings must always carry a date filter.
        try {
            CstObjFilterDDate date = settings.getDateFilter();
            CstObjParrent storeFilter = settings.getStore();
            CstObjParrent staffFilter = settings.getStaff();
            // The filter keeps milliseconds, and the request sends seconds, hence the division by
            // 1000. A disabled filter sends the fixed constants 3 and 4133980799 instead of its
            // stored bounds.
            data.put("start", (date.isEnabled()) ? date.getStartDate() / 1000 : 3);
            data.put("end", (date.isEnabled()) ? date.getEndDate() / 1000 : 4133980799L);
            // Store and user ids are sent only when set and non-empty. Leaving them out means the
            // report is not limited to one store or user.
            if ((storeFilter != null) && (!TextUtils.isEmpty(storeFilter.getId()))) {
                data.put("store_id", storeFilter.getId());
            }
            if ((staffFilter != null) && (!TextUtils.isEmpty(staffFilter.getId()))) {
                data.put("user_id", staffFilter.getId());
            }
            // "day" is sent as the grouping, which matches the one-row-per-day handling in
            // onSuccess.
            data.put("group", "day");
        } catch (JSONException e) {
            // If a put fails, the trace is printed and the request is still sent with the fields
            // added so far.
            e.printStackTrace();
        }

        /*
         * Отправляем запрос.
         */
        UtilsHttpHelper.getReportSaleDatesAll(TAG4, data, new UtilsHttpHelper.ResponseJSON() {
            // On failure the list is set to empty, so rows from an earlier range are not left on
            // screen.
            @Override
            public void onError(String error) {
                UtilsLog.logError(TAG4, error);
                LibErrors.dispatchErrorMessage(error, null);
                setRefreshing(false);
                setItems(new ArrayList<>());
            }

            @Override
            public void onSuccess(JSONObject jo) {
                setRefreshing(false);
                UtilsLog.logVerbose(TAG4, "report -> " + jo);

                ArrayList<CstObjReportDay> reportData = new ArrayList<>();
                // A response is used only when "status" is true. A null response or a false status
                // sends the "error" code (0 if missing) to LibErrors and leaves reportData empty.
                if ((jo != null) && jo.optBoolean("status", false)) {
                    JSONArray data = jo.optJSONArray("data");
                    if (data != null) {
                        /*
                         * Переводим дату запроса в список строк, которые нужно отобразить.
                         */
                        Map<Long, CstObjReportDay> reportDataMap = new HashMap<>();
                        // "objects" only sets the initial capacity. It falls back to 1 when
                        // missing.
                        ArrayList<CstObjReportDay> list = new ArrayList<>(jo.optInt("objects", 1));
                        for (int i = 0, c = data.length(); i < c; i++) {
                            // Entries that fromJson returns as null are skipped. An entry whose
                            // date repeats an earlier one replaces it in reportDataMap.
                            CstObjReportDay item = CstObjReportDay.fromJson(data.optJSONObject(i));
                            if (item != null) {
                                list.add(item);
                                reportDataMap.put(item.getDate(), item);
                            }
                        }

                        // With a filter set, the rows run from the end date's day start back to
                        // the start date's day start, one per calendar day. Days missing from the
                        // response become new CstObjReportDay(date). For example, a three-day
                        // range where only the middle day came back gives three rows, and the
                        // first and last are empty.
                        CstObjFilterDDate filterDate = settings.getDateFilter();
                        if (filterDate.isEnabled()) {
                            Collections.sort(list, LibSort.reportDayDateDescending);
                            Calendar currDate = Calendar.getInstance();
                            Calendar endDate = Calendar.getInstance();
                            currDate.setTimeInMillis(UtilsTimeProvider.getDayStartOf(filterDate.getEndDate()));
                            endDate.setTimeInMillis(UtilsTimeProvider.getDayStartOf(filterDate.getStartDate()));
                            do {
                                // The lookup matches only when an item's date equals exactly the
                                // millisecond the walk lands on. Any other item is not shown, and
                                // its day appears as an empty row.
                                if (reportDataMap.containsKey(currDate.getTimeInMillis())) {
                                    reportData.add(reportDataMap.get(currDate.getTimeInMillis()));
                                }
                                else {
                                    reportData.add(new CstObjReportDay(currDate.getTimeInMillis()));
                                }
                                // Calendar.add steps one calendar day back and keeps the local
                                // wall-clock time. The walk stays on day starts even across
                                // daylight-saving changes, which subtracting a fixed 86,400,000 ms
                                // would not do.
                                currDate.add(Calendar.DATE, -1);
                            } while (currDate.getTimeInMillis() >= endDate.getTimeInMillis());
                        }
                        else if (list.size() > 0) {

                            // Without a date filter, the span comes from the sorted data. The walk
                            // goes backwards from list[0]'s day to the last item's day, so the
                            // comparator must put the latest date first. If the response is empty,
                            // this block is skipped and the report is empty.
                            Collections.sort(list, LibSort.reportDayDateDescending);
                            Calendar currDate = Calendar.getInstance();
                            Calendar endDate = Calendar.getInstance();
                            currDate.setTimeInMillis(UtilsTimeProvider.getDayStartOf(list.get(0).getDate()));
                            endDate.setTimeInMillis(UtilsTimeProvider.getDayStartOf(list.get(list.size()-1).getDate()));
                            do {
                                if (reportDataMap.containsKey(currDate.getTimeInMillis())) {
                                    reportData.add(reportDataMap.get(currDate.getTimeInMillis()));
                                } else {
                                    reportData.add(new CstObjReportDay(currDate.getTimeInMillis()));
                                }
                                currDate.add(Calendar.DATE, -1);
                            } while (currDate.getTimeInMillis() >= endDate.getTimeInMillis());
                        }
                    }
                } else {
                    int error = (jo != null) ? jo.optInt("error", 0) : 0;
                    LibErrors.dispatchError(error, null);
                }

                // Called on every path, so an empty or failed response also clears the previous
                // rows.
                setItems(reportData);
            }
        });
    }

    /*
     * Callbacks
     * -------------------------------------------------------------------------------------------------------------
     */
    private void onDateSheetShow(DialogInterface dialog) {
        // On tablets the sheet takes the width of its content and the full height, instead of the
        // dialog's default size.
        if (App.isTablet()) {
            Window win = dateSheet.getWindow();
            if (win != null) {
                win.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Both dismiss and cancel clear the field, so a later click builds a fresh sheet instead of
     * reusing a closed one.
     */
    private void onDateSheetDismiss(DialogInterface dialog) {
        dateSheet = null;
    }

    private void onDateSheetCancel(DialogInterface dialog) {
        dateSheet = null;
    }

    private void onIndexSheetShow(DialogInterface dialog) {
        if (App.isTablet()) {
            Window win = indexSheet.getWindow();
            if (win != null) {
                win.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    private void onIndexSheetDismiss(DialogInterface dialog) {
        indexSheet = null;
    }

    private void onIndexSheetCancel(DialogInterface dialog) {
        indexSheet = null;
    }

    /**
     * Builds an enabled filter from the picked dates. The bounds are swapped when needed so start
     * comes before end. Start is set to the beginning of its day and end to the end of its day.
     * For example, picking the 10th and then the 3rd gives 00:00 on the 3rd to the end of the
     * 10th.
     */
    private void onDateRangeSet(DatePickerDialog view, int yearStart, int monthStart, int dayStart, int yearEnd,
                                int monthEnd, int dayEnd) {
        CstObjFilterDDate date = new CstObjFilterDDate();
        date.setEnabled(true);
        Calendar calendar = Calendar.getInstance();
        // Calendar.set(y, m, d) keeps the current hour, minute and second. The getDayStartOf and
        // getDayEndOf calls below remove them.
        calendar.set(yearStart, monthStart, dayStart);
        date.setStartDate(calendar.getTimeInMillis());
        calendar.set(yearEnd, monthEnd, dayEnd);
        long endTime = calendar.getTimeInMillis();
        // Equal days go to the else branch. Both bounds then hold the same moment before the day
        // normalisation.
        if (date.getStartDate() < endTime) {
            date.setEndDate(endTime);
        }
        else {
            date.setEndDate(date.getStartDate());
            date.setStartDate(endTime);
        }
        date.setStartDate(UtilsTimeProvider.getDayStartOf(date.getStartDate()));
        date.setEndDate(UtilsTimeProvider.getDayEndOf(date.getEndDate()));
        // The filter is stored before loadReport runs, so the request and the label both use the
        // new range.
        settings.setDateFilter(date);
        loadReport();
        updateDateLabel();
    }

    /**
     * Статический конструктор фрагмента.
     */
    public static FrgReportDay newInstance(Bundle xiArgs) {
        // The arguments go through the same keys ("ARG.settings", "ARG.list" and the filter key)
        // that onCreate reads when there is no saved state.
        FrgReportDay f = new FrgReportDay();
        f.setArguments(xiArgs);
        return f;
    }

    /**
     * Maps a row id from the metric sheet to a ReportIndex. An id not listed here leaves the
     * current metric unchanged.
     */
    private void applyReportIndex(int id) {
        switch (id) {
            case R.id.ll_sales_sum:
                settings.setReportIndex(CstObjReportSettingsDay.ReportIndex.SalesSum);
                break;
            case R.id.ll_returns_sum:
                settings.setReportIndex(CstObjReportSettingsDay.ReportIndex.ReturnsSum);
                break;
            case R.id.ll_sales_cost:
                settings.setReportIndex(CstObjReportSettingsDay.ReportIndex.SalesCost);
                break;
            case R.id.ll_returns_cost:
                settings.setReportIndex(CstObjReportSettingsDay.ReportIndex.ReturnsCost);
                break;
            case R.id.ll_profit:
                settings.setReportIndex(CstObjReportSettingsDay.ReportIndex.Profit);
                break;
            case R.id.ll_sales_count:
                settings.setReportIndex(CstObjReportSettingsDay.ReportIndex.SalesCount);
                break;
            case R.id.ll_returns_count:
                settings.setReportIndex(CstObjReportSettingsDay.ReportIndex.ReturnsCount);
                break;
            case R.id.ll_rent:
                settings.setReportIndex(CstObjReportSettingsDay.ReportIndex.Rent);
                break;
            case R.id.ll_margin:
                settings.setReportIndex(CstObjReportSettingsDay.ReportIndex.Margin);
                break;
        }
    }

    /**
     * Always stores a new filter object in settings. Presets copy the bounds computed in onCreate,
     * so updateDateLabel can recognise them by equality. An id not listed here still stores an
     * enabled filter that keeps the object's default bounds.
     */
    private void applyDatePreset(int id) {
        CstObjFilterDDate date = new CstObjFilterDDate();
        date.setEnabled(true);
        switch (id) {
            // "All time" stores a disabled filter. loadReport then sends its own fixed bounds, and
            // updateDateLabel shows the disabled text. The values stored here are not read from a
            // disabled filter in this file.
            case R.id.ll_dateAllTime:
                date.setStartDate(3);
                date.setEndDate(4133980799L);
                date.setEnabled(false);
                break;
            case R.id.ll_dateYesterday:
                date.setStartDate(yesterdayStart);
                date.setEndDate(yesterdayEnd);
                break;
            case R.id.ll_dateToday:
                date.setStartDate(todayStart);
                date.setEndDate(todayEnd);
                break;
            case R.id.ll_dateLastWeek:
                date.setStartDate(lastWeekStart);
                date.setEndDate(lastWeekEnd);
                break;
            case R.id.ll_dateLastMonth:
                date.setStartDate(lastMonthStart);
                date.setEndDate(lastMonthEnd);
                break;
            case R.id.ll_dateThisWeek:
                date.setStartDate(thisWeekStart);
                date.setEndDate(thisWeekEnd);
                break;
            case R.id.ll_dateThisMonth:
                date.setStartDate(thisMonthStart);
                date.setEndDate(thisMonthEnd);
                break;
        }
        settings.setDateFilter(date);
    }

    /*
     * Public
     * -------------------------------------------------------------------------------------------------------------
     */

    /**
     * Применить сохраненные фильтры.
     */
    @Override
    public void applyFilters(ArrayList xiFilters) {
        // A null argument keeps the current list. Store and staff are cleared first, so turning a
        // filter off removes its limit. Each active filter then sets its kind, and a later active
        // filter of the same kind replaces an earlier one. The icon shows as active if any filter
        // is active, and the report is always reloaded.
        if (xiFilters != null) {
            filters = xiFilters;
        }
        settings.setStore(null);
        settings.setStaff(null);
        if (filterButton != null) {
            filterButton.setImageResource(R.drawable.filter);
        }
        if (filters != null) {
            for (CstObjFilterParent filter : (ArrayList<CstObjFilterParent>) filters) {
                if (filter.isActive()) {
                    if (filterButton != null) {
                        filterButton.setImageResource(R.drawable.filter_active);
                    }
                    // Filter kinds other than STORE and STAFF only affect the icon.
                    switch (filter.getFilterType().getKind()) {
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

    /*
     * Callbacks
     * -------------------------------------------------------------------------------------------------------------
     */

    @Override
    public void onClick(View view) {
        // Handles clicks from the main layout and from both sheets. A null view becomes id 0,
        // which matches no case and is ignored.
        int id = (view != null) ? view.getId() : 0;
        switch (id) {
            case R.id.ll_date:
                showDateSheet();
                break;

            case R.id.ll_dateAllTime:
            case R.id.ll_dateToday:
            case R.id.ll_dateYesterday:
            case R.id.ll_dateThisWeek:
            case R.id.ll_dateLastWeek:
            case R.id.ll_dateThisMonth:
            case R.id.ll_dateLastMonth:
                // The sheet is dismissed and set to null here as well as in its listener, so the
                // field is already null when the report reloads.
                if (dateSheet != null) {
                    dateSheet.dismiss();
                    dateSheet = null;
                }
                // The preset must be applied before loadReport, because the request reads the date
                // filter from settings.
                applyDatePreset(id);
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
                // The title changes right away. The totals, chart and rows pick up the new metric
                // when setItems runs after the reload.
                applyReportIndex(id);
                loadReport();
                updateIndexTitle();
                break;
        }
    }

    /**
     * Creates the formats and preset bounds, then restores state. Saved state takes priority over
     * the arguments. Settings and filters fall back to defaults. The adapter is created before any
     * view exists, so setItems can notify it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Both formats use the default locale at creation time. They are not rebuilt if the locale
        // changes while the fragment exists.
        dayFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
        rangeFormat = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());

        todayStart = UtilsTimeProvider.getDayStart();
        todayEnd = UtilsTimeProvider.getDayEnd();

        yesterdayStart = UtilsTimeProvider.getDayStartAt(-1);
        yesterdayEnd = UtilsTimeProvider.getDayEndAt(-1);

        thisWeekStart = UtilsTimeProvider.getWeekStartNow();
        thisWeekEnd = UtilsTimeProvider.getWeekEndNow();

        lastWeekStart = UtilsTimeProvider.getWeekStart(-1);
        lastWeekEnd = UtilsTimeProvider.getWeekEnd(-1);

        thisMonthStart = UtilsTimeProvider.getMonthStartNow();
        thisMonthEnd = UtilsTimeProvider.getMonthEndNow();

        lastMonthStart = UtilsTimeProvider.getMonthStart(-1);
        lastMonthEnd = UtilsTimeProvider.getMonthEndAt(-1);

        /*
         * Восстанавливаем фильтры.
         */
        Bundle sb = (savedInstanceState != null) ? savedInstanceState : getArguments();
        // The filter key is a plain string shared with whoever supplies these arguments and saved
        // state, so it must match character for character.
        if (sb != null) {
            settings = (CstObjReportSettingsDay) sb.getSerializable("ARG.settings");
            mItems = (ArrayList<CstObjReportDay>) sb.getSerializable("ARG.list");
            filters = (ArrayList) sb.getSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS");
        }
        if (filters == null) {
            filters = new ArrayList();
            // The default list has one store filter, created with true, and one staff filter. The
            // filter button and applyFilters read these two.
            filters.add(new CstObjFilterDStore(true));
            filters.add(new CstObjFilterDStaff());
        }
        if (settings == null) {
            settings = new CstObjReportSettingsDay();
        }

        // Runs after the Bundle reads, so when saved state holds mItems, Bridge's copy replaces
        // the list read from "ARG.list".
        Bridge.restoreInstanceState(this, savedInstanceState);

        // Ensures mItems is non-null, because setItems, updateTotals and the adapter use it
        // without checks.
        if (mItems == null) {
            mItems = new ArrayList<>();
        }

        adapter = new ReportAdapter(getContext());
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the help menu. onOptionsItemSelected handles its single item.
        inflater.inflate(R.menu.m_help, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_report_day, container, false);
    }

    /**
     * Only ac_help is handled here. Every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != R.id.ac_help) {
            return super.onOptionsItemSelected(item);
        }

        Intent i = new Intent(this.getActivity(), ActHelp.class);
        // ActHelp receives the string resource id of this report's help text.
        i.putExtra("ARG.id", R.string.help_report_day);
        startActivity(i);

        return true;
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

    /**
     * Cancels pending requests tagged TAG4, so none is left running for this fragment after it
     * stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        UtilsHttpHelper.cancelRequests(TAG4);
    }

    /**
     * Closes any open sheet, so no dialog outlives the fragment.
     */
    @Override
    public void onDestroy() {
        if (dateSheet != null) {
            dateSheet.dismiss();
            dateSheet = null;
        }
        if (indexSheet != null) {
            indexSheet.dismiss();
            indexSheet = null;
        }
        super.onDestroy();
    }

    /**
     * Binds the views and listeners, sets the filter icon, and loads data only when there are no
     * rows yet. A restored list is shown without a new request. It then draws the labels, totals
     * and chart from the current state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.ll_date).setOnClickListener(this);
        view.findViewById(R.id.ll_reportIndex).setOnClickListener(this);

        totalValueView = view.findViewById(R.id.tv_totalValue);
        reportIndexView = view.findViewById(R.id.tv_reportIndex);
        countView = view.findViewById(R.id.tv_count);
        dateNameView = view.findViewById(R.id.tv_dateName);
        dateValueView = view.findViewById(R.id.tv_dateValue);

        filterButton = view.findViewById(R.id.btn_filter);
        filterButton.setOnClickListener(
                new View.OnClickListener() {
                    // Packs the current store and staff filters into a Bundle and passes it with
                    // request code 104 to frgListener. Filters of other kinds are not sent.
                    @Override public void onClick(View view) {
                        Bundle args = new Bundle();
                        for (CstObjFilterParent filter : (ArrayList<CstObjFilterParent>) filters) {
                            switch (filter.getFilterType().getKind()) {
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
                }
        );
        filterButton.setImageResource(R.drawable.filter);
        if (filters != null) {
            // Stops at the first active filter, because one is enough to show the active icon.
            for (CstObjFilterParent filter : (ArrayList<CstObjFilterParent>) filters) {
                if (filter.isActive()) {
                    filterButton.setImageResource(R.drawable.filter_active);
                    break;
                }
            }
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_list);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip re-measuring.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh reloads with the current settings. The indicator stops when either
        // callback calls setRefreshing(false).
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override public void onRefresh() {
                        loadReport();
                    }
                }
        );

        if (mItems.isEmpty()) {
            loadReport();
        }

        // Hidden at first. updateTotals below then shows it or the list, depending on whether
        // mItems is empty.
        emptyView = view.findViewById(R.id.lay_empty);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        updateDateLabel();
        updateIndexTitle();
        updateTotals();
        updateChart();
    }

    /*
     * Inner classes
     * -------------------------------------------------------------------------------------------------------------
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * One day row: the date and the selected metric's value. Tapping it opens the detail
         * screen.
         */
        private TextView indexView, nameView;

        private View rootView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            rootView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            // Position 0 is the chart, so adapter position 3 maps to mItems[2]. A
                            // position that falls outside the list after the shift is ignored, so
                            // a stale or header position does nothing.
                            int position = getAdapterPosition() - 1; // С учетом заголовка
                            if (position == RecyclerView.NO_POSITION) {
                                return;
                            }
                            if ((position < 0) || (position >= mItems.size())) {
                                return;
                            }
                            {
                                // The detail screen gets the report type, the tapped day and the
                                // current settings, so it opens with the same filters and metric.
                                Intent i = new Intent(getActivity(), ActDetailReport.class);
                                i.putExtra("ARG.type", reportType);
                                i.putExtra("ARG.data", mItems.get(position));
                                i.putExtra("ARG.settings", settings);
                                ContextCompat.startActivity(getActivity(), i, new Bundle());
                            }
                        }
                    }
            );

            // Настраиваем дочерние View.
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            indexView = (TextView) itemView.findViewById(R.id.tv_index);
        }

        public void showPlaceholder() {
            // Both fields show an em dash. bind calls this first so no text from a recycled row
            // stays.
            nameView.setText(R.string.smb_em_dash);
            indexView.setText(R.string.smb_em_dash);
        }

        /**
         * Привязать данные дня отчета к представлению ячейки.
         */
        public void bind(CstObjReportDay d) {
            // Resets to dashes first, so a null day or an unhandled metric shows placeholders.
            // Rent and Margin are passed as fractions, unlike the chart, which scales them by 100.
            showPlaceholder();
            if (d != null) {
                nameView.setText(adapter.dateFormat.format(d.getDate()));
                switch (settings.getReportIndex()) {
                    case SalesSum:
                        indexView.setText(UtilsConverter.formatCurrency(d.getSalesSum()));
                        break;
                    case ReturnsSum:
                        indexView.setText(UtilsConverter.formatCurrency(d.getReturnsSum()));
                        break;
                    case SalesCost:
                        indexView.setText(UtilsConverter.formatCurrency(d.getSalesCost()));
                        break;
                    case ReturnsCost:
                        indexView.setText(UtilsConverter.formatCurrency(d.getReturnsCost()));
                        break;
                    case Profit:
                        indexView.setText(UtilsConverter.formatCurrency(d.getProfit()));
                        break;
                    case SalesCount:
                        indexView.setText(UtilsConverter.formatNumberWithUnit(d.getSalesCount(), 0,
                                adapter.resources.getString(R.string.unit_unit)));
                        break;
                    case ReturnsCount:
                        indexView.setText(UtilsConverter.formatNumberWithUnit(d.getReturnsCount(), 0,
                                adapter.resources.getString(R.string.unit_unit)));
                        break;
                    case Rent:
                        indexView.setText(UtilsConverter.formatPercent(d.getRent(), 0));
                        break;
                    case Margin:
                        indexView.setText(UtilsConverter.formatPercent(d.getMargin(), 0));
                        break;
                }
            }
        }
    }

    /**
     * The adapter has one more position than mItems. Position 0 has type 1 and holds the chart,
     * and every other position has type 0 and shows mItems[position - 1].
     */
    private class ReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;
        private DateFormat dateFormat;
        private Resources resources;

        /**
         * Takes inflater and resources from the given context. The rows use the long date style of
         * the default locale.
         */
        public ReportAdapter(Context xiContext) {
            this.inflater = (LayoutInflater) xiContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.resources = xiContext.getResources();
            dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        }

        @Override
        public int getItemCount() {
            // Never returns less than 1, so the chart header row exists even with no data.
            return ((mItems != null) ? mItems.size() : 0) + 1;
        }

        /**
         * Only day rows are bound here. The chart is filled when its holder is created and later
         * through updateChart, not on bind.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == 0) {
                ((ItemViewHolder) holder).bind(mItems.get(position - 1));
            }
        }

        /**
         * Any view type other than 1 gets a day-row holder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType != 1) {
                return new ItemViewHolder(inflater.inflate(R.layout.cst_list_item_report_detail, parent, false));
            } else {
                return new ChartViewHolder(inflater.inflate(R.layout.layout_report_chart, parent, false));
            }
        }

        /**
         * Position 0 returns type 1 and every other position returns type 0.
         */
        @Override
        public int getItemViewType(int position) {
            switch (position) {
                default:
                    return 0;
                case 0:
                    return 1;
            }
        }

        /**
         * Stores its view in the fragment's chartView, so updateChart always draws into the latest
         * chart.
         */
        class ChartViewHolder extends RecyclerView.ViewHolder {

            public ChartViewHolder(View view) {
                super(view);
                chartView = (CSChartView) view;
                // While the chart reports an active touch, the RecyclerView is asked not to take
                // the gesture. The request is released on ACTION_UP. Returning false lets the
                // chart handle the event itself.
                chartView.setOnTouchListener(
                        new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (chartView.isTouchActive()) {
                                    recyclerView.requestDisallowInterceptTouchEvent(true);
                                }
                                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                                    recyclerView.requestDisallowInterceptTouchEvent(false);
                                }
                                return false;
                            }
                        }
                );
                // Fills the new chart with the current rows at once. Before this, updateChart had
                // no chart to draw into.
                updateChart();
            }
        }
    }
}
