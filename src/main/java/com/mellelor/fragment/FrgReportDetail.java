/*
 * Shows a sales report as a list of rows (products, sets or categories) loaded from the server for
 * a date range, a set of filters and the current product group, with a total, sorting, search and
 * drill-down into groups. The date and index bottom sheets, the filter screen, the display-mode
 * button, the path bar and the list rows all change settings, groupId or groupMode and then call
 * loadReport. The loadReport callback hands the parsed rows to setItems, which refills mItems and
 * mItemsFiltered, resets the sort to name A–Z, reapplies any search and recomputes the total.
 * ReportAdapter renders mItemsFiltered directly. Because that shared state is read everywhere,
 * onCreate always creates settings, filters and both lists before onViewCreated wires the views.
 */
package com.mellelor.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.posservice.app.R;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.mellelor.App;
import com.mellelor.activity.ActBarcode;
import com.mellelor.activity.ActBase;
import com.mellelor.activity.ActDetailReport;
import com.mellelor.activity.ActHelp;
import com.mellelor.activity.ActHmsBCIntoPref;
import com.mellelor.cstobj.CstObjFilterDClient;
import com.mellelor.cstobj.CstObjFilterDDate;
import com.mellelor.cstobj.CstObjFilterDStaff;
import com.mellelor.cstobj.CstObjFilterDStore;
import com.mellelor.cstobj.CstObjFilterParent;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjReportDetail;
import com.mellelor.cstobj.CstObjReportSettingsDetail;
import com.mellelor.lib.LibCons;
import com.mellelor.lib.LibErrors;
import com.mellelor.lib.LibSort;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeReport;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsPermissionChecker;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.appbar.AppBarLayout;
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

