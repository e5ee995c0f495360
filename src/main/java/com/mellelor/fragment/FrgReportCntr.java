/*
 * Shows one row per client or per supplier with a single chosen metric, plus a grand total, a date
 * filter and a sort order. All options live in one CstObjReportSettingsCntr. The date sheet, the
 * range picker and the metric sheet change it through onClick, and each change then calls
 * loadData. loadData posts the filter, copies the chosen metric of every returned entry into that
 * entry's total, and hands the rows to setItems. setItems resorts them through selectDefaultTab
 * and setSortType, and updateTotals refreshes the count, the grand total and the empty state.
 * onCreate must run before onViewCreated, because the view code uses the adapter, layout manager,
 * settings and preset date bounds that onCreate builds.
 */
package com.mellelor.fragment;

import android.app.Activity;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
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
import com.mellelor.cstobj.CstObjReportCntr;
import com.mellelor.cstobj.CstObjReportSettingsCntr;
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
import com.google.android.material.tabs.TabLayout;
import com.livefront.bridge.Bridge;

import icepick.State;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report screen for counterparties. The current SortType is read and written through getSortType
 * and setSortType, inherited from FrgReportBase. The fragment is also the click listener for the
 * two header rows and for every row of both bottom sheets, and it tells them apart by view id.
 */
public class FrgReportCntr extends FrgReportBase implements View.OnClickListener {

    /**
     * Used both as the log tag and as the tag of the HTTP requests sent by loadData, so onStop can
     * cancel all of them with this one value.
     */
    public static final String TAG11 = "FrgReportCntr";
    /**
     * Sent as "ARG.type" to the detail screen when a row is tapped, together with the row and the
     * settings.
     */
    public static final TypeReport reportType = new TypeReport(Enums.Reports.CNTR);

    @State
    ArrayList<CstObjReportCntr> mItems;

    /**
     * Built in onCreate so it exists before the RecyclerView is created in onViewCreated.
     */
    private ReportAdapter adapter;
    /**
     * Mutable report options shared by every part of the screen. onClick, selectIndex,
     * applyDateRange and the range picker write it; loadData, updateTotals, the labels and the
     * detail intent read it. It is never null after onCreate.
     */
    private CstObjReportSettingsCntr settings;

    /**
     * Formats preset labels without a year; custom ranges use dayMonthYearFormat so ranges across
     * years stay readable.
     */
    private SimpleDateFormat dayMonthFormat;
    private SimpleDateFormat dayMonthYearFormat;
    /**
     * Preset boundaries, computed once in onCreate and kept for the life of the fragment.
     * applyDateRange copies a pair into the filter. updateDateLabel recognizes a preset only by
     * exact equality with these values, so a filter saved on an earlier day no longer matches
     * after recreation and is labeled as a custom range.
     */
    private long todayStart;
    private long todayEnd;
    private long yesterdayStart;
    private long yesterdayEnd;
    private long thisWeekStart;
    private long thisWeekEnd;
    private long lastWeekStart;
    private long lastWeekEnd;
    private long thisMonthStart;
    private long thisMonthEnd;
    private long lastMonthStart;
    private long lastMonthEnd;

    /**
     * Created in onCreate; setSortType scrolls it to the top after every resort.
     */
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private View emptyLayout;

    /**
     * The open date sheet, or null. The dismiss and cancel listeners reset it, so onClick only
     * dismisses a sheet that is still showing.
     */
    private BottomSheetDialog dateSheet;
    private View nameSortArrow;
    private View indexSortArrow;
    /**
     * The open metric sheet, or null, kept in the same way as dateSheet.
     */
    private BottomSheetDialog indexSheet;
    private SwipeRefreshLayout swipeRefresh;
    private TextView totalValueText;
    private TextView reportIndexText;
    private TextView countText;
    private TabLayout sortTabs;
    private TextView dateNameText;
    private TextView dateValueText;