public class FrgReportDetail
        extends FrgReportBase
        implements View.OnClickListener {
    /**
     * Sent as "ARG.type" to ActDetailReport, together with the tapped row and the current
     * settings, whenever a row opens the detail screen.
     */
    public static final TypeReport reportType = new TypeReport(Enums.Reports.DETAIL);
    /**
     * Used both as the log tag and as the request tag for every call in loadReport, so onStop can
     * cancel all of this fragment's report requests with this one value.
     */
    public static final String TAG5 = "FrgReportDetail";
    // UI
    private AppBarLayout appBar;
    /**
     * Null until onViewCreated runs, which is why setRefreshing checks it before use.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * pathScroll and pathLayout form the breadcrumb bar of drilled-into groups. The first child of
     * pathLayout is always the home item added for group "0", and the path click handler never
     * removes it.
     */
    private HorizontalScrollView pathScroll;
    private LinearLayout pathLayout;
    private RecyclerView recyclerView;
    private TabLayout sortTabs;
    private View sortNameArrow;
    private View sortIndexArrow;
    private TextView totalValueText;
    private TextView reportIndexText;
    private TextView countText;
    /**
     * Not every layout is assumed to contain this view, so every use checks it for null.
     */
    private View emptyView;
    private TextView dateNameText;
    private TextView dateValueText;
    private ImageButton filterButton;
    private ImageButton displayModeButton;
    // Data
    private ReportAdapter adapter;
    private LinearLayoutManager layoutManager;
    @State
    ArrayList<CstObjReportDetail> mItems;
    /**
     * The rows actually shown: the search subset of mItems, sorted in place by setSortType. The
     * adapter reads this list directly, so each change to it must be followed by
     * notifyDataSetChanged.
     */
    @State
    ArrayList<CstObjReportDetail> mItemsFiltered;
    /**
     * Tinted once in onViewCreated and shared by every non-home breadcrumb item as its leading
     * icon.
     */
    private Drawable arrowDrawable;
    /**
     * Holds the report list type, the chosen index, the date filter and the store, client,
     * supplier and staff selections. It is never null after onCreate, and it is passed to
     * ActDetailReport.
     */
    private CstObjReportSettingsDetail settings;
    /**
     * Each sheet field is non-null only while its sheet is showing. The dismiss and cancel
     * listeners reset it, so onClick can dismiss only a live sheet.
     */
    private BottomSheetDialog dateSheet;
    private BottomSheetDialog indexSheet;
    /**
     * Preset day, week and month bounds in epoch milliseconds, computed once in onCreate. The date
     * sheet labels use them, and updateDateLabel recognises a preset only by exact equality with a
     * start/end pair.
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
     * dayMonthFormat labels the presets. dayMonthYearFormat is used only for custom ranges, which
     * may span years.
     */
    private SimpleDateFormat dayMonthFormat;
    private SimpleDateFormat dayMonthYearFormat;
    // Data
    private ArrayList filters;
    /**
     * When false, loadReport adds "no_group" to the JSON request. The display-mode button toggles
     * it, and it survives recreation through the saved state.
     */
    private boolean groupMode = true;
    private boolean showFilterBadge = true;
    /**
     * "0" (or empty) means the root level. Any other value is the product id of the group drilled
     * into; loadReport sends "0" as the number 0 and other ids as strings.
     */
    private String groupId = "0";

    /**
     * Arguments are read in onCreate only when there is no saved instance state.
     */
    public static FrgReportDetail newInstance(Bundle args) {
        FrgReportDetail fragment = new FrgReportDetail();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the settings under "ARG.settings", the key onCreate reads from the arguments on a
     * first creation.
     */
    public static FrgReportDetail newInstanceForSettings(
            CstObjReportSettingsDetail reportSettings
    ) {
        Bundle args = new Bundle();
        args.putSerializable("ARG.settings", reportSettings);
        return newInstance(args);
    }

    /**
     * Clearing the field tells onClick that no date sheet is showing any more.
     */
    private void onDateSheetDismissed(DialogInterface dialogInterface) {
        dateSheet = null;
    }

    private void onDateSheetCancelled(DialogInterface dialogInterface) {
        dateSheet = null;
    }

    /**
     * Runs when the sheet is shown. On tablets the window is resized to wrap its content width and
     * fill the height; on phones the window keeps its default size.
     */
    private void adjustDateSheetWindow(DialogInterface dialogInterface) {
        if (App.isTablet()) {
            Window window = dateSheet.getWindow();
            if (window != null) {
                window.setLayout(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
            }
        }
    }

    /**
     * A new sheet is inflated each time it opens. Every row routes its click to this fragment's
     * onClick, which applies the choice and dismisses the sheet. Without an attached activity
     * nothing is shown.
     */
    private void showDateSheet() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Resources resources = activity.getResources();
        View sheetView = activity.getLayoutInflater()
                .inflate(R.layout.bottom_sheet_date, null, false);
        sheetView.findViewById(R.id.ll_dateToday)
                .setOnClickListener(this);
        sheetView.findViewById(R.id.ll_dateYesterday)
                .setOnClickListener(this);
        sheetView.findViewById(R.id.ll_dateThisWeek)
                .setOnClickListener(this);
        sheetView.findViewById(R.id.ll_dateLastWeek)
                .setOnClickListener(this);
        sheetView.findViewById(R.id.ll_dateThisMonth)
                .setOnClickListener(this);
        sheetView.findViewById(R.id.ll_dateLastMonth)
                .setOnClickListener(this);
        sheetView.findViewById(R.id.ll_dateRange)
                .setOnClickListener(this);
        sheetView.findViewById(R.id.ll_dateAllTime)
                .setOnClickListener(this);
        // The single-day rows show only their start date, while the week and month rows show
        // "start – end" through the em-dash format string.
        TextView startDateText = sheetView.findViewById(R.id.tv_dateToday);
        startDateText.setText(dayMonthFormat.format(todayStart));
        startDateText = sheetView.findViewById(R.id.tv_dateYesterday);
        startDateText.setText(dayMonthFormat.format(yesterdayStart));
        TextView startEndDateText = sheetView.findViewById(R.id.tv_dateThisWeek);
        startEndDateText.setText(resources.getString(
                R.string.fmt_key_value_smb_em_dash,
                dayMonthFormat.format(thisWeekStart),
                dayMonthFormat.format(thisWeekEnd)
        ));
        startEndDateText = sheetView.findViewById(R.id.tv_dateLastWeek);
        startEndDateText.setText(resources.getString(
                R.string.fmt_key_value_smb_em_dash,
                dayMonthFormat.format(lastWeekStart),
                dayMonthFormat.format(lastWeekEnd)
        ));
        startEndDateText = sheetView.findViewById(R.id.tv_dateThisMonth);
        startEndDateText.setText(resources.getString(
                R.string.fmt_key_value_smb_em_dash,
                dayMonthFormat.format(thisMonthStart),
                dayMonthFormat.format(thisMonthEnd)
        ));
        startEndDateText = sheetView.findViewById(R.id.tv_dateLastMonth);
        startEndDateText.setText(resources.getString(
                R.string.fmt_key_value_smb_em_dash,
                dayMonthFormat.format(lastMonthStart),
                dayMonthFormat.format(lastMonthEnd)
        ));
        // The peek height is set to the full display height so the sheet opens fully expanded
        // instead of half-peeked, and setHideable allows a swipe down to dismiss it.
        dateSheet = new BottomSheetDialog(getContext());
        dateSheet.setContentView(sheetView);
        BottomSheetBehavior.from((View) sheetView.getParent())
                .setHideable(true);
        BottomSheetBehavior.from((View) sheetView.getParent())
                .setPeekHeight(App.getDisplayMetrics().heightPixels);
        // The show, dismiss and cancel listeners keep dateSheet in step with what is actually on
        // screen.
        dateSheet.setOnShowListener(
                (final DialogInterface dialogInterface) -> adjustDateSheetWindow(dialogInterface)
        );
        dateSheet.setOnDismissListener(
                (final DialogInterface dialogInterface) -> onDateSheetDismissed(dialogInterface)
        );
        dateSheet.setOnCancelListener(
                (final DialogInterface dialogInterface) -> onDateSheetCancelled(dialogInterface)
        );
        // Makes the Material sheet container transparent so only the inflated layout's own
        // background is drawn.
        dateSheet.getWindow().findViewById(R.id.design_bottom_sheet)
                .setBackgroundResource(android.R.color.transparent);
        dateSheet.show();
    }

    private void onIndexSheetDismissed(DialogInterface dialogInterface) {
        indexSheet = null;
    }

    private void onIndexSheetCancelled(DialogInterface dialogInterface) {
        indexSheet = null;
    }

    private void adjustIndexSheetWindow(DialogInterface dialogInterface) {
        if (App.isTablet()) {
            Window window = indexSheet.getWindow();
            if (window != null) {
                window.setLayout(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
            }
        }
    }

    /**
     * Built the same way as showDateSheet. Its rows set the report index through onClick and
     * applyIndexChoice.
     */
    private void showIndexSheet() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.getResources();
        View sheetView = activity.getLayoutInflater()
                .inflate(R.layout.bottom_sheet_report_detail_index, null, false);
        sheetView.findViewById(R.id.ll_salesPcs)
                .setOnClickListener(this);
        sheetView.findViewById(R.id.ll_revenue)
                .setOnClickListener(this);
        sheetView.findViewById(R.id.ll_averagePcs)
                .setOnClickListener(this);
        sheetView.findViewById(R.id.ll_cost)
                .setOnClickListener(this);
        sheetView.findViewById(R.id.ll_profit)
                .setOnClickListener(this);
        sheetView.findViewById(R.id.ll_rent)
                .setOnClickListener(this);
        sheetView.findViewById(R.id.ll_margin)
                .setOnClickListener(this);
        TextView indexName = sheetView.findViewById(R.id.tv_salesPcs);
        // For set reports the count row is labelled in sets. Every other list type uses the
        // generic pieces label, matching updateIndexLabel.
        switch (settings.getReportList()) {
            case Set:
                indexName.setText(R.string.report_index_sales_sets_pcs);
                break;
            case Category:
            case InventoryService:
            default:
                indexName.setText(R.string.report_index_sales_pcs);
                break;
        }
        indexSheet = new BottomSheetDialog(getContext());
        indexSheet.setContentView(sheetView);
        BottomSheetBehavior.from((View) sheetView.getParent())
                .setHideable(true);
        BottomSheetBehavior.from((View) sheetView.getParent())
                .setPeekHeight(App.getDisplayMetrics().heightPixels);
        indexSheet.setOnShowListener(
                (final DialogInterface dialogInterface) -> adjustIndexSheetWindow(dialogInterface)
        );
        indexSheet.setOnDismissListener(
                (final DialogInterface dialogInterface) -> onIndexSheetDismissed(dialogInterface)
        );
        indexSheet.setOnCancelListener(
                (final DialogInterface dialogInterface) -> onIndexSheetCancelled(dialogInterface)
        );
        indexSheet.getWindow().findViewById(R.id.design_bottom_sheet)
                .setBackgroundResource(android.R.color.transparent);
        indexSheet.show();
    }

    private static void doNothing() {
    }

    /**
     * The permission checker is stored on the host ActBase, so nothing happens when the host is
     * any other activity. Once the camera permission is granted, the callback receives a request
     * code and passes it to startBarcodeScan. Denial or cancel does nothing, and a device without
     * a camera gets a snackbar instead.
     */
    private void requestCameraPermission() {
        ActBase activity = null;
        if (getActivity() instanceof ActBase) {
            activity = (ActBase) getActivity();
        }
        if (activity == null) {
            return;
        }
        if (UtilsStatic.hasCamera()) {
            activity.permissionChecker = UtilsPermissionChecker.createFor(activity);
            activity.permissionChecker.setPermissionCallback(
                    (final int requestCode) -> startBarcodeScan(requestCode)
            );
            activity.permissionChecker.setPermissionCancel(
                    () -> doNothing()
            );
            activity.permissionChecker.checkAndRequestPermissions(
                    114,
                    new String[]{
                            Manifest.permission.CAMERA
                    }
            );
        } else {
            LibErrors.showSnackbarForResource(R.string.toast_not_found_camera_hardware_scan, appBar);
        }
    }

    /**
     * Two scanner activities are used. With the Google library build, Play services must report
     * SUCCESS or only a snackbar is shown. Otherwise ActHmsBCIntoPref is started. Both receive
     * "scan_search" as "ARG.data".
     */
    private void startBarcodeScan(final int requestCode) {
        if (UtilsStatic.isGmsLibrary()) {
            // Check whether Google Play services is available or not.
            int result = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(getContext());
            if (result != ConnectionResult.SUCCESS) {
                LibErrors.showSnackbarForResource(
                        R.string.toast_not_found_google_services,
                        appBar
                );
                return;
            }
            Intent intent = new Intent(getContext(), ActBarcode.class);
            intent.putExtra("ARG.data", "scan_search");
            startActivityForResult(intent, requestCode);
        } else {
            Intent intent = new Intent(getActivity(), ActHmsBCIntoPref.class);
            intent.putExtra("ARG.data", "scan_search");
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The picker opens on today's date, and the chosen range is passed to onDateRangeSet. It is
     * shown through the activity's framework fragment manager, so an activity must be attached.
     */
    private void showDateRangePicker() {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                (datePickerDialogView, yearStart, monthStart, dayStart, yearEnd, monthEnd, dayEnd) ->
                        onDateRangeSet(
                                datePickerDialogView,
                                yearStart, monthStart, dayStart,
                                yearEnd, monthEnd, dayEnd
                        ),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        datePickerDialog.setAutoHighlight(true);
        datePickerDialog.show(getActivity().getFragmentManager(), "");
    }

    /**
     * Builds an enabled date filter from the picked range and then reloads. For example, a pick of
     * the 10th to the 3rd is swapped to the 3rd–10th, and the result is widened to the start of
     * the 3rd through the end of the 10th.
     */
    private void onDateRangeSet(DatePickerDialog dialog,
                                final int yearStart, final int monthStart, final int dayOfMonthStart,
                                final int yearEnd, final int monthEnd, final int dayOfMonthEnd) {
        CstObjFilterDDate filterDate = new CstObjFilterDDate();
        filterDate.setEnabled(true);
        Calendar calendar = Calendar.getInstance();
        // Calendar.set keeps the current time of day, so the raw millis fall mid-day. The
        // getDayStartOf and getDayEndOf calls below remove that.
        calendar.set(yearStart, monthStart, dayOfMonthStart);
        filterDate.setStartDate(calendar.getTimeInMillis());
        calendar.set(yearEnd, monthEnd, dayOfMonthEnd);
        long millis = calendar.getTimeInMillis();
        // If the start is not strictly earlier, the two values are swapped. With equal days both
        // end up on the same millis, and normalisation then spans that whole day.
        if (filterDate.getStartDate() < millis) {
            filterDate.setEndDate(millis);
        } else {
            filterDate.setEndDate(filterDate.getStartDate());
            filterDate.setStartDate(millis);
        }
        filterDate.setStartDate(UtilsTimeProvider.getDayStartOf(filterDate.getStartDate()));
        filterDate.setEndDate(UtilsTimeProvider.getDayEndOf(filterDate.getEndDate()));
        settings.setDateFilter(filterDate);
        // A new range restarts at the root group, which clears the breadcrumb, before the reload
        // and the label update.
        selectGroup("0");
        loadReport();
        updateDateLabel();
    }

    /**
     * Only builds and stores the filter. The caller, onClick, resets the group, reloads and
     * relabels.
     */
    private void applyDateChoice(final int viewId) {
        CstObjFilterDDate filterDate = new CstObjFilterDDate();
        filterDate.setEnabled(true);
        switch (viewId) {
            case R.id.ll_dateToday:
                filterDate.setStartDate(todayStart);
                filterDate.setEndDate(todayEnd);
                break;
            case R.id.ll_dateYesterday:
                filterDate.setStartDate(yesterdayStart);
                filterDate.setEndDate(yesterdayEnd);
                break;
            case R.id.ll_dateThisWeek:
                filterDate.setStartDate(thisWeekStart);
                filterDate.setEndDate(thisWeekEnd);
                break;
            case R.id.ll_dateLastWeek:
                filterDate.setStartDate(lastWeekStart);
                filterDate.setEndDate(lastWeekEnd);
                break;
            case R.id.ll_dateThisMonth:
                filterDate.setStartDate(thisMonthStart);
                filterDate.setEndDate(thisMonthEnd);
                break;
            case R.id.ll_dateLastMonth:
                filterDate.setStartDate(lastMonthStart);
                filterDate.setEndDate(lastMonthEnd);
                break;
            // All time disables the filter. loadReport sends its own fixed bounds for any disabled
            // filter, and updateDateLabel checks isEnabled first, so the stored values here are
            // never shown.
            case R.id.ll_dateAllTime:
                filterDate.setStartDate(3l);
                filterDate.setEndDate(4133980799L);
                filterDate.setEnabled(false);
                break;
        }
        settings.setDateFilter(filterDate);
    }

    /**
     * Only changes which metric is shown. No reload follows, because every row already carries
     * count, revenue, cost, profit, rent and margin.
     */
    private void applyIndexChoice(final int viewId) {
        switch (viewId) {
            case R.id.ll_salesPcs:
                settings.setReportIndex(CstObjReportSettingsDetail.ReportIndex.Count);
                break;
            case R.id.ll_revenue:
                settings.setReportIndex(CstObjReportSettingsDetail.ReportIndex.Revenue);
                break;
            case R.id.ll_averagePcs:
                settings.setReportIndex(CstObjReportSettingsDetail.ReportIndex.Average);
                break;
            case R.id.ll_cost:
                settings.setReportIndex(CstObjReportSettingsDetail.ReportIndex.Cost);
                break;
            case R.id.ll_profit:
                settings.setReportIndex(CstObjReportSettingsDetail.ReportIndex.Profit);
                break;
            case R.id.ll_rent:
                settings.setReportIndex(CstObjReportSettingsDetail.ReportIndex.Rent);
                break;
            case R.id.ll_margin:
                settings.setReportIndex(CstObjReportSettingsDetail.ReportIndex.Margin);
                break;
        }
    }

    /**
     * Always ends with NameAZ. If tab 0 is already selected, select fires onTabReselected, which
     * flips the name sort: from NameAZ it first goes to NameZA, the check below sees that, and the
     * second select flips it back to NameAZ. From an index tab, onTabSelected sets NameAZ
     * directly. Without a tab, the sort type is set directly.
     */
    private void resetSortTab() {
        TabLayout.Tab tab = sortTabs.getTabAt(0);
        if (tab != null) {
            tab.select();
            if (getSortType() != SortType.NameAZ) {
                tab.select();
            }
        } else {
            setSortType(SortType.NameAZ);
        }
    }

    /**
     * Presets are matched by exact equality with the bounds computed in onCreate. Any other
     * enabled filter, including a custom range that does not match exactly, is shown as a range
     * with years. A custom range equal to a preset's bounds is labelled with that preset's name.
     */
    private void updateDateLabel() {
        Resources resources = App.getAppResources();
        CstObjFilterDDate filterDate = settings.getDateFilter();
        long startOn = filterDate.getStartDate();
        long endOn = filterDate.getEndDate();
        // Both views are null before onViewCreated; onDateRangeSet and onClick may still call this
        // method, so it skips silently then.
        if ((dateNameText != null) && (dateValueText != null)) {
            if (!filterDate.isEnabled()) {
                dateNameText.setText(R.string.filter_date_range_disable);
                dateValueText.setText("");
            } else if ((startOn == todayStart) && (endOn == todayEnd)) {
                dateNameText.setText(resources.getString(R.string.filter_date_range_today) + ": ");
                dateValueText.setText(dayMonthFormat.format(startOn));
            } else if ((startOn == yesterdayStart) && (endOn == yesterdayEnd)) {
                dateNameText.setText(resources.getString(R.string.filter_date_range_yesterday) + ": ");
                dateValueText.setText(dayMonthFormat.format(startOn));
            } else if ((startOn == thisWeekStart) && (endOn == thisWeekEnd)) {
                dateNameText.setText(resources.getString(R.string.filter_date_range_thisweek) + ": ");
                dateValueText.setText(resources.getString(
                        R.string.fmt_key_value_smb_em_dash,
                        dayMonthFormat.format(startOn),
                        dayMonthFormat.format(endOn)
                ));
            } else if ((startOn == lastWeekStart) && (endOn == lastWeekEnd)) {
                dateNameText.setText(resources.getString(R.string.filter_date_range_lastweek) + ": ");
                dateValueText.setText(resources.getString(
                        R.string.fmt_key_value_smb_em_dash,
                        dayMonthFormat.format(startOn),
                        dayMonthFormat.format(endOn)
                ));
            } else if ((startOn == thisMonthStart) && (endOn == thisMonthEnd)) {
                dateNameText.setText(resources.getString(R.string.filter_date_range_thismonth) + ": ");
                dateValueText.setText(resources.getString(
                        R.string.fmt_key_value_smb_em_dash,
                        dayMonthFormat.format(startOn),
                        dayMonthFormat.format(endOn)
                ));
            } else if ((startOn == lastMonthStart) && (endOn == lastMonthEnd)) {
                dateNameText.setText(resources.getString(R.string.filter_date_range_lastmonth) + ": ");
                dateValueText.setText(resources.getString(
                        R.string.fmt_key_value_smb_em_dash,
                        dayMonthFormat.format(startOn),
                        dayMonthFormat.format(endOn)
                ));
            } else {
                dateNameText.setText(resources.getString(R.string.filter_date_range_range) + ": ");
                dateValueText.setText(resources.getString(
                        R.string.fmt_key_value_smb_em_dash,
                        dayMonthYearFormat.format(startOn),
                        dayMonthYearFormat.format(endOn)
                ));
            }
        }
    }

    /**
     * Mirrors the index sheet's labels, including the sets wording for set reports. Each call only
     * changes the header text.
     */
    private void updateIndexLabel() {
        switch (settings.getReportIndex()) {
            case Count:
                if (settings.getReportList() == CstObjReportSettingsDetail.ReportList.Set) {
                    reportIndexText.setText(R.string.report_index_sales_sets_pcs);
                } else {
                    reportIndexText.setText(R.string.report_index_sales_pcs);
                }
                break;
            case Revenue:
                reportIndexText.setText(R.string.report_index_revenue);
                break;
            case Average:
                reportIndexText.setText(R.string.report_index_average_pcs);
                break;
            case Cost:
                reportIndexText.setText(R.string.report_index_cost);
                break;
            case Profit:
                reportIndexText.setText(R.string.report_index_profit);
                break;
            case Rent:
                reportIndexText.setText(R.string.report_index_rent);
                break;
            case Margin:
                reportIndexText.setText(R.string.report_index_margin);
                break;
        }
    }

    /**
     * Null and empty input both leave the lists empty, which is how a failed load clears the
     * screen. mItemsFiltered restarts as a copy of mItems, and the sort reset, search and total
     * below then narrow, order and summarise that copy.
     */
    private void setItems(ArrayList<CstObjReportDetail> items) {
        mItems.clear();
        mItemsFiltered.clear();
        if ((items != null) && !items.isEmpty()) {
            mItems.addAll(items);
        }
        mItemsFiltered.addAll(mItems);
        // Reapplies the active search to the new data. The base class's showSearchQuery is
        // responsible for producing the filtered list.
        if (!TextUtils.isEmpty(getSearchQuery())) {
            showSearchQuery(getSearchQuery(), true);
        }
        resetSortTab();
        updateTotals();
    }

    /**
     * Also sets the row count and swaps between the list and the empty view. The total is always
     * computed over mItemsFiltered, so it follows the search.
     */
    private void updateTotals() {
        Resources resources = App.getAppResources();
        countText.setText(getString(R.string.fmt_list_item_count, String.valueOf(mItemsFiltered.size())));
        switch (settings.getReportIndex()) {
            case Revenue:
                double revenue = 0.0;
                for (CstObjReportDetail item : mItemsFiltered) {
                    revenue = revenue + item.getRevenue();
                }
                totalValueText.setText(UtilsConverter.formatCurrency(revenue));
                break;
            // A weighted average: total revenue divided by total count, not a mean of the per-row
            // averages. For example, revenue 300 over 4 pieces gives 75.00 after roundHalfUp to 2
            // places.
            case Average:
                double sumValue = 0.0;
                int sumCount = 0;
                for (CstObjReportDetail item : mItemsFiltered) {
                    sumValue = sumValue + item.getRevenue();
                    sumCount += item.getCount();
                }
                // With no pieces sold, 0 is shown rather than dividing by zero.
                if (sumCount == 0) {
                    totalValueText.setText(UtilsConverter.formatCurrency((double) 0));
                    break;
                }
                totalValueText.setText(UtilsConverter.formatCurrency(
                        UtilsConverter.roundHalfUp(sumValue / sumCount, 2))
                );
                break;
            case Count:
                double count = 0.0;
                for (CstObjReportDetail item : mItemsFiltered) {
                    count = count + item.getCount();
                }
                totalValueText.setText(UtilsConverter.formatNumberWithUnit(
                        count,
                        3,
                        resources.getString(R.string.unit_unit)
                ));
                break;
            // Services and sets are skipped here and in Profit, Rent and Margin. loadReport stores
            // -Double.MAX_VALUE in those rows' cost-based fields, so adding them would swamp the
            // sum.
            case Cost:
                double costSum = 0.0;
                for (CstObjReportDetail item : mItemsFiltered) {
                    if ((item.getProductType() == Enums.Products.SERVICE) ||
                            (item.getProductType() == Enums.Products.SET)) {
                        continue;
                    }
                    costSum = costSum + item.getCost();
                }
                totalValueText.setText(UtilsConverter.formatCurrency(costSum));
                break;
            case Profit:
                double profitSum = 0.0;
                for (CstObjReportDetail item : mItemsFiltered) {
                    if ((item.getProductType() == Enums.Products.SERVICE) ||
                            (item.getProductType() == Enums.Products.SET)) {
                        continue;
                    }
                    profitSum = profitSum + item.getProfit();
                }
                totalValueText.setText(UtilsConverter.formatCurrency(profitSum));
                break;
            // Ratio of summed profit to summed cost, not a mean of row percentages. For example,
            // profit 50 on cost 200 passes 0.25 to formatPercent. A zero cost sum shows 0 instead.
            case Rent:
                double rentCostSum = 0.0;
                double rentProfitSum = 0.0;
                for (CstObjReportDetail item : mItemsFiltered) {
                    if ((item.getProductType() == Enums.Products.SERVICE) ||
                            (item.getProductType() == Enums.Products.SET)) {
                        continue;
                    }
                    rentCostSum = rentCostSum + item.getCost();
                    rentProfitSum = rentProfitSum + item.getProfit();
                }
                if (rentCostSum == 0.0) {
                    totalValueText.setText(UtilsConverter.formatPercent(0.0, 0));
                    break;
                }
                totalValueText.setText(UtilsConverter.formatPercent(rentProfitSum / rentCostSum, 0));
                break;
            // Ratio of summed profit to summed revenue over goods only. For example, profit 30 on
            // revenue 120 passes 0.25. A zero revenue sum shows 0 instead.
            case Margin:
                double marginRevenueSum = 0.0;
                double marginProfitSum = 0.0;
                for (CstObjReportDetail item : mItemsFiltered) {
                    if ((item.getProductType() == Enums.Products.SERVICE) ||
                            (item.getProductType() == Enums.Products.SET)) {
                        continue;
                    }
                    marginRevenueSum = marginRevenueSum + item.getRevenue();
                    marginProfitSum = marginProfitSum + item.getProfit();
                }
                if (marginRevenueSum == 0.0) {
                    totalValueText.setText(UtilsConverter.formatPercent(0.0, 0));
                    break;
                }
                totalValueText.setText(UtilsConverter.formatPercent(marginProfitSum / marginRevenueSum, 0));
                break;
            default:
                UtilsLog.logError(TAG5, "default: " + settings.getReportIndex());
                totalValueText.setText(R.string.smb_em_dash);
                break;
        }
        // The empty view and the list are mutually exclusive, so an empty search result or a
        // failed load shows the empty view.
        if (mItemsFiltered.isEmpty()) {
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
     * Tolerates calls before the view exists or after it is gone, since loadReport callbacks
     * arrive asynchronously.
     */
    private void setRefreshing(boolean State) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(State);
        }
    }

    /**
     * Only updates the group and the breadcrumb. Callers call loadReport themselves afterwards.
     */
    public void selectGroup(String s) {
        this.groupId = s;
        refreshPath();
    }

    /**
     * Entering a real group collapses the app bar, with animation, so the path bar has room. Going
     * back to the root leaves the bar as it is.
     */
    private void refreshPath() {
        if (appBar != null) {
            if (!(groupId.equals("0") || groupId.isEmpty())) {
                appBar.setExpanded(false, true);
            }
        }
        addPathItem(groupId);
    }

    /**
     * Appends one breadcrumb whose tag is the group id. For the root id it first clears the bar,
     * so the home item is always child 0. Does nothing before the view exists.
     */
    private void addPathItem(final String id) {
        if (pathLayout != null) {
            View pathView = LayoutInflater.from(getContext()).
                    inflate(R.layout.lay_path_single_tv, pathLayout, false);
            pathView.setTag(id);
            pathView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trims back to the tapped crumb. With crumbs [home, A, B], tapping A: i=2 has
                    // tag B, so it is removed; i=1 has tag A, so the loop stops, leaving [home, A]
                    // and reloading A. The loop stops above index 0, so the home crumb survives;
                    // tapping it removes every other crumb and hides the bar.
                    groupId = (String) v.getTag();
                    int iterchildView = pathLayout.getChildCount();
                    for (int i = iterchildView - 1; i > 0; i--) {
                        View childView = pathLayout.getChildAt(i);
                        if (((String) childView.getTag()).equals(groupId)) {
                            break;
                        }
                        pathLayout.removeViewAt(i);
                    }
                    if (groupId.equals("0")) {
                        pathScroll.setVisibility(View.GONE);
                    }
                    loadReport();
                }
            });
            TextView pathName = pathView.findViewById(R.id.tv);
            // The root crumb clears all previous crumbs, hides the bar and gets a tinted home icon
            // in place of the arrow.
            if (id.isEmpty() || id.equals("0")) {
                pathScroll.setVisibility(View.GONE);
                pathLayout.removeAllViews();
                Drawable drawable = UtilsStatic.getVectorDrawable(getContext(), R.drawable.ic_home_black_24dp);
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(
                        drawable,
                        ContextCompat.getColor(getContext(), R.color.clBlackTrans_38)
                );
                DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
                pathName.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            } else {
                pathScroll.setVisibility(View.VISIBLE);
                pathName.setCompoundDrawablesWithIntrinsicBounds(arrowDrawable, null, null, null);
                // Group names come from the products cache in UtilsNetwork. An id that is not
                // there is labelled with the deleted-group text in red.
                if (UtilsNetwork.getProducts().get(id) != null) {
                    pathName.setText(((CstObjProduct) UtilsNetwork.getProducts().get(id)).getName());
                } else {
                    pathName.setText(R.string.dtl_delete_group_product);
                    pathName.setTextColor(ContextCompat.getColor(getContext(), R.color.clIndicatorActiveRed));
                }
            }
            pathLayout.addView(pathView);
            if (pathScroll != null) {
                // The 100 ms delay lets the new crumb be laid out before scrolling, so the
                // rightmost, newest crumb ends up visible.
                pathScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pathScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                    }
                }, 100L);
            }
        }
    }

    /**
     * Builds the request for the current list type, date filter, group, filters and group mode,
     * shows the refresh spinner and starts an asynchronous call. Every callback stops the spinner
     * and calls setItems, so the list is always replaced, and is empty after any error.
     */
    private void loadReport() {
        setRefreshing(true);
        JSONObject requestJO = new JSONObject();
        switch (settings.getReportList()) {
            case Set:
                try {
                    CstObjFilterDDate filterDate = settings.getDateFilter();
                    CstObjParrent storeParent = settings.getStore();
                    CstObjParrent clientParent = settings.getClient();
                    CstObjParrent supplierParent = settings.getSupplier();
                    requestJO.put("type", "set");
                    // The filter holds milliseconds, but the request sends seconds. For example,
                    // 1,700,000,000,000 ms is sent as 1,700,000,000. A disabled filter sends the
                    // fixed constants instead.
                    requestJO.put("start", filterDate.isEnabled() ? (filterDate.getStartDate() / 1000l) : 3l);
                    requestJO.put("end", filterDate.isEnabled() ? (filterDate.getEndDate() / 1000l) : 4133980799L);
                    // The root is sent as the number 0; any other group is sent as its id string.
                    requestJO.put("id_group", groupId.equals("0") ? 0 : groupId);
                    // Each optional id is added only when its parent object exists and its id is
                    // non-empty, so a cleared filter is left out of the request entirely.
                    if (storeParent != null) {
                        if (!TextUtils.isEmpty(storeParent.getId())) {
                            requestJO.put("store_id", storeParent.getId());
                        }
                    }
                    if (clientParent != null) {
                        if (!TextUtils.isEmpty(clientParent.getId())) {
                            requestJO.put("client_id", clientParent.getId());
                        }
                    }
                    if (supplierParent != null) {
                        if (!TextUtils.isEmpty(supplierParent.getId())) {
                            requestJO.put("supplier", supplierParent.getId());
                        }
                    }
                    // Only the list-versus-group choice changes this flag; it is absent while
                    // group mode is on.
                    if (!groupMode) {
                        requestJO.put("no_group", true);
                    }
                    CstObjParrent staffParent = settings.getStaff();
                    if (staffParent != null) {
                        if (!TextUtils.isEmpty(staffParent.getId())) {
                            requestJO.put("user_id", staffParent.getId());
                        }
                    }
                } catch (JSONException ignore) {
                }
                UtilsHttpHelper.getReportSaleProductsFirstPage(
                        TAG5,
                        requestJO,
                        new UtilsHttpHelper.ResponseJSON() {
                            @Override
                            public void onError(String message) {
                                UtilsLog.logError(TAG5, message);
                                LibErrors.dispatchErrorMessage(message, null);
                                setRefreshing(false);
                                setItems(null);
                            }

                            @Override
                            public void onSuccess(JSONObject response) {
                                setRefreshing(false);
                                Log.v(TAG5, "getReportSale Set jo >> " + response);
                                ArrayList<CstObjReportDetail> detailList = new ArrayList<>();
                                // A null response, or one without status true, reports the server
                                // error code (0 when the response is null) and still ends in
                                // setItems with an empty list.
                                if ((response != null) && response.optBoolean("status", false)) {
                                    JSONArray jsonArray = response.optJSONArray("data");
                                    if (jsonArray != null) {
                                        for (int i = 0, size = jsonArray.length(); i < size; i++) {
                                            CstObjReportDetail detail = CstObjReportDetail.fromJson(jsonArray.optJSONObject(i));
                                            if (detail != null) {
                                                // Services and sets get -Double.MAX_VALUE for cost,
                                                // profit, rent and margin. bind shows a dash for
                                                // those indexes and updateTotals skips these rows,
                                                // so the stored values never reach the screen.
                                                if ((detail.getProductType() == Enums.Products.SERVICE) ||
                                                        (detail.getProductType() == Enums.Products.SET)) {
                                                    detail.setCost(-Double.MAX_VALUE);
                                                    detail.setProfit(-Double.MAX_VALUE);
                                                    detail.setRent(-Double.MAX_VALUE);
                                                    detail.setMargin(-Double.MAX_VALUE);
                                                }
                                                detailList.add(detail);
                                            }
                                        }
                                    }
                                } else {
                                    LibErrors.dispatchError(response != null ? response.optInt("error", 0) : 0, null);
                                }
                                setItems(detailList);
                            }
                        }
                );
                break;
            // Same request shape as the set report, but flagged with category_report instead of
            // type "set". Rows are parsed with fromJson and named by category in bind.
            case Category:
                try {
                    CstObjFilterDDate filterDate = settings.getDateFilter();
                    CstObjParrent storeParent = settings.getStore();
                    CstObjParrent clientParent = settings.getClient();
                    CstObjParrent supplierParent = settings.getSupplier();
                    requestJO.put("category_report", true);
                    requestJO.put("start", filterDate.isEnabled() ? (filterDate.getStartDate() / 1000l) : 3l);
                    requestJO.put("end", filterDate.isEnabled() ? (filterDate.getEndDate() / 1000l) : 4133980799L);
                    requestJO.put("id_group", groupId.equals("0") ? 0 : groupId);
                    if (storeParent != null) {
                        if (!TextUtils.isEmpty(storeParent.getId())) {
                            requestJO.put("store_id", storeParent.getId());
                        }
                    }
                    if (clientParent != null) {
                        if (!TextUtils.isEmpty(clientParent.getId())) {
                            requestJO.put("client_id", clientParent.getId());
                        }
                    }
                    if (supplierParent != null) {
                        if (!TextUtils.isEmpty(supplierParent.getId())) {
                            requestJO.put("supplier", supplierParent.getId());
                        }
                    }
                    if (!groupMode) {
                        requestJO.put("no_group", true);
                    }
                    CstObjParrent staffParent = settings.getStaff();
                    if (staffParent != null) {
                        if (!TextUtils.isEmpty(staffParent.getId())) {
                            requestJO.put("user_id", staffParent.getId());
                        }
                    }
                } catch (JSONException ignore) {
                }
                UtilsHttpHelper.getReportSaleProductsFirstPage(
                        TAG5,
                        requestJO,
                        new UtilsHttpHelper.ResponseJSON() {
                            @Override
                            public void onError(String message) {
                                UtilsLog.logError(TAG5, message);
                                LibErrors.dispatchErrorMessage(message, null);
                                setRefreshing(false);
                                setItems(null);
                            }

                            @Override
                            public void onSuccess(JSONObject response) {
                                setRefreshing(false);
                                Log.v(TAG5, "getReportSale Category jo >> " + response);
                                ArrayList<CstObjReportDetail> detailList = new ArrayList<>();
                                if ((response != null) && response.optBoolean("status", false)) {
                                    JSONArray jsonArray = response.optJSONArray("data");
                                    if (jsonArray != null) {
                                        for (int i = 0, size = jsonArray.length(); i < size; i++) {
                                            CstObjReportDetail detail = CstObjReportDetail.fromJson(jsonArray.optJSONObject(i));
                                            if (detail != null) {
                                                if ((detail.getProductType() == Enums.Products.SERVICE) ||
                                                        (detail.getProductType() == Enums.Products.SET)) {
                                                    detail.setCost(-Double.MAX_VALUE);
                                                    detail.setProfit(-Double.MAX_VALUE);
                                                    detail.setRent(-Double.MAX_VALUE);
                                                    detail.setMargin(-Double.MAX_VALUE);
                                                }
                                                detailList.add(detail);
                                            }
                                        }
                                    }
                                } else {
                                    LibErrors.dispatchError(response != null ? response.optInt("error", 0) : 0, null);
                                }
                                setItems(detailList);
                            }
                        }
                );
                break;
            // Uses the group-products endpoint with neither a type nor a category flag, and parses
            // rows with fromProductJson instead of fromJson.
            case InventoryService:
                try {
                    CstObjFilterDDate filterDate = settings.getDateFilter();
                    CstObjParrent storeParent = settings.getStore();
                    CstObjParrent clientParent = settings.getClient();
                    CstObjParrent supplierParent = settings.getSupplier();
                    requestJO.put("start", filterDate.isEnabled() ? (filterDate.getStartDate() / 1000l) : 3l);
                    requestJO.put("end", filterDate.isEnabled() ? (filterDate.getEndDate() / 1000l) : 4133980799L);
                    requestJO.put("id_group", groupId.equals("0") ? 0 : groupId);
                    if (storeParent != null) {
                        if (!TextUtils.isEmpty(storeParent.getId())) {
                            requestJO.put("store_id", storeParent.getId());
                        }
                    }
                    if (clientParent != null) {
                        if (!TextUtils.isEmpty(clientParent.getId())) {
                            requestJO.put("client_id", clientParent.getId());
                        }
                    }
                    if (supplierParent != null) {
                        if (!TextUtils.isEmpty(supplierParent.getId())) {
                            requestJO.put("supplier", supplierParent.getId());
                        }
                    }
                    if (!groupMode) {
                        requestJO.put("no_group", true);
                    }
                    CstObjParrent staffParent = settings.getStaff();
                    if (staffParent != null) {
                        if (!TextUtils.isEmpty(staffParent.getId())) {
                            requestJO.put("user_id", staffParent.getId());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UtilsHttpHelper.getReportSaleGroupProducts(
                        TAG5,
                        requestJO,
                        new UtilsHttpHelper.ResponseJSON() {
                            @Override
                            public void onError(String message) {
                                Log.v(TAG5, "onErrorResponse>>" + message);
                                UtilsLog.logError(TAG5, message);
                                LibErrors.dispatchErrorMessage(message, null);
                                setRefreshing(false);
                                setItems(null);
                            }

                            @Override
                            public void onSuccess(JSONObject response) {
                                setRefreshing(false);
                                Log.v(TAG5, "getReportSaleGroupProduct jo >> " + response);
                                ArrayList<CstObjReportDetail> detailList = new ArrayList<>();
                                if ((response != null) && response.optBoolean("status", false)) {
                                    JSONArray jsonArray = response.optJSONArray("data");
                                    if (jsonArray != null) {
                                        for (int i = 0, size = jsonArray.length(); i < size; i++) {
                                            // The first entry is skipped
                                            if (i == 0) {
                                                continue;
                                            }
                                            CstObjReportDetail detail = CstObjReportDetail.fromProductJson(jsonArray.optJSONObject(i));
                                            if (detail != null) {
                                                if (detail.getProduct() != null) {
                                                    // Each product is stamped with the group currently
                                                    // being viewed, so its detail and later drill-downs
                                                    // carry the level it was loaded at.
                                                    detail.getProduct().setIdGroup(groupId);
                                                }
                                                if ((detail.getProductType() == Enums.Products.SERVICE) ||
                                                        (detail.getProductType() == Enums.Products.SET)) {
                                                    detail.setCost(-Double.MAX_VALUE);
                                                    detail.setProfit(-Double.MAX_VALUE);
                                                    detail.setRent(-Double.MAX_VALUE);
                                                    detail.setMargin(-Double.MAX_VALUE);
                                                }
                                                detailList.add(detail);
                                            }
                                        }
                                    }
                                } else {
                                    LibErrors.dispatchError(response != null ? response.optInt("error", 0) : 0, null);
                                }
                                setItems(detailList);
                            }
                        }
                );
                break;
            // Any other list type goes through getReportSales, which takes the values as separate
            // arguments instead of a JSON object. Missing ids are passed as empty strings.
            default: {
                CstObjFilterDDate filterDate = settings.getDateFilter();

                Long start = filterDate.isEnabled() ? (filterDate.getStartDate() / 1000l) : 3l;
                Long end = filterDate.isEnabled() ? (filterDate.getEndDate() / 1000l) : 4133980799L;
                boolean categoryReport = settings.getReportList() == CstObjReportSettingsDetail.ReportList.Category;
                String type = settings.getReportList() == CstObjReportSettingsDetail.ReportList.Set ? "set" : "";
                CstObjParrent storeParent = settings.getStore();
                CstObjParrent clientParent = settings.getClient();
                CstObjParrent staffParent = settings.getStaff();
                String storeId = "";
                String clientId = "";
                String userId = "";
                if ((storeParent != null) && !TextUtils.isEmpty(storeParent.getId())) {
                    storeId = storeParent.getId();
                }
                if ((clientParent != null) && !TextUtils.isEmpty(clientParent.getId())) {
                    clientId = clientParent.getId();
                }
                if ((staffParent != null) && !TextUtils.isEmpty(staffParent.getId())) {
                    userId = staffParent.getId();
                }
                UtilsHttpHelper.getReportSales(
                        TAG5,
                        start,
                        end,
                        categoryReport,
                        type,
                        storeId,
                        clientId,
                        userId,
                        new UtilsHttpHelper.ResponseJSON() {
                            @Override
                            public void onError(String message) {
                                UtilsLog.logError(TAG5, message);
                                LibErrors.dispatchErrorMessage(message, null);
                                setRefreshing(false);
                                setItems(null);
                            }

                            @Override
                            public void onSuccess(JSONObject response) {
                                setRefreshing(false);
                                Log.v(TAG5, "getReportSale jo>>" + response);
                                ArrayList<CstObjReportDetail> detailList = new ArrayList<>();
                                if ((response != null) && response.optBoolean("status", false)) {
                                    JSONArray jsonArray = response.optJSONArray("data");
                                    if (jsonArray != null) {
                                        for (int i = 0, size = jsonArray.length(); i < size; i++) {
                                            CstObjReportDetail detail = CstObjReportDetail.fromJson(jsonArray.optJSONObject(i));
                                            if (detail != null) {
                                                if ((detail.getProductType() == Enums.Products.SERVICE) ||
                                                        (detail.getProductType() == Enums.Products.SET)) {
                                                    detail.setCost(-Double.MAX_VALUE);
                                                    detail.setProfit(-Double.MAX_VALUE);
                                                    detail.setRent(-Double.MAX_VALUE);
                                                    detail.setMargin(-Double.MAX_VALUE);
                                                }
                                                detailList.add(detail);
                                            }
                                        }
                                    }
                                } else {
                                    LibErrors.dispatchError(response != null ? response.optInt("error", 0) : 0, null);
                                }
                                setItems(detailList);
                            }
                        }
                );
            }
            break;
        }
    }

    /**
     * Rebuilds the store, client, supplier and staff selections from the enabled filters, starting
     * from all cleared, so a disabled filter drops its selection. Then it returns to the root
     * group and reloads.
     */
    @Override
    public void applyFilters(ArrayList filters) {
        // A null argument keeps the previous filter list, so the selections are rebuilt from the
        // old list.
        if (filters != null) {
            this.filters = filters;
        }
        //--------StoreType--------------------------------------------------------------------------------//
        settings.setStore(null);
        //--------ClientType--------------------------------------------------------------------------------//
        settings.setClient(null);
        //--------SupplierType--------------------------------------------------------------------------------//
        settings.setSupplier(null);
        //--------StaffType--------------------------------------------------------------------------------//
        settings.setStaff(null);
        //-----------------------------------------------------------------------------------------//
        if (filterButton != null) {
            // The icon is reset first and switched to the active version as soon as any filter is
            // enabled.
            filterButton.setImageResource(R.drawable.filter);
        }
        if (this.filters != null) {
            for (CstObjFilterParent parent : (ArrayList<CstObjFilterParent>) this.filters) {
                if (parent.isEnabled()) {
                    if (filterButton != null) {
                        filterButton.setImageResource(R.drawable.filter_active);
                    }
                    switch (parent.getFilter().getType()) {
                        case STORE:
                            settings.setStore(((CstObjFilterDStore) parent).getStore());

                            break;
                        case CLIENT:
                            settings.setClient(((CstObjFilterDClient) parent).getClient());

                            break;
                        case SUPPLIER:
                            // Supplier filters are not handled here
                            throw new NullPointerException();
                        case STAFF:
                            settings.setStaff(((CstObjFilterDStaff) parent).getStaff());

                            break;
                    }
                }
            }
        }
        // Changed filters always restart at the root group, which also clears the breadcrumb.
        selectGroup("0");
        loadReport();
    }

    /**
     * Rebuilds mItemsFiltered from mItems in their stored order, updates the count and total, and
     * redraws. Category reports match the query as a case-insensitive substring of the category
     * name in the default locale, so "ink" finds "Drinks". Other report types split the query into
     * keywords and ask each product whether it matches.
     */
    @Override
    public void setSearchQuery(String query) {
        super.setSearchQuery(query);
        mItemsFiltered.clear();
        if (TextUtils.isEmpty(query)) {
            mItemsFiltered.addAll(mItems);
        } else {
            switch (settings.getReportList()) {
                case Category:
                    Locale currentLocale = Locale.getDefault();
                    for (CstObjReportDetail item : mItems) {
                        // Null rows and rows without a category or product are never included in a
                        // non-empty search result.
                        if (item == null) {
                            continue;
                        }
                        String category = item.getCategory();
                        if (!TextUtils.isEmpty(category) &&
                                (category.toLowerCase(currentLocale).
                                        contains(query.toLowerCase(currentLocale)))) {
                            mItemsFiltered.add(item);
                        }
                    }
                    break;
                case InventoryService:
                case Set:
                default:
                    // The query is split on LibCons.SEPARATOR_PATTERN, and the keyword matching
                    // itself is left to CstObjProduct.matchesSearch.
                    String[] keywords = LibCons.SEPARATOR_PATTERN.split(query);
                    for (CstObjReportDetail item : mItems) {
                        if (item == null) {
                            continue;
                        }
                        CstObjProduct product = item.getProduct();
                        if ((product != null) && product.matchesSearch(keywords)) {
                            mItemsFiltered.add(item);
                        }
                    }
                    break;
            }
        }
        if ((getSortType() != null) && (sortNameArrow != null)) {
            setSortType(getSortType());
        }
        updateTotals();
        adapter.notifyDataSetChanged();
    }

    /**
     * Sorts mItemsFiltered in place, moves the direction arrow to the name or index column,
     * redraws the list and scrolls back to the top. mItems itself is never reordered.
     */
    @Override
    public void setSortType(SortType type) {
        super.setSortType(type);
        switch (type) {
            case Index09:
                sortNameArrow.setVisibility(View.GONE);
                sortIndexArrow.setVisibility(View.VISIBLE);
                ViewCompat.animate(sortIndexArrow).rotation(0.0F);
                // Index sorts pick the comparator for the metric currently selected. Index09 sorts
                // descending and Index90 ascending, with the arrow rotated by 0 or 180 degrees.
                switch (settings.getReportIndex()) {
                    case Count:
                        Collections.sort(mItemsFiltered, LibSort.reportDetailFValueDescending);
                        break;
                    case Revenue:
                        Collections.sort(mItemsFiltered, LibSort.reportDetailOValueDescending);
                        break;
                    case Average:
                        Collections.sort(mItemsFiltered, LibSort.reportDetailCValueDescending);
                        break;
                    case Cost:
                        Collections.sort(mItemsFiltered, LibSort.reportDetailEValueDescending);
                        break;
                    case Profit:
                        Collections.sort(mItemsFiltered, LibSort.reportDetailMValueDescending);
                        break;
                    case Rent:
                        Collections.sort(mItemsFiltered, LibSort.reportDetailNValueDescending);
                        break;
                    case Margin:
                        Collections.sort(mItemsFiltered, LibSort.reportDetailGValueDescending);
                        break;
                    default:
                        UtilsLog.logError(TAG5, "default: " + settings.getReportIndex());
                        break;
                }
                break;
            case Index90:
                sortNameArrow.setVisibility(View.GONE);
                sortIndexArrow.setVisibility(View.VISIBLE);
                ViewCompat.animate(sortIndexArrow).rotation(180.0F);
                switch (settings.getReportIndex()) {
                    case Count:
                        Collections.sort(mItemsFiltered, LibSort.reportDetailFValueAscending);
                        break;
                    case Revenue:
                        Collections.sort(mItemsFiltered, LibSort.reportDetailOValueAscending);
                        break;
                    case Average:
                        Collections.sort(mItemsFiltered, LibSort.reportDetailCValueAscending);
                        break;
                    case Cost:
                        Collections.sort(mItemsFiltered, LibSort.reportDetailEValueAscending);
                        break;
                    case Profit:
                        Collections.sort(mItemsFiltered, LibSort.reportDetailMValueAscending);
                        break;
                    case Rent:
                        Collections.sort(mItemsFiltered, LibSort.reportDetailNValueAscending);
                        break;
                    case Margin:
                        Collections.sort(mItemsFiltered, LibSort.reportDetailGValueAscending);
                        break;
                    default:
                        UtilsLog.logError(TAG5, "default: " + settings.getReportIndex());
                        break;
                }
                break;
            case NameAZ:
                sortNameArrow.setVisibility(View.VISIBLE);
                sortIndexArrow.setVisibility(View.GONE);
                ViewCompat.animate(sortNameArrow).rotation(0.0F);
                // Category reports sort by the category name. All other report types sort by
                // product name.
                switch (settings.getReportList()) {
                    case Category:
                        Collections.sort(mItemsFiltered, LibSort.reportDetailNameAscending);
                        break;
                    case InventoryService:
                    case Set:
                    default:
                        Collections.sort(mItemsFiltered, LibSort.reportDetailProductNameAscending);
                        break;
                }
                break;
            case NameZA:
                sortNameArrow.setVisibility(View.VISIBLE);
                sortIndexArrow.setVisibility(View.GONE);
                ViewCompat.animate(sortNameArrow).rotation(180.0F);
                switch (settings.getReportList()) {
                    case Category:
                        Collections.sort(mItemsFiltered, LibSort.reportDetailNameDescending);
                        break;
                    case InventoryService:
                    case Set:
                    default:
                        Collections.sort(mItemsFiltered, LibSort.reportDetailProductNameDescending);
                        break;
                }
                break;
            default:
                UtilsLog.logError(TAG5, "default: " + type);
                break;
        }
        adapter.notifyDataSetChanged();
        layoutManager.scrollToPosition(0);
    }

    /**
     * Handles the header's date and index rows and the rows of both bottom sheets; other view ids
     * do nothing.
     */
    @Override
    public void onClick(final View v) {
        // A null view maps to 0, which matches no case, so the v.getId() calls below only run with
        // a real view.
        switch (v != null ? v.getId() : 0) {
            case R.id.ll_averagePcs:
            case R.id.ll_cost:
            case R.id.ll_margin:
            case R.id.ll_profit:
            case R.id.ll_rent:
            case R.id.ll_revenue:
            case R.id.ll_salesPcs:
                if (indexSheet != null) {
                    indexSheet.dismiss();
                    indexSheet = null;
                }
                // Changing the index needs no reload. The search is reapplied, the sort is reset
                // to name, and the total and header are redrawn for the new metric.
                applyIndexChoice(v.getId());
                if (!TextUtils.isEmpty(getSearchQuery())) {
                    showSearchQuery(getSearchQuery(), true);
                }
                resetSortTab();
                updateTotals();
                updateIndexLabel();
                break;
            case R.id.ll_date:
                showDateSheet();
                break;
            case R.id.ll_dateAllTime:
            case R.id.ll_dateLastMonth:
            case R.id.ll_dateLastWeek:
            case R.id.ll_dateThisMonth:
            case R.id.ll_dateThisWeek:
            case R.id.ll_dateToday:
            case R.id.ll_dateYesterday:
                if (dateSheet != null) {
                    dateSheet.dismiss();
                    dateSheet = null;
                }
                // Preset dates change the data, so the group resets to root and the report reloads
                // before the label is updated.
                applyDateChoice(v.getId());
                selectGroup("0");
                loadReport();
                updateDateLabel();
                break;
            case R.id.ll_dateRange:
                if (dateSheet != null) {
                    dateSheet.dismiss();
                    dateSheet = null;
                }
                // Custom ranges go through the picker, whose callback, onDateRangeSet, performs
                // the same reset and reload.
                showDateRangePicker();
                break;
            case R.id.ll_reportIndex:
                showIndexSheet();
                break;
        }
    }

    /**
     * Creates all state the view relies on: the date formats, the preset bounds, settings, filters
     * and both lists. Each is taken from saved state, else from the arguments, else from defaults.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        dayMonthFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
        dayMonthYearFormat = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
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
        // Saved state takes priority over the arguments. Both sources use the same keys, including
        // the filter-screen key for the filter list.
        if (savedInstanceState != null) {
            settings = (CstObjReportSettingsDetail) savedInstanceState.getSerializable("ARG.settings");
            mItems = (ArrayList<CstObjReportDetail>) savedInstanceState.getSerializable("ARG.list");
            mItemsFiltered = (ArrayList<CstObjReportDetail>) savedInstanceState.getSerializable("ARG.list_filtered");
            filters = (ArrayList<CstObjFilterParent>) savedInstanceState.getSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS");
            groupId = savedInstanceState.getString("ARG.id_group", groupId);
            groupMode = savedInstanceState.getBoolean("ARG.group_mode", true);
        } else if (getArguments() != null) {
            settings = (CstObjReportSettingsDetail) getArguments().getSerializable("ARG.settings");
            mItems = (ArrayList<CstObjReportDetail>) getArguments().getSerializable("ARG.list");
            mItemsFiltered = (ArrayList<CstObjReportDetail>) getArguments().getSerializable("ARG.list_filtered");
            filters = (ArrayList<CstObjFilterParent>) getArguments().getSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS");
            groupId = getArguments().getString("ARG.id_group", groupId);
            groupMode = getArguments().getBoolean("ARG.group_mode", true);
        }
        if (settings == null) {
            settings = new CstObjReportSettingsDetail();
        }
        // Without saved filters, the list starts with a store filter (constructed with true), a
        // client filter and a staff filter, in that order.
        if (filters == null) {
            filters = new ArrayList<>();
            filters.add(new CstObjFilterDStore(true));
            filters.add(new CstObjFilterDClient());
            filters.add(new CstObjFilterDStaff());
        }
        // Restores the @State lists after the manual reads; the null checks below then guarantee
        // both lists exist.
        Bridge.restoreInstanceState(this, savedInstanceState);
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        if (mItemsFiltered == null) {
            mItemsFiltered = new ArrayList<>(mItems);
        }
        // The adapter and layout manager are created here rather than in onViewCreated, so the
        // same instances are reused if the view is recreated.
        adapter = new ReportAdapter(getContext());
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    }

    /**
     * Category reports use their own menu resource; every other type uses the common one.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        switch (settings.getReportList()) {
            case Category:
                menuInflater.inflate(R.menu.frg_list_report_detail_category, menu);
                break;
            case InventoryService:
            case Set:
            default:
                menuInflater.inflate(R.menu.frg_list_report_detail, menu);
                break;
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_report_detail, container, false);
    }

    /**
     * The barcode action starts the camera permission flow. Help opens ActHelp with a text matched
     * to the list type, and other types open it without an id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ac_bc:
                requestCameraPermission();
                return true;
            case R.id.ac_help:
                Intent helpIntent = new Intent(getActivity(), ActHelp.class);
                switch (settings.getReportList()) {
                    case Category:
                        helpIntent.putExtra("ARG.id", R.string.help_report_detail_category);
                        break;
                    case InventoryService:
                        helpIntent.putExtra("ARG.id", R.string.help_report_detail_product);
                        break;
                    case Set:
                        helpIntent.putExtra("ARG.id", R.string.help_report_detail_set);
                        break;
                }
                startActivity(helpIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (settings != null) {
            outState.putSerializable("ARG.settings", settings);
        }
        if (groupId != null) {
            outState.putString("ARG.id_group", groupId);
        }
        outState.putBoolean("ARG.group_mode", groupMode);
        if (filters != null) {
            outState.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS", filters);
        }
        super.onSaveInstanceState(outState);
        Bridge.saveInstanceState(this, outState);
    }

    /**
     * A non-empty "scan_search" preference is applied as the search query once and then cleared,
     * so the next start does not apply it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences sharedPreferences = App.getPreferences();
        if (sharedPreferences != null) {
            String pref = sharedPreferences.getString("scan_search", "");
            if (!pref.isEmpty()) {
                showSearchQuery(pref, true);
                sharedPreferences.edit().putString("scan_search", "").apply();
            }
        }
    }

    /**
     * Cancels every request tagged TAG5, which includes all requests started by loadReport.
     */
    @Override
    public void onStop() {
        super.onStop();
        UtilsHttpHelper.cancelRequests(TAG5);
    }

    /**
     * Binds the views and listeners, builds the breadcrumb for the current group, attaches the
     * list and loads data only if none is held. It then brings the sort, date label, totals and
     * index label in line with the restored state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appBar = view.findViewById(R.id.appbarLayout);
        sortNameArrow = view.findViewById(R.id.iv_sortNameDirection);
        sortIndexArrow = view.findViewById(R.id.iv_sortIndexDirection);
        ((TextView) view.findViewById(R.id.tv_sortName)).setText(R.string.title_sort_name);
        ((TextView) view.findViewById(R.id.tv_sortIndex)).setText(R.string.lbl_report_index);
        sortTabs = view.findViewById(R.id.tab_sort);
        // Selecting the name tab, or reselecting it, flips between A–Z and Z–A. A first visit from
        // the index tab starts at A–Z. The index tab works the same way with Index09 and Index90.
        sortTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        if (getSortType() == SortType.NameAZ) {
                            setSortType(SortType.NameZA);
                        } else {
                            setSortType(SortType.NameAZ);
                        }
                        break;
                    case 1:
                        if (getSortType() == SortType.Index09) {
                            setSortType(SortType.Index90);
                        } else {
                            setSortType(SortType.Index09);
                        }
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Repeats onTabSelected, so every later tap on the current tab reverses its direction.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        if (getSortType() == SortType.NameAZ) {
                            setSortType(SortType.NameZA);
                        } else {
                            setSortType(SortType.NameAZ);
                        }
                        break;
                    case 1:
                        if (getSortType() == SortType.Index09) {
                            setSortType(SortType.Index90);
                        } else {
                            setSortType(SortType.Index09);
                        }
                        break;
                }
            }
        });
        view.findViewById(R.id.ll_date).setOnClickListener(this);
        view.findViewById(R.id.ll_reportIndex).setOnClickListener(this);
        totalValueText = view.findViewById(R.id.tv_totalValue);
        reportIndexText = view.findViewById(R.id.tv_reportIndex);
        countText = view.findViewById(R.id.tv_count);
        dateNameText = view.findViewById(R.id.tv_dateName);
        dateValueText = view.findViewById(R.id.tv_dateValue);
        //-------------------FilterButton----------------------------------------//
        filterButton = view.findViewById(R.id.btn_filter);
        // Packs each filter under the key for its type and asks the listener to open the filter
        // screen with them. Any filter with another type is left out of the bundle.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                for (CstObjFilterParent parent : (ArrayList<CstObjFilterParent>) filters) {
                    switch (parent.getFilter().getType()) {
                        case STORE:
                            bundle.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_STORE", parent);
                            break;
                        case CLIENT:
                            bundle.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_CLIENT", parent);
                            break;
                        case SUPPLIER:
                            bundle.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_SUPPLIER", parent);
                            break;
                        case STAFF:
                            bundle.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_STAFF", parent);
                            break;
                    }
                }
                frgListener.openFragment(104, bundle);
            }
        });
        // Set to active as soon as one filter is enabled, matching the logic in applyFilters.
        filterButton.setImageResource(R.drawable.filter);
        if (filters != null) {
            for (CstObjFilterParent parent : (ArrayList<CstObjFilterParent>) filters) {
                if (parent.isEnabled()) {
                    filterButton.setImageResource(R.drawable.filter_active);
                    break;
                }
            }
        }
        //-------------------DisplayModeButton----------------------------------------//
        displayModeButton = view.findViewById(R.id.btn_display_mode);
        displayModeButton.setVisibility(View.VISIBLE);
        displayModeButton.setImageResource(groupMode ? R.drawable.display_mode_list : R.drawable.display_mode_group);
        // Switching between group and flat display drops the breadcrumb back to root and reloads,
        // since the server returns different rows when the no_group flag is set.
        displayModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupMode = !groupMode;
                displayModeButton.setImageResource(groupMode ? R.drawable.display_mode_list : R.drawable.display_mode_group);
                selectGroup("0");
                loadReport();
            }
        });
        //--------------------------------path_nav-------------------------------------//
        pathScroll = view.findViewById(R.id.sv_path);
        pathLayout = view.findViewById(R.id.ll_path);
        arrowDrawable = UtilsStatic.getVectorDrawable(getContext(), R.drawable.nd_arrow_drop_right);
        arrowDrawable = DrawableCompat.wrap(arrowDrawable);
        DrawableCompat.setTint(arrowDrawable, ContextCompat.getColor(getContext(), R.color.clBlackTrans_38));
        DrawableCompat.setTintMode(arrowDrawable, PorterDuff.Mode.SRC_IN);
        // Rebuilds the breadcrumb for the current groupId, which after recreation is the restored
        // group. Only a single crumb is added, even for a nested group.
        refreshPath();
        //--------------------------------path_nav-------------------------------------//
        recyclerView = view.findViewById(R.id.rv_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadReport();
            }
        });
        // Restored rows are reused instead of fetched again; only an empty list triggers a load.
        if (mItems.isEmpty())
            loadReport();
        // The empty view starts hidden, and updateTotals below sets the real visibility for the
        // current rows.
        emptyView = view.findViewById(R.id.lay_empty);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        resetSortTab();
        updateDateLabel();
        updateTotals();
        updateIndexLabel();
    }

    /**
     * Renders mItemsFiltered of the enclosing fragment and reads its settings when binding, so a
     * change to the index only needs notifyDataSetChanged.
     */
    private class ReportAdapter
            extends RecyclerView.Adapter<ReportAdapter.ItemViewHolder> {
        private Resources resources;
        private LayoutInflater inflater;

        /**
         * The inflater and resources are taken once from the context supplied in onCreate.
         */
        public ReportAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resources = context.getResources();
        }

        @Override
        public ReportAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ReportAdapter.ItemViewHolder(
                    inflater.inflate(R.layout.cst_list_item_report_detail, parent, false)
            );
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            holder.bind(mItemsFiltered.get(position));
        }

        @Override
        public int getItemCount() {
            return mItemsFiltered != null ? mItemsFiltered.size() : 0;
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            private View rowView;
            private ImageView iconView;
            private TextView nameView;
            private TextView indexView;

            /**
             * Row clicks are wired once per holder and resolve the row through getAdapterPosition
             * at tap time, so recycled holders act on the row they currently show.
             */
            public ItemViewHolder(View itemView) {
                super(itemView);
                rowView = itemView;
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        int position = getAdapterPosition();
                        // Guards against taps on holders that are being removed or rebound while
                        // the list changes size.
                        if ((position != RecyclerView.NO_POSITION) && (position >= 0) && (position < mItemsFiltered.size())) {
                            final CstObjReportDetail detail = mItemsFiltered.get(position);
                            if (detail.getProduct() != null) {
                                Log.v(TAG5, "new IdGroup()>>>" + detail.getProduct().getId());
                                // A tap on a group drills into it and reloads. A tap on any other
                                // product opens ActDetailReport. Rows without a product do
                                // nothing.
                                if (detail.getProduct().getProductType().getType() == Enums.Products.GROUP) {
                                    selectGroup(detail.getProduct().getId());
                                    loadReport();
                                } else {
                                    Intent intent = new Intent(getActivity(), ActDetailReport.class);
                                    intent.putExtra("ARG.type", reportType);
                                    intent.putExtra("ARG.data", mItemsFiltered.get(position));
                                    intent.putExtra("ARG.settings", settings);
                                    ContextCompat.startActivity(getActivity(), intent, new Bundle());
                                }
                            }
                        }
                    }
                });
                // A long press opens the detail report for a group row itself instead of drilling
                // into it. It returns true only in that case, so other rows do not consume the
                // long press.
                rowView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int position = getAdapterPosition();
                        if ((position != RecyclerView.NO_POSITION) && (position >= 0) && (position < mItemsFiltered.size())) {
                            final CstObjReportDetail detail = mItemsFiltered.get(position);
                            if (detail.getProduct() != null) {
                                Log.v(TAG5, "new IdGroup()>>>" + detail.getProduct().getId());
                                if (detail.getProduct().getProductType().getType() == Enums.Products.GROUP) {
                                    Intent intent = new Intent(getActivity(), ActDetailReport.class);
                                    intent.putExtra("ARG.type", reportType);
                                    intent.putExtra("ARG.data", mItemsFiltered.get(position));
                                    intent.putExtra("ARG.settings", settings);
                                    ContextCompat.startActivity(getActivity(), intent, new Bundle());
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                });
                iconView = rowView.findViewById(R.id.iv_icon);
                nameView = rowView.findViewById(R.id.tv_name);
                indexView = rowView.findViewById(R.id.tv_index);
            }

            /**
             * Resets every field so a recycled holder never shows values from a previous row.
             */
            public void clearViews() {
                iconView.setVisibility(View.GONE);
                nameView.setText(R.string.smb_em_dash);
                indexView.setText(R.string.smb_em_dash);
            }

            /**
             * Shows a group icon for group products, a name chosen by list type and the value of
             * the current index.
             */
            public void bind(CstObjReportDetail detail) {
                clearViews();
                if (detail == null) {
                    return;
                }
                CstObjProduct product = detail.getProduct();
                if ((product != null) && (product.getProductType().getType() == Enums.Products.GROUP)) {
                    iconView.setVisibility(View.VISIBLE);
                }
                switch (settings.getReportList()) {
                    case Category:
                        // This fixed category value is shown with the uncategorised label instead
                        // of the raw text.
                        if (TextUtils.equals("c6f7fe9489884f1e059404b77bd12fc9", detail.getCategory())) {
                            nameView.setText(R.string.lbl_uncategorised);
                        } else {
                            nameView.setText(UtilsConverter.trimOrEmpty(detail.getCategory()));
                        }
                        break;
                    case InventoryService:
                    case Set:
                    default:
                        nameView.setText(UtilsConverter.trimOrEmpty(detail.getParentName()));
                        break;
                }
                // Services and sets show a dash for cost, profit, rent and margin, the same rows
                // that loadReport filled with -Double.MAX_VALUE. Rent and margin are formatted as
                // percentages with 0 decimals.
                switch (settings.getReportIndex()) {
                    case Count:
                        indexView.setText(UtilsConverter.formatNumberWithUnit(
                                detail.getCount(),
                                3,
                                resources.getString(R.string.unit_unit)
                        ));
                        break;
                    case Revenue:
                        indexView.setText(UtilsConverter.formatCurrency(detail.getRevenue()));
                        break;
                    case Average:
                        indexView.setText(UtilsConverter.formatCurrency(detail.getAverageRevenue()));
                        break;
                    case Cost:
                        if ((detail.getProductType() == Enums.Products.SERVICE) ||
                                (detail.getProductType() == Enums.Products.SET)) {
                            indexView.setText(R.string.smb_em_dash);
                        } else {
                            indexView.setText(UtilsConverter.formatCurrency(detail.getCost()));
                        }
                        break;
                    case Profit:
                        if ((detail.getProductType() == Enums.Products.SERVICE) ||
                                (detail.getProductType() == Enums.Products.SET)) {
                            indexView.setText(R.string.smb_em_dash);
                        } else {
                            indexView.setText(UtilsConverter.formatCurrency(detail.getProfit()));
                        }
                        break;
                    case Rent:
                        if ((detail.getProductType() == Enums.Products.SERVICE) ||
                                (detail.getProductType() == Enums.Products.SET)) {
                            indexView.setText(R.string.smb_em_dash);
                        } else {
                            indexView.setText(UtilsConverter.formatPercent(detail.getRent(), 0));
                        }
                        break;
                    case Margin:
                        if ((detail.getProductType() == Enums.Products.SERVICE) ||
                                (detail.getProductType() == Enums.Products.SET)) {
                            indexView.setText(R.string.smb_em_dash);
                        } else {
                            indexView.setText(UtilsConverter.formatPercent(detail.getMargin(), 0));
                        }
                        break;
                }
            }
        }
    }
}