    @Override
    public void onClick(View v) {
        // A null view maps to id 0, which matches no case, so the click does nothing.
        int _id = (v != null) ? v.getId() : 0;
        switch (_id) {
            case R.id.ll_dateToday:
            case R.id.ll_dateYesterday:
            case R.id.ll_dateThisWeek:
            case R.id.ll_dateLastWeek:
            case R.id.ll_dateThisMonth:
            case R.id.ll_dateLastMonth:
            // Preset chosen: the sheet is closed first, then the filter is written, the data
            // reloaded and the label refreshed. applyDateRange must come before updateDateLabel,
            // because the label is derived from the new filter.
            case R.id.ll_dateAllTime: {
                if (dateSheet != null) {
                    dateSheet.dismiss();
                    dateSheet = null;
                }
                applyDateRange(_id);
                loadData();
                updateDateLabel();
                break;
            }
            // A custom range only closes the sheet and opens the picker. The reload and relabel
            // happen later, in the picker callback.
            case R.id.ll_dateRange: {
                if (dateSheet != null) {
                    dateSheet.dismiss();
                    dateSheet = null;
                }
                showDateRangePicker();
                break;
            }
            // Header row: each tap builds and shows a new date sheet.
            case R.id.ll_date: {
                showDateSheet();
                break;
            }
            case R.id.ll_count:
            case R.id.ll_average:
            case R.id.ll_returns:
            case R.id.ll_sumSales:
            case R.id.ll_sumReturns:
            case R.id.ll_sumCredit:
            // Metric chosen: selectIndex changes settings.getIndex, and loadData uses it to choose
            // the field copied into each row's total, so it must run before the reload.
            case R.id.ll_sumDebit: {
                if (indexSheet != null) {
                    indexSheet.dismiss();
                    indexSheet = null;
                }
                selectIndex(_id);
                loadData();
                updateReportIndexLabel();
                break;
            }
            // Header row for the metric; it opens a new metric sheet each time.
            case R.id.ll_reportIndex: {
                showIndexSheet();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Both formats follow the device locale, so month names appear in the user's language.
        dayMonthFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
        dayMonthYearFormat = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());

        //Today
        todayStart = UtilsTimeProvider.getDayStart();
        todayEnd = UtilsTimeProvider.getDayEnd();

        //Yesterday
        yesterdayStart = UtilsTimeProvider.getDayStartAt(-1);
        yesterdayEnd = UtilsTimeProvider.getDayEndAt(-1);

        //This week
        thisWeekStart = UtilsTimeProvider.getWeekStartNow();
        thisWeekEnd = UtilsTimeProvider.getWeekEndNow();

        //Last week
        lastWeekStart = UtilsTimeProvider.getWeekStart(-1);
        lastWeekEnd = UtilsTimeProvider.getWeekEnd(-1);

        //This month
        thisMonthStart = UtilsTimeProvider.getMonthStartNow();
        thisMonthEnd = UtilsTimeProvider.getMonthEndNow();

        //Last month
        lastMonthStart = UtilsTimeProvider.getMonthStart(-1);
        lastMonthEnd = UtilsTimeProvider.getMonthEndAt(-1);

        // Saved state takes priority over the creation arguments. On first creation the arguments
        // supply the settings and, optionally, a ready list under "ARG.list".
        Bundle _bundle = (savedInstanceState != null) ? savedInstanceState : getArguments();
        if (_bundle != null) {
            settings = (CstObjReportSettingsCntr) _bundle.getSerializable("ARG.settings");
            mItems = (ArrayList<CstObjReportCntr>) _bundle.getSerializable("ARG.list");
        }
        // Makes settings non-null for every later reader, even when there was no bundle or no key.
        if (settings == null) {
            settings = new CstObjReportSettingsCntr();
        }

        // Restores the @State fields after the manual reads; the null check below still covers the
        // case where neither source supplied a list.
        Bridge.restoreInstanceState(this, savedInstanceState);

        if (mItems == null) mItems = new ArrayList<>();
        // Created here rather than in the view callbacks, so setSortType can notify the adapter
        // and scroll the layout manager as soon as the view exists.
        adapter = new ReportAdapter(getContext());
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the help action handled in onOptionsItemSelected.
        inflater.inflate(R.menu.m_help, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_report_cntr, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ac_help: {
                Intent _intent = new Intent(getActivity(), ActHelp.class);
                // The help text depends on the list kind. For any other list value no "ARG.id"
                // extra is added, and the help screen starts without one.
                switch (settings.getList()) {
                    case Clients: {
                        _intent.putExtra("ARG.id", R.string.help_report_client);
                        break;
                    }
                    case Suppliers: {
                        _intent.putExtra("ARG.id", R.string.help_report_supplier);
                        break;
                    }
                }
                startActivity(_intent);
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only settings is written here by hand; mItems is saved by Bridge below, together with
        // the other @State fields.
        if (settings != null) outState.putSerializable("ARG.settings", settings);

        super.onSaveInstanceState(outState);
        Bridge.saveInstanceState(this, outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels pending requests sent under TAG11 once the fragment is no longer visible.
        UtilsHttpHelper.cancelRequests(TAG11);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameSortArrow = view.findViewById(R.id.iv_sortNameDirection);
        indexSortArrow = view.findViewById(R.id.iv_sortIndexDirection);

        ((TextView) view.findViewById(R.id.tv_sortName)).setText(R.string.title_sort_name);
        ((TextView) view.findViewById(R.id.tv_sortIndex)).setText(R.string.lbl_report_index);

        sortTabs = (TabLayout) view.findViewById(R.id.tab_sort);
        // Each tab toggles its own direction on both select and reselect. Tapping the name tab
        // repeatedly alternates between NameAZ and NameZA. Moving to the name tab while an index
        // order is current always starts at NameAZ.
        sortTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0: {
                        // For example, NameAZ becomes NameZA; any other type, including both index
                        // orders, becomes NameAZ.
                        if (getSortType() == SortType.NameAZ) {
                            setSortType(SortType.NameZA);
                        } else {
                            setSortType(SortType.NameAZ);
                        }
                        break;
                    }
                    case 1: {
                        // Same toggle for the metric column: Index09 becomes Index90, and anything
                        // else becomes Index09.
                        if (getSortType() == SortType.Index09) {
                            setSortType(SortType.Index90);
                        } else {
                            setSortType(SortType.Index09);
                        }
                        break;
                    }
                }
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
            }

            // Reselecting the current tab still flips the direction. selectDefaultTab relies on
            // this to reach NameAZ when the name tab is already selected.
            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0: {
                        if (getSortType() == SortType.NameAZ) {
                            setSortType(SortType.NameZA);
                        } else {
                            setSortType(SortType.NameAZ);
                        }
                        break;
                    }
                    case 1: {
                        if (getSortType() == SortType.Index09) {
                            setSortType(SortType.Index90);
                        } else {
                            setSortType(SortType.Index09);
                        }
                        break;
                    }
                }
            }
        });

        // Both header rows go to onClick, which opens the matching sheet.
        view.findViewById(R.id.ll_date).setOnClickListener(this);
        view.findViewById(R.id.ll_reportIndex).setOnClickListener(this);

        totalValueText = (TextView) view.findViewById(R.id.tv_totalValue);
        reportIndexText = (TextView) view.findViewById(R.id.tv_reportIndex);
        countText = (TextView) view.findViewById(R.id.tv_count);
        dateNameText = (TextView) view.findViewById(R.id.tv_dateName);
        dateValueText = (TextView) view.findViewById(R.id.tv_dateValue);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter reads mItems, so rows restored in onCreate appear as soon as it is attached.
        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // Pull to refresh repeats the request with the current settings; loadData turns the
        // spinner off in both callbacks.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        // A list restored from state or passed in the arguments is shown as is; only an empty list
        // triggers a request.
        if (mItems.isEmpty()) loadData();

        emptyLayout = view.findViewById(R.id.lay_empty);
        // Hidden until updateTotals below chooses between the list and the empty view based on
        // mItems.
        if (emptyLayout != null) emptyLayout.setVisibility(View.GONE);

        // Applies the default NameAZ sort to any restored rows and sets the arrows; it must run
        // after the arrows and sortTabs are bound above.
        selectDefaultTab();
        updateDateLabel();
        updateTotals();
        updateReportIndexLabel();
    }

    /**
     * The arguments may carry "ARG.settings" and "ARG.list", which onCreate reads.
     */
    public static FrgReportCntr newInstance(Bundle args) {
        FrgReportCntr fragment = new FrgReportCntr();
        fragment.setArguments(args);
        return fragment;
    }

    private void setRefreshing(boolean status) {
        // Does nothing while the swipe layout is not yet bound, so loadData can start before the
        // view is fully set up.
        if (swipeRefresh != null) swipeRefresh.setRefreshing(status);
    }

    private void loadData() {
        // The spinner stays on until onSuccess or onError turns it off.
        setRefreshing(true);
        final JSONObject jsonData = new JSONObject();
        try {
            CstObjFilterDDate filter = settings.getDateFilter();
            // The filter holds milliseconds and the request takes seconds, hence the division; for
            // example, a start of 1 700 000 000 000 ms is sent as 1 700 000 000. When the filter
            // is off, the fixed bounds that applyDateRange also stores for all time are sent
            // instead.
            jsonData.put("start", filter.isEnabled() ? filter.getStartDate() / 1000 : 3);
            jsonData.put("end", filter.isEnabled() ? filter.getEndDate() / 1000 : 4133980799L);
            // Only Clients maps to "clients"; every other list value is requested as "suppliers".
            jsonData.put("type", (settings.getList() == CstObjReportSettingsCntr.ReportList.Clients) ? "clients" : "suppliers");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request is tagged with TAG11 so onStop can cancel it. Both callbacks turn the
        // spinner off and end by replacing mItems through setItems, so a failed load leaves an
        // empty list rather than stale rows.
        UtilsHttpHelper.getCntrStatistic(TAG11, jsonData, 0, 1000, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onSuccess(final JSONObject responseObject) {
                setRefreshing(false);
                ArrayList<CstObjReportCntr> _items = new ArrayList<>();
                Resources res = App.getAppResources();
                // Rows are parsed only when "status" is true. A null response or a false status
                // goes to the error branch and still ends with an empty list.
                if ((responseObject != null) && responseObject.optBoolean("status", false)) {
                    JSONArray _array = responseObject.optJSONArray("data");
                    if (_array != null) {
                        CstObjReportCntr _report;
                        int _length = _array.length();
                        // Each pair of list kind and metric picks one field of the entry as its
                        // total, plus a unit for its description: counts get the unit string, and
                        // sums and averages get the "currency" setting. updateTotals later uses
                        // the first non-empty description as the unit of the grand total.
                        switch (settings.getList()) {
                            case Clients: {
                                switch (settings.getIndex()) {
                                    case Count: {
                                        for (int _i = 0; _i < _length; _i++) {
                                            // Entries that are not objects, or that fail to parse,
                                            // come back as null and are skipped, so the row count
                                            // can be lower than the array length.
                                            _report = CstObjReportCntr.fromJson(_array.optJSONObject(_i));
                                            if (_report != null) {
                                                _report.setTotal(_report.getSalesCount());
                                                _report.setDescription(res.getString(R.string.unit_unit));
                                                _items.add(_report);
                                            }
                                        }
                                        break;
                                    }
                                    // Each row shows its own average, but updateTotals computes
                                    // the grand average from sales sums and counts rather than
                                    // adding these row values.
                                    case Average: {
                                        for (int _i = 0; _i < _length; _i++) {
                                            _report = CstObjReportCntr.fromJson(_array.optJSONObject(_i));
                                            if (_report != null) {
                                                _report.setTotal(_report.getAverage());
                                                _report.setDescription(App.getSetting("currency"));
                                                _items.add(_report);
                                            }
                                        }
                                        break;
                                    }
                                    case ReturnCount: {
                                        for (int _i = 0; _i < _length; _i++) {
                                            _report = CstObjReportCntr.fromJson(_array.optJSONObject(_i));
                                            if (_report != null) {
                                                _report.setTotal(_report.getReturnSalesCount());
                                                _report.setDescription(res.getString(R.string.unit_unit));
                                                _items.add(_report);
                                            }
                                        }
                                        break;
                                    }
                                    case Sum: {
                                        for (int _i = 0; _i < _length; _i++) {
                                            _report = CstObjReportCntr.fromJson(_array.optJSONObject(_i));
                                            if (_report != null) {
                                                _report.setTotal(_report.getSalesSum());
                                                _report.setDescription(App.getSetting("currency"));
                                                _items.add(_report);
                                            }
                                        }
                                        break;
                                    }
                                    case ReturnSum: {
                                        for (int _i = 0; _i < _length; _i++) {
                                            _report = CstObjReportCntr.fromJson(_array.optJSONObject(_i));
                                            if (_report != null) {
                                                _report.setTotal(_report.getReturnSalesSum());
                                                _report.setDescription(App.getSetting("currency"));
                                                _items.add(_report);
                                            }
                                        }
                                        break;
                                    }
                                    case SumIncome: {
                                        for (int _i = 0; _i < _length; _i++) {
                                            _report = CstObjReportCntr.fromJson(_array.optJSONObject(_i));
                                            if (_report != null) {
                                                _report.setTotal(_report.getIncomeSum());
                                                _report.setDescription(App.getSetting("currency"));
                                                _items.add(_report);
                                            }
                                        }
                                        break;
                                    }
                                    case SumOutcome: {
                                        for (int _i = 0; _i < _length; _i++) {
                                            _report = CstObjReportCntr.fromJson(_array.optJSONObject(_i));
                                            if (_report != null) {
                                                _report.setTotal(_report.getOutcomeSum());
                                                _report.setDescription(App.getSetting("currency"));
                                                _items.add(_report);
                                            }
                                        }
                                        break;
                                    }
                                    // A metric with no branch is logged and leaves _items empty,
                                    // so the screen shows the empty state.
                                    default: {
                                        UtilsLog.logError(TAG11, "default: " + settings.getIndex());
                                    }
                                }
                                break;
                            }
                            // Suppliers have no Average branch, so that metric falls to the
                            // default below; showIndexSheet hides the average row for suppliers,
                            // so it is not offered there.
                            case Suppliers: {
                                switch (settings.getIndex()) {
                                    case Count: {
                                        for (int _i = 0; _i < _length; _i++) {
                                            _report = CstObjReportCntr.fromJson(_array.optJSONObject(_i));
                                            if (_report != null) {
                                                // Supplier counts and sums come from the purchase
                                                // fields; the income and outcome sums use the same
                                                // fields as for clients.
                                                _report.setTotal(_report.getPurchasesCount());
                                                _report.setDescription(res.getString(R.string.unit_unit));
                                                _items.add(_report);
                                            }
                                        }
                                        break;
                                    }
                                    case ReturnCount: {
                                        for (int _i = 0; _i < _length; _i++) {
                                            _report = CstObjReportCntr.fromJson(_array.optJSONObject(_i));
                                            if (_report != null) {
                                                _report.setTotal(_report.getReturnPurchasesCount());
                                                _report.setDescription(res.getString(R.string.unit_unit));
                                                _items.add(_report);
                                            }
                                        }
                                        break;
                                    }
                                    case Sum: {
                                        for (int _i = 0; _i < _length; _i++) {
                                            _report = CstObjReportCntr.fromJson(_array.optJSONObject(_i));
                                            if (_report != null) {
                                                _report.setTotal(_report.getPurchasesSum());
                                                _report.setDescription(App.getSetting("currency"));
                                                _items.add(_report);
                                            }
                                        }
                                        break;
                                    }
                                    case ReturnSum: {
                                        for (int _i = 0; _i < _length; _i++) {
                                            _report = CstObjReportCntr.fromJson(_array.optJSONObject(_i));
                                            if (_report != null) {
                                                _report.setTotal(_report.getReturnPurchasesSum());
                                                _report.setDescription(App.getSetting("currency"));
                                                _items.add(_report);
                                            }
                                        }
                                        break;
                                    }
                                    case SumIncome: {
                                        for (int _i = 0; _i < _length; _i++) {
                                            _report = CstObjReportCntr.fromJson(_array.optJSONObject(_i));
                                            if (_report != null) {
                                                _report.setTotal(_report.getIncomeSum());
                                                _report.setDescription(App.getSetting("currency"));
                                                _items.add(_report);
                                            }
                                        }
                                        break;
                                    }
                                    case SumOutcome: {
                                        for (int _i = 0; _i < _length; _i++) {
                                            _report = CstObjReportCntr.fromJson(_array.optJSONObject(_i));
                                            if (_report != null) {
                                                _report.setTotal(_report.getOutcomeSum());
                                                _report.setDescription(App.getSetting("currency"));
                                                _items.add(_report);
                                            }
                                        }
                                        break;
                                    }
                                    default: {
                                        UtilsLog.logError(TAG11, "default: " + settings.getIndex());
                                    }
                                }
                                break;
                            }
                            default: {
                                UtilsLog.logError(TAG11, "default: " + settings.getList());
                            }
                        }
                    }
                } else {
                    // A missing "error" key or a null response dispatches code 0.
                    final int _error = (responseObject != null) ? responseObject.optInt("error", 0) : 0;
                    LibErrors.dispatchError(_error, null);
                }
                // setItems resorts the rows and refreshes totals and visibility; updateTotals then
                // runs once more on the same list.
                setItems(_items);
                updateTotals();
            }

            @Override
            public void onError(final String errorMessage) {
                // Transport errors are logged, reported, and clear the list just as a false status
                // does.
                UtilsLog.logError(TAG11, errorMessage);
                LibErrors.dispatchErrorMessage(errorMessage, null);
                setRefreshing(false);
                setItems(new ArrayList<>());
                updateTotals();
            }
        });
    }

    /**
     * Always leaves the list in NameAZ order. Selecting tab 0 while another tab is current fires
     * onTabSelected, which turns any non-NameAZ type into NameAZ. If tab 0 is already selected,
     * select fires onTabReselected and flips the type: NameZA becomes NameAZ, but NameAZ becomes
     * NameZA, so the second select flips it back. In every case setSortType runs and resorts
     * mItems.
     */
    private void selectDefaultTab() {
        TabLayout.Tab _tab = sortTabs.getTabAt(0);
        if (_tab != null) {
            _tab.select();
            if (getSortType() != SortType.NameAZ) _tab.select();
        } else {
            // With no first tab the type is set directly, still NameAZ.
            setSortType(SortType.NameAZ);
        }
    }

    private void updateTotals() {
        // The count text always reflects the current size of mItems, including 0 after a failed
        // load.
        countText.setText(getString(R.string.fmt_list_item_count, Integer.toString(mItems.size())));
        double _total = 0;
        switch (settings.getIndex()) {
            // The grand average is weighted by sales count instead of averaging the rows. For
            // example, sums of 100 and 50 with counts of 3 and 2 give 150 / 5 = 30.00, not the
            // mean of 33.33 and 25. Sales fields are used for either list kind.
            case Average: {
                int _count = 0;
                double _forTotal = 0;
                for (CstObjReportCntr tmpReport : mItems) {
                    _forTotal += tmpReport.getSalesSum();
                    _count += tmpReport.getSalesCount();
                }
                // With no sales the text shows 0, and no division by zero occurs.
                if (_count == 0) {
                    totalValueText.setText(UtilsConverter.formatNumber(0));
                } else {
                    // Rounded to two decimals before formatting; with sums of 100 and 2 and counts
                    // of 3, 102 / 3 = 34.0 exactly, while 100 / 3 gives 33.33.
                    _total = UtilsConverter.roundTo((double) _forTotal / _count, 2);
                    totalValueText.setText(UtilsConverter.formatNumber(_total));
                }
                break;
            }
            default: {
                // The other metrics add the row totals. Totals of 12.5 and 7.5 with descriptions
                // "" and the currency give 20.0, shown with two decimals and that currency,
                // because the first non-empty description becomes the unit. An empty list gives 0
                // with no unit.
                String _currency = "";
                for (CstObjReportCntr tmpReport : mItems) {
                    _total += tmpReport.getTotal();
                    if (TextUtils.isEmpty(_currency) && !TextUtils.isEmpty(tmpReport.getDescription())) {
                        _currency = tmpReport.getDescription();
                    }
                }
                totalValueText.setText(UtilsConverter.formatWithUnit(_total, 2, _currency));
            }
        }

        // Switches between the list and the empty layout; the layout may not contain an empty
        // view, hence the null checks.
        if (mItems.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            if (emptyLayout != null) emptyLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            if (emptyLayout != null) emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new date sheet on each open. This fragment's onClick handles every row, closes the
     * sheet and applies the choice.
     */
    private void showDateSheet() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        Resources res = activity.getResources();
        // Inflated without a parent; the dialog supplies one in setContentView.
        View view = activity.getLayoutInflater().inflate(R.layout.bottom_sheet_date, null, false);
        view.findViewById(R.id.ll_dateToday).setOnClickListener(this);
        view.findViewById(R.id.ll_dateYesterday).setOnClickListener(this);
        view.findViewById(R.id.ll_dateThisWeek).setOnClickListener(this);
        view.findViewById(R.id.ll_dateLastWeek).setOnClickListener(this);
        view.findViewById(R.id.ll_dateThisMonth).setOnClickListener(this);
        view.findViewById(R.id.ll_dateLastMonth).setOnClickListener(this);
        view.findViewById(R.id.ll_dateRange).setOnClickListener(this);
        view.findViewById(R.id.ll_dateAllTime).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.tv_dateToday)).setText(dayMonthFormat.format(todayStart));
        ((TextView) view.findViewById(R.id.tv_dateYesterday)).setText(dayMonthFormat.format(yesterdayStart));
        ((TextView) view.findViewById(R.id.tv_dateThisWeek)).setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayMonthFormat.format(thisWeekStart), dayMonthFormat.format(thisWeekEnd)));
        ((TextView) view.findViewById(R.id.tv_dateLastWeek)).setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayMonthFormat.format(lastWeekStart), dayMonthFormat.format(lastWeekEnd)));
        ((TextView) view.findViewById(R.id.tv_dateThisMonth)).setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayMonthFormat.format(thisMonthStart), dayMonthFormat.format(thisMonthEnd)));
        ((TextView) view.findViewById(R.id.tv_dateLastMonth)).setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayMonthFormat.format(lastMonthStart), dayMonthFormat.format(lastMonthEnd)));
        dateSheet = new BottomSheetDialog(getContext());
        dateSheet.setContentView(view);
        // setContentView places the view inside the dialog's bottom-sheet container, so
        // view.getParent() is that container. A peek height equal to the screen height makes the
        // sheet open fully instead of partly.
        BottomSheetBehavior.from((View) view.getParent()).setHideable(true);
        BottomSheetBehavior.from((View) view.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);
        dateSheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // On tablets the window width shrinks to fit the content while keeping full
                // height.
                if (App.isTablet()) {
                    Window _window = dateSheet.getWindow();
                    if (_window != null) {
                        _window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                }
            }
        });
        // Resetting the field on dismiss and on cancel stops onClick from dismissing a sheet that
        // is already gone.
        dateSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                dateSheet = null;
            }
        });
        dateSheet.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                dateSheet = null;
            }
        });
        // Makes the container transparent so the inflated layout's own background shows.
        dateSheet.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
        dateSheet.show();
    }

    /**
     * Replaces the filter in settings with a new one built from the clicked preset. An id that
     * matches no case leaves an enabled filter with the dates a new CstObjFilterDDate starts with.
     */
    private void applyDateRange(final int resId) {
        CstObjFilterDDate _filter = new CstObjFilterDDate();
        _filter.setEnabled(true);

        switch (resId) {
            case R.id.ll_dateToday: {
                _filter.setStartDate(todayStart);
                _filter.setEndDate(todayEnd);
                break;
            }
            case R.id.ll_dateYesterday: {
                _filter.setStartDate(yesterdayStart);
                _filter.setEndDate(yesterdayEnd);
                break;
            }
            case R.id.ll_dateThisWeek: {
                _filter.setStartDate(thisWeekStart);
                _filter.setEndDate(thisWeekEnd);
                break;
            }
            case R.id.ll_dateLastWeek: {
                _filter.setStartDate(lastWeekStart);
                _filter.setEndDate(lastWeekEnd);
                break;
            }
            case R.id.ll_dateThisMonth: {
                _filter.setStartDate(thisMonthStart);
                _filter.setEndDate(thisMonthEnd);
                break;
            }
            case R.id.ll_dateLastMonth: {
                _filter.setStartDate(lastMonthStart);
                _filter.setEndDate(lastMonthEnd);
                break;
            }
            case R.id.ll_dateAllTime: {
                // Fixed bounds; the filter itself is switched off
                _filter.setStartDate(3);
                _filter.setEndDate(4133980799L);
                // With the filter disabled, loadData sends its own fixed bounds and
                // updateDateLabel shows the disabled title without formatting these dates.
                _filter.setEnabled(false);
                break;
            }
        }
        // The old filter object is replaced, not edited, so a detail intent already sent with the
        // old settings is not affected by later choices.
        settings.setDateFilter(_filter);
    }

    /**
     * Opens a two-date picker preset to today. Nothing changes until the picker's callback runs;
     * the callback builds the filter, reloads and relabels.
     */
    private void showDateRangePicker() {
        Calendar now = Calendar.getInstance();
        DatePickerDialog dpd = DatePickerDialog.newInstance((view, year, monthOfYear, dayOfMonth, yearEnd, monthOfYearEnd, dayOfMonthEnd) -> {
            CstObjFilterDDate _filter = new CstObjFilterDDate();
            _filter.setEnabled(true);
            Calendar _date = Calendar.getInstance();
            // Calendar months are zero-based, and set replaces only the date fields, so the
            // current time of day stays in both timestamps until they are normalized below.
            _date.set(year, monthOfYear, dayOfMonth);
            _filter.setStartDate(_date.getTimeInMillis());
            _date.set(yearEnd, monthOfYearEnd, dayOfMonthEnd);
            long _tmpDate = _date.getTimeInMillis();
            // Swap the bounds if the end was picked before the start
            if (_filter.getStartDate() < _tmpDate) {
                _filter.setEndDate(_tmpDate);
            } else {
                // Equal dates also end up here, with start and end on the same instant. For
                // example, picking the 10th and then the 5th gives a start on the 5th and an end
                // on the 10th.
                _filter.setEndDate(_filter.getStartDate());
                _filter.setStartDate(_tmpDate);
            }
            // Stretches the bounds to whole days before storing them. If the result exactly equals
            // a preset pair, updateDateLabel shows that preset's name instead of the range.
            _filter.setStartDate(UtilsTimeProvider.toDayStart(_filter.getStartDate()));
            _filter.setEndDate(UtilsTimeProvider.toDayEnd(_filter.getEndDate()));
            settings.setDateFilter(_filter);
            loadData();
            updateDateLabel();
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        dpd.setAutoHighlight(true);
        // Shown through the platform fragment manager of the hosting activity.
        dpd.show(getActivity().getFragmentManager(), "");
    }

    /**
     * Picks the label by comparing the stored bounds with the preset fields from onCreate. Any
     * pair that matches none of them, including a range picked by hand, is shown as a range with
     * years.
     */
    private void updateDateLabel() {
        Resources res = App.getAppResources();
        CstObjFilterDDate _filter = settings.getDateFilter();
        long _start = _filter.getStartDate(), _end = _filter.getEndDate();
        // Returns early while the view is not bound; onViewCreated fills the label again once it
        // is.
        if ((dateNameText == null) || (dateValueText == null)) return;

        // A disabled filter shows only the disabled title and clears the value text.
        if (!_filter.isEnabled()) {
            dateNameText.setText(R.string.filter_date_range_disable);
            dateValueText.setText("");
        } else {
            // The checks run from today to last month and the first match wins; single days show
            // one date, and longer presets show start and end joined by the dash format.
            if ((_start == todayStart) && (_end == todayEnd)) {
                dateNameText.setText(res.getString(R.string.filter_date_range_today) + ": ");
                dateValueText.setText(dayMonthFormat.format(_start));
            } else if ((_start == yesterdayStart) && (_end == yesterdayEnd)) {
                dateNameText.setText(res.getString(R.string.filter_date_range_yesterday) + ": ");
                dateValueText.setText(dayMonthFormat.format(_start));
            } else if ((_start == thisWeekStart) && (_end == thisWeekEnd)) {
                dateNameText.setText(res.getString(R.string.filter_date_range_thisweek) + ": ");
                dateValueText.setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayMonthFormat.format(_start), dayMonthFormat.format(_end)));
            } else if ((_start == lastWeekStart) && (_end == lastWeekEnd)) {
                dateNameText.setText(res.getString(R.string.filter_date_range_lastweek) + ": ");
                dateValueText.setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayMonthFormat.format(_start), dayMonthFormat.format(_end)));
            } else if ((_start == thisMonthStart) && (_end == thisMonthEnd)) {
                dateNameText.setText(res.getString(R.string.filter_date_range_thismonth) + ": ");
                dateValueText.setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayMonthFormat.format(_start), dayMonthFormat.format(_end)));
            } else if ((_start == lastMonthStart) && (_end == lastMonthEnd)) {
                dateNameText.setText(res.getString(R.string.filter_date_range_lastmonth) + ": ");
                dateValueText.setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayMonthFormat.format(_start), dayMonthFormat.format(_end)));
            } else {
                dateNameText.setText(res.getString(R.string.filter_date_range_range) + ": ");
                dateValueText.setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayMonthYearFormat.format(_start), dayMonthYearFormat.format(_end)));
            }
        }
    }

    /**
     * Builds the metric sheet anew on each open; its rows go to onClick, which calls selectIndex.
     */
    private void showIndexSheet() {
        Activity activity = getActivity();
        if (activity == null) return;
        View view = activity.getLayoutInflater().inflate(R.layout.bottom_sheet_report_cntr_index, null, false);
        view.findViewById(R.id.ll_count).setOnClickListener(this);
        view.findViewById(R.id.ll_average).setOnClickListener(this);
        view.findViewById(R.id.ll_returns).setOnClickListener(this);
        view.findViewById(R.id.ll_sumSales).setOnClickListener(this);
        view.findViewById(R.id.ll_sumReturns).setOnClickListener(this);
        view.findViewById(R.id.ll_sumCredit).setOnClickListener(this);
        view.findViewById(R.id.ll_sumDebit).setOnClickListener(this);

        // For suppliers the average row is hidden, and the sales captions are replaced with
        // purchase captions; clients keep the texts from the layout.
        switch (settings.getList()) {
            case Suppliers: {
                view.findViewById(R.id.ll_average).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.tv_count)).setText(R.string.report_index_purchases);
                ((TextView) view.findViewById(R.id.tv_returns)).setText(R.string.report_index_return_purchases);
                ((TextView) view.findViewById(R.id.tv_sumSales)).setText(R.string.report_index_sum_purchases);
                ((TextView) view.findViewById(R.id.tv_sumReturns)).setText(R.string.report_index_sum_return_purchases);
                break;
            }
        }

        indexSheet = new BottomSheetDialog(getContext());
        indexSheet.setContentView(view);
        BottomSheetBehavior.from((View) view.getParent()).setHideable(true);
        // Same full-height opening as the date sheet.
        BottomSheetBehavior.from((View) view.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);
        // These listeners do the same work as the anonymous listeners in showDateSheet.
        indexSheet.setOnShowListener((dialog) -> adjustIndexSheetWindow(dialog));
        indexSheet.setOnDismissListener((dialog) -> onIndexSheetDismissed(dialog));
        indexSheet.setOnCancelListener((dialog) -> this.onIndexSheetCancelled(dialog));
        indexSheet.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
        indexSheet.show();
    }

    /**
     * Resets the field so onClick does not dismiss a sheet that is already closed.
     */
    private void onIndexSheetCancelled(final DialogInterface dialog) {
        indexSheet = null;
    }

    private void onIndexSheetDismissed(final DialogInterface dialog) {
        indexSheet = null;
    }

    /**
     * On tablets, narrows the sheet window to its content while keeping full height.
     */
    private void adjustIndexSheetWindow(final DialogInterface dialog) {
        if (App.isTablet()) {
            Window _window = indexSheet.getWindow();
            if (_window != null) {
                _window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Maps a row id to a metric. Credit maps to SumOutcome and debit to SumIncome, matching the
     * captions that updateReportIndexLabel shows for those metrics. An unknown id leaves the
     * metric unchanged.
     */
    private void selectIndex(final int indexResId) {
        switch (indexResId) {
            case R.id.ll_count: {
                settings.setIndex(CstObjReportSettingsCntr.ReportIndex.Count);
                break;
            }
            case R.id.ll_average: {
                settings.setIndex(CstObjReportSettingsCntr.ReportIndex.Average);
                break;
            }
            case R.id.ll_returns: {
                settings.setIndex(CstObjReportSettingsCntr.ReportIndex.ReturnCount);
                break;
            }
            case R.id.ll_sumSales: {
                settings.setIndex(CstObjReportSettingsCntr.ReportIndex.Sum);
                break;
            }
            case R.id.ll_sumReturns: {
                settings.setIndex(CstObjReportSettingsCntr.ReportIndex.ReturnSum);
                break;
            }
            case R.id.ll_sumCredit: {
                settings.setIndex(CstObjReportSettingsCntr.ReportIndex.SumOutcome);
                break;
            }
            case R.id.ll_sumDebit: {
                settings.setIndex(CstObjReportSettingsCntr.ReportIndex.SumIncome);
                break;
            }
        }
    }

    /**
     * Count, ReturnCount and ReturnSum choose their caption by list kind; the other metrics use
     * one caption for both kinds.
     */
    private void updateReportIndexLabel() {
        switch (settings.getIndex()) {
            case Count: {
                if (settings.getList() == CstObjReportSettingsCntr.ReportList.Clients) {
                    reportIndexText.setText(R.string.report_index_sales);
                } else {
                    reportIndexText.setText(R.string.report_index_purchases);
                }
                break;
            }
            case Average: {
                reportIndexText.setText(R.string.report_index_average);
                break;
            }
            case ReturnCount: {
                if (settings.getList() == CstObjReportSettingsCntr.ReportList.Clients) {
                    reportIndexText.setText(R.string.report_index_return_sales);
                } else {
                    reportIndexText.setText(R.string.report_index_return_purchases);
                }
                break;
            }
            case Sum: {
                reportIndexText.setText(R.string.report_index_sum_sales);
                break;
            }
            case ReturnSum: {
                if (settings.getList() == CstObjReportSettingsCntr.ReportList.Clients) {
                    reportIndexText.setText(R.string.report_index_sum_return_sales);
                } else {
                    reportIndexText.setText(R.string.report_index_sum_return_purchases);
                }
                break;
            }
            case SumIncome: {
                reportIndexText.setText(R.string.report_index_sum_debit);
                break;
            }
            case SumOutcome: {
                reportIndexText.setText(R.string.report_index_sum_credit);
                break;
            }
            // An unknown metric is logged and shown as a dash.
            default: {
                UtilsLog.logError(TAG11, "default: " + settings.getIndex());
                reportIndexText.setText(R.string.smb_em_dash);
            }
        }
    }

    /**
     * Copies the new rows into the existing list instead of replacing the reference, because the
     * adapter reads mItems directly. It then resorts and refreshes totals. Null or empty input
     * leaves the list empty.
     */
    private void setItems(final ArrayList<CstObjReportCntr> items) {
        mItems.clear();
        if ((items != null) && !items.isEmpty()) mItems.addAll(items);
        selectDefaultTab();
        updateTotals();
    }

    /**
     * Stores the type in the base class, then shows the matching direction arrow, sorts mItems in
     * place with the LibSort comparator for that type, redraws and scrolls to the top. It needs
     * the arrows from onViewCreated and the adapter and layout manager from onCreate.
     */
    @Override
    public void setSortType(final SortType sortType) {
        super.setSortType(sortType);
        switch (sortType) {
            case NameAZ: {
                nameSortArrow.setVisibility(View.VISIBLE);
                indexSortArrow.setVisibility(View.GONE);
                ViewCompat.animate(nameSortArrow).rotation(0);
                // Sorting in place keeps the same list the adapter reads, so the notify call below
                // is enough to show the new order.
                Collections.sort(mItems, LibSort.reportCntrNameAscending);
                break;
            }
            case NameZA: {
                nameSortArrow.setVisibility(View.VISIBLE);
                indexSortArrow.setVisibility(View.GONE);
                ViewCompat.animate(nameSortArrow).rotation(180);
                Collections.sort(mItems, LibSort.reportCntrNameDescending);
                break;
            }
            case Index09: {
                nameSortArrow.setVisibility(View.GONE);
                indexSortArrow.setVisibility(View.VISIBLE);
                ViewCompat.animate(indexSortArrow).rotation(0);
                Collections.sort(mItems, LibSort.reportCntrValueDescending);
                break;
            }
            case Index90: {
                nameSortArrow.setVisibility(View.GONE);
                indexSortArrow.setVisibility(View.VISIBLE);
                ViewCompat.animate(indexSortArrow).rotation(180);
                Collections.sort(mItems, LibSort.reportCntrValueAscending);
                break;
            }
            // An unknown type is logged; the list keeps its order but is still redrawn below.
            default: {
                UtilsLog.logError(TAG11, "default: " + sortType);
            }
        }
        // A full refresh, because sorting can move every row.
        adapter.notifyDataSetChanged();
        layoutManager.scrollToPosition(0);
    }

    /**
     * Adapter over the fragment's mItems with no copy of its own, so every change to mItems has to
     * be followed by a notify call; setItems gets one through selectDefaultTab and setSortType.
     */
    private class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ItemViewHolder> {

        private LayoutInflater inflater;

        public ReportAdapter(final Context context) {
            // Uses the context passed from onCreate, which must be non-null at that point.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            private View rowView;
            private TextView nameText;
            private TextView indexText;

            public ItemViewHolder(View view) {
                super(view);
                rowView = view;
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // getAdapterPosition returns NO_POSITION for a row being removed or not
                        // yet laid out; the range check also guards against mItems having shrunk.
                        // Only a valid row opens the detail screen.
                        int _position = getAdapterPosition();
                        if ((_position != RecyclerView.NO_POSITION) && (_position >= 0) && (_position < mItems.size())) {
                            Intent _intent = new Intent(getActivity(), ActDetailReport.class);
                            // The detail screen receives the report type, the tapped row and the
                            // current settings, including the date filter the rows were loaded
                            // with.
                            _intent.putExtra("ARG.type", reportType);
                            _intent.putExtra("ARG.data", mItems.get(_position));
                            _intent.putExtra("ARG.settings", settings);
                            ContextCompat.startActivity(getActivity(), _intent, new Bundle());
                        }
                    }
                });

                nameText = (TextView) view.findViewById(R.id.tv_name);
                indexText = (TextView) view.findViewById(R.id.tv_index);
            }

            /**
             * Dashes are set first, so a recycled row never shows the previous item's values when
             * the item is null.
             */
            public void resetViews() {
                nameText.setText(R.string.smb_em_dash);
                indexText.setText(R.string.smb_em_dash);
            }

            public void bind(CstObjReportCntr item) {
                resetViews();
                if (item != null) {
                    nameText.setText(item.getName());
                    // Shows the total with two decimals and the unit that loadData stored in the
                    // description.
                    indexText.setText(UtilsConverter.formatWithUnit(item.getTotal(), 2, item.getDescription()));
                }
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Rows are inflated into the parent for layout parameters but not attached;
            // RecyclerView attaches them itself.
            return new ItemViewHolder(inflater.inflate(R.layout.cst_list_item_report_detail, parent, false));
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            // The position is within range because getItemCount reads the same list.
            holder.bind(mItems.get(position));
        }

        @Override
        public int getItemCount() {
            // Guarded against null even though onCreate always assigns mItems before the adapter
            // is attached.
            return (mItems != null) ? mItems.size() : 0;
        }
    }
}
