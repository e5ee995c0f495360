/*
 * Shows a finance report as a swipeable pager with one page for an overall total and one per
 * account, each page comparing income, outcome and per-source sums for a chosen period against a
 * comparison period. The chosen periods live in the settings object; presets from a bottom sheet
 * or a custom range from a date picker replace them, after which rebuildPages builds a fresh pager
 * and adapter and updateDateLabels refreshes the header. Accounts come from UtilsNetwork; when
 * that list is empty the fragment stays in its loading state with a progress bar. The adapter
 * requests a page's figures when the pager instantiates that page, caches the parsed result by
 * position, and binds amounts plus percentage changes. Arrow buttons and expandable debit/credit
 * rows on each page are handled by EventHandler, which holds the fragment only weakly.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import app.posservice.app.R;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.mellelor.App;
import com.mellelor.activity.ActHelp;
import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.cstobj.CstObjFilterDDate;
import com.mellelor.cstobj.CstObjReportSettingsFinance;
import com.mellelor.cstview.WrapViewPager;
import com.mellelor.lib.LibErrors;
import com.mellelor.lib.LibSort;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeOrderSource;
import com.mellelor.types.TypeReport;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsTimeProvider;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.livefront.bridge.Bridge;

import icepick.State;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on the date row and on every entry of the date bottom sheet; clicks on
 * controls inside report pages go to EventHandler instead.
 */
public class FrgReportFinance extends FrgReportBase implements View.OnClickListener {
    /**
     * Log tag used by both the fragment and EventHandler.
     */
    public static final String TAG6 = "FrgReportFinance";
    public static final TypeReport REPORT_TYPE = new TypeReport(Enums.Reports.FINANCE);

    /**
     * Parent of the pager; rebuildPages removes the old pager from it and adds a new one, so it
     * must be bound before any rebuild.
     */
    private FrameLayout pagerContainer;
    /**
     * Replaced on every rebuildPages; EventHandler reads it to move to another page.
     */
    private WrapViewPager pager;
    private TextView dateNameView;
    private TextView dateValueView;
    private TextView prevPeriodView;
    private ProgressBar progressBar;
    private View reportLayout;
    /**
     * Annotated for state saving through Bridge, so it survives recreation; it may also arrive
     * through the arguments under "ARG.list".
     */
    @State
    ArrayList<CstObjAccount> accounts;

    /**
     * Holds the current and previous date filters; each new ReportAdapter copies them, so a change
     * only reaches the pages after a rebuild.
     */
    private CstObjReportSettingsFinance settings;
    /**
     * Created once in onCreate and shared by the arrow buttons and debit/credit rows of every
     * page.
     */
    private EventHandler clickHandler;
    /**
     * Non-null only while the date bottom sheet is open; cleared on dismiss, on cancel and when an
     * entry is chosen.
     */
    private BottomSheetDialog dateSheet;
    private SimpleDateFormat shortDateFormat;
    private SimpleDateFormat longDateFormat;
    /**
     * Preset period bounds are computed once in onCreate and stay fixed for the fragment's
     * lifetime; updateDateLabels compares the stored filter with them by exact equality.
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
     * True while no accounts were available; onViewCreated uses it to choose between the progress
     * bar and the report layout.
     */
    private boolean loading;

    /**
     * Copies the accounts known to UtilsNetwork; with at least one it leaves the loading state,
     * stores them sorted and builds the pages, otherwise it enters the loading state. View
     * references are null-checked because they exist only after onViewCreated.
     */
    private void loadAccounts() {
        ArrayList<CstObjAccount> accountList = new ArrayList<>(UtilsNetwork.getAccounts().values());

        if (!accountList.isEmpty()) {
            loading = false;

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            if (reportLayout != null) {
                reportLayout.setVisibility(View.VISIBLE);
            }

            // Relies on the natural ordering of CstObjAccount, which must be Comparable.
            Collections.sort(accountList);
            // Clearing and refilling keeps the same list instance, the one that is saved as
            // instance state.
            accounts.clear();
            accounts.addAll(accountList);
            rebuildPages();
        } else {
            loading = true;

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            if (reportLayout != null) {
                reportLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A null view yields id 0, which matches no case and falls to default.
        final int id = v != null ? v.getId() : 0;

        switch (id) {
            case R.id.ll_date:
                showDateSheet();
                break;
            // Each preset closes the sheet first, then updates settings, then rebuilds pages; the
            // order matters because the new adapter copies the filters when it is constructed.
            case R.id.ll_dateToday:
            case R.id.ll_dateYesterday:
            case R.id.ll_dateThisWeek:
            case R.id.ll_dateLastWeek:
            case R.id.ll_dateThisMonth:
            case R.id.ll_dateLastMonth:
            case R.id.ll_dateAllTime:
                if (dateSheet != null) {
                    dateSheet.dismiss();
                    dateSheet = null;
                }

                applyDatePreset(id);
                rebuildPages();
                updateDateLabels();
                break;
            // The sheet is closed before the range picker opens; the picker's callback does the
            // rebuild.
            case R.id.ll_dateRange:
                if (dateSheet != null) {
                    dateSheet.dismiss();
                    dateSheet = null;
                }

                showDateRangePicker();
                break;
            default:
                break;
        }
    }

    /**
     * Callers pass "ARG.settings" and optionally "ARG.list" in the arguments bundle.
     */
    public static FrgReportFinance newInstance(Bundle args) {
        FrgReportFinance fragment = new FrgReportFinance();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Computes the preset bounds and date formats, reads settings and accounts from saved state or
     * arguments, lets Bridge restore annotated fields, and falls back to empty defaults so later
     * code can assume non-null fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        clickHandler = new EventHandler(this);
        // The short format (day and month) labels presets; the long one adds the year for custom
        // ranges and the previous-period line.
        shortDateFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
        longDateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
        todayStart = UtilsTimeProvider.getTodayStart();
        todayEnd = UtilsTimeProvider.getTodayEnd();
        // Negative offsets count back from today: -1 is yesterday, and the week and month helpers
        // below follow the same pattern.
        yesterdayStart = UtilsTimeProvider.getDayStart(-1);
        yesterdayEnd = UtilsTimeProvider.getDayEnd(-1);
        thisWeekStart = UtilsTimeProvider.getThisWeekStart();
        thisWeekEnd = UtilsTimeProvider.getThisWeekEnd();
        lastWeekStart = UtilsTimeProvider.getWeekStart(-1);
        lastWeekEnd = UtilsTimeProvider.getWeekEnd(-1);
        thisMonthStart = UtilsTimeProvider.getThisMonthStart();
        thisMonthEnd = UtilsTimeProvider.getThisMonthEnd();
        lastMonthStart = UtilsTimeProvider.getMonthStart(-1);
        lastMonthEnd = UtilsTimeProvider.getMonthEnd(-1);
        // Saved state takes precedence over the arguments; onSaveInstanceState writes settings
        // under the same key so both sources are read the same way.
        Bundle arguments = savedInstanceState == null ? getArguments() : savedInstanceState;

        if (arguments != null) {
            settings = (CstObjReportSettingsFinance) arguments.getSerializable("ARG.settings");
            // onSaveInstanceState writes no "ARG.list", so after recreation this reads null and
            // the list comes from Bridge.restoreInstanceState instead.
            accounts = (ArrayList) arguments.getSerializable("ARG.list");
        } else {
            UtilsLog.error(TAG6, "args == null");
        }

        // Runs after the bundle reads, so annotated fields restored here win over what was read
        // above.
        Bridge.restoreInstanceState(this, savedInstanceState);

        // Guarantees non-null fields even when both the arguments and the saved state lack them.
        if (accounts == null) {
            accounts = new ArrayList<>();
        }

        if (settings == null) {
            settings = new CstObjReportSettingsFinance();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here, as fragments must leave attaching to the framework.
        return inflater.inflate(R.layout.frg_report_finance, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the help action handled in onOptionsItemSelected.
        inflater.inflate(R.menu.m_help, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The help screen receives the string resource id of the finance help text under "ARG.id".
        if (item.getItemId() == R.id.ac_help) {
            Intent i = new Intent(getActivity(), ActHelp.class);
            i.putExtra("ARG.id", R.string.help_report_finanse);
            startActivity(i);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Binds the header and loading views, restores loading visibility, then either fetches
     * accounts or builds pages from the list already held, and finally fills the date labels.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.ll_date).setOnClickListener(this);
        dateNameView = view.findViewById(R.id.tv_dateName);
        dateValueView = view.findViewById(R.id.tv_dateValue);
        prevPeriodView = view.findViewById(R.id.tv_reportPeriodPrev);
        progressBar = view.findViewById(R.id.pb_load);
        reportLayout = view.findViewById(R.id.ll_report);

        // The fields keep their values if only the view is recreated, so the visibility is set to
        // match the stored loading flag.
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            reportLayout.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            reportLayout.setVisibility(View.VISIBLE);
        }

        // Must be found before the rebuild below, which adds the pager to it.
        pagerContainer = view.findViewById(R.id.fl_pager);

        // An empty list means nothing was passed or restored, so accounts are fetched; otherwise
        // pages are built straight away.
        if (accounts.size() == 0) {
            loadAccounts();
        } else {
            rebuildPages();
        }

        updateDateLabels();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Settings are not annotated for state saving, so they are put into the bundle explicitly,
        // under the key onCreate reads back.
        outState.putSerializable("ARG.settings", settings);
        super.onSaveInstanceState(outState);
        Bridge.saveInstanceState(this, outState);
    }

    /**
     * Builds new filter objects for the chosen preset and stores them in settings; each preset's
     * previous period is the one just before it, for example "last month" pairs month -1 with
     * month -2 and "yesterday" pairs day -1 with day -2.
     */
    private void applyDatePreset(int presetId) {
        CstObjFilterDDate currentDate = new CstObjFilterDDate();
        CstObjFilterDDate previousDate = new CstObjFilterDDate();
        currentDate.setEnabled(true);
        previousDate.setEnabled(true);

        switch (presetId) {
            case R.id.ll_dateToday:
                currentDate.setStart(todayStart);
                currentDate.setEnd(todayEnd);
                previousDate.setStart(yesterdayStart);
                previousDate.setEnd(yesterdayEnd);
                break;
            case R.id.ll_dateYesterday:
                currentDate.setStart(yesterdayStart);
                currentDate.setEnd(yesterdayEnd);
                previousDate.setStart(UtilsTimeProvider.getDayStart(-2));
                previousDate.setEnd(UtilsTimeProvider.getDayEnd(-2));
                break;
            case R.id.ll_dateThisWeek:
                currentDate.setStart(thisWeekStart);
                currentDate.setEnd(thisWeekEnd);
                previousDate.setStart(lastWeekStart);
                previousDate.setEnd(lastWeekEnd);
                break;
            case R.id.ll_dateLastWeek:
                currentDate.setStart(lastWeekStart);
                currentDate.setEnd(lastWeekEnd);
                previousDate.setStart(UtilsTimeProvider.getWeekStart(-2));
                previousDate.setEnd(UtilsTimeProvider.getWeekEnd(-2));
                break;
            case R.id.ll_dateThisMonth:
                currentDate.setStart(thisMonthStart);
                currentDate.setEnd(thisMonthEnd);
                previousDate.setStart(lastMonthStart);
                previousDate.setEnd(lastMonthEnd);
                break;
            case R.id.ll_dateLastMonth:
                currentDate.setStart(lastMonthStart);
                currentDate.setEnd(lastMonthEnd);
                previousDate.setStart(UtilsTimeProvider.getMonthStart(-2));
                previousDate.setEnd(UtilsTimeProvider.getMonthEnd(-2));
                break;
            case R.id.ll_dateAllTime:
                // "All time": fixed wide range with both filters disabled
                currentDate.setStart(3L);
                // These bounds are stored, but the request sends its own range when the current
                // filter is disabled.
                currentDate.setEnd(4133980799L);
                // Disabled filters make updateDateLabels show the "disabled" label and hide the
                // previous-period line, and the adapter sends only one period.
                currentDate.setEnabled(false);
                previousDate.setEnabled(false);
                break;
        }

        // Fresh objects replace the old ones, so adapters built earlier keep their own copies of
        // the old filters.
        settings.setCurrentDate(currentDate);
        settings.setPreviousDate(previousDate);
    }

    /**
     * Builds all page views up front: a synthetic total page first, then one page per account with
     * a non-empty id; null accounts are skipped. A new adapter with an empty cache means every
     * page fetches its figures again.
     */
    private void rebuildPages() {
        FragmentActivity activity = getActivity();

        // Without an activity there are no resources or inflater, so the rebuild is skipped.
        if (activity == null) {
            return;
        }

        if (pager != null) {
            pagerContainer.removeView(pager);
        }

        Resources resources = activity.getResources();
        ArrayList<CstObjAccount> allAccounts = new ArrayList<>(accounts);
        // The total page uses an empty account id, which becomes the id sent in its request; index
        // 0 is exempt from the empty-id check below.
        allAccounts.add(0, new CstObjAccount("", resources.getString(R.string.lbl_report_finance_total)));
        // The resource string serves as the format pattern that wraps each account's name.
        String divider = resources.getString(R.string.smb_quotation_mark);
        LayoutInflater inflater = LayoutInflater.from(activity);
        ArrayList<View> pages = new ArrayList<>();

        for (int i = 0; i < allAccounts.size(); i++) {
            CstObjAccount account = allAccounts.get(i);

            if (account != null) {
                // Accounts with an empty id other than the total page get no page.
                if (i == 0 || !TextUtils.isEmpty(account.getId())) {
                    View pageView = inflater.inflate(R.layout.cst_elem_report_finance, pagerContainer, false);
                    // The adapter reads this tag to know which account the page's request is for.
                    pageView.setTag(R.id.tag_id, account.getId());
                    View debitRow = pageView.findViewById(R.id.ll_debit);
                    debitRow.setOnClickListener(clickHandler);
                    // Each row carries its own sources list in a tag, so EventHandler can toggle
                    // it without looking it up.
                    debitRow.setTag(R.id.tag_view, pageView.findViewById(R.id.ll_debitSources));
                    View creditRow = pageView.findViewById(R.id.ll_credit);
                    creditRow.setOnClickListener(clickHandler);
                    creditRow.setTag(R.id.tag_view, pageView.findViewById(R.id.ll_creditSources));
                    ((TextView) pageView.findViewById(R.id.tv_name)).setText(String.format(divider, account.getName()));

                    // The total page has no account type, so its type line is hidden.
                    if (i == 0) {
                        pageView.findViewById(R.id.tv_type).setVisibility(View.GONE);
                    } else {
                        ((TextView) pageView.findViewById(R.id.tv_type)).setText(account.getTypeName());
                    }

                    // Arrow tags hold the target index, computed before the page is added: the
                    // page added when two already exist has index 2, so its left arrow targets 1
                    // and its right arrow 3.
                    View leftButton = pageView.findViewById(R.id.btn_left);
                    leftButton.setOnClickListener(clickHandler);
                    leftButton.setTag(R.id.tag_position, pages.size() - 1);
                    View rightButton = pageView.findViewById(R.id.btn_right);
                    rightButton.setOnClickListener(clickHandler);
                    rightButton.setTag(R.id.tag_position, pages.size() + 1);
                    pages.add(pageView);
                }
            }
        }

        // Disabling the outer arrows keeps the stored target indices from going below 0 or past
        // the last page.
        if (pages.size() > 0) {
            pages.get(0).findViewById(R.id.btn_left).setEnabled(false);
            pages.get(pages.size() - 1).findViewById(R.id.btn_right).setEnabled(false);
        }

        // A new pager is created instead of swapping adapters; the adapter takes its filter
        // snapshot from settings now.
        pager = new WrapViewPager(activity);
        pager.setAdapter(new ReportAdapter(activity, pages, settings));
        pagerContainer.addView(pager);
    }

    /**
     * Builds the date bottom sheet with this fragment as listener for every entry, fills each
     * preset's subtitle with its date or date span, and opens it fully expanded with a transparent
     * container background.
     */
    private void showDateSheet() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            Resources resources = activity.getResources();
            View sheetView = activity.getLayoutInflater().inflate(R.layout.bottom_sheet_date, null, false);
            sheetView.findViewById(R.id.ll_dateToday).setOnClickListener(this);
            sheetView.findViewById(R.id.ll_dateYesterday).setOnClickListener(this);
            sheetView.findViewById(R.id.ll_dateThisWeek).setOnClickListener(this);
            sheetView.findViewById(R.id.ll_dateLastWeek).setOnClickListener(this);
            sheetView.findViewById(R.id.ll_dateThisMonth).setOnClickListener(this);
            sheetView.findViewById(R.id.ll_dateLastMonth).setOnClickListener(this);
            sheetView.findViewById(R.id.ll_dateRange).setOnClickListener(this);
            sheetView.findViewById(R.id.ll_dateAllTime).setOnClickListener(this);
            ((TextView) sheetView.findViewById(R.id.tv_dateToday)).setText(shortDateFormat.format(todayStart));
            ((TextView) sheetView.findViewById(R.id.tv_dateYesterday)).setText(shortDateFormat.format(yesterdayStart));
            ((TextView) sheetView.findViewById(R.id.tv_dateThisWeek))
                    .setText(resources.getString(R.string.fmt_key_value_smb_em_dash, shortDateFormat.format(thisWeekStart), shortDateFormat.format(thisWeekEnd)));
            ((TextView) sheetView.findViewById(R.id.tv_dateLastWeek))
                    .setText(resources.getString(R.string.fmt_key_value_smb_em_dash, shortDateFormat.format(lastWeekStart), shortDateFormat.format(lastWeekEnd)));
            ((TextView) sheetView.findViewById(R.id.tv_dateThisMonth))
                    .setText(resources.getString(R.string.fmt_key_value_smb_em_dash, shortDateFormat.format(thisMonthStart), shortDateFormat.format(thisMonthEnd)));
            ((TextView) sheetView.findViewById(R.id.tv_dateLastMonth))
                    .setText(resources.getString(R.string.fmt_key_value_smb_em_dash, shortDateFormat.format(lastMonthStart), shortDateFormat.format(lastMonthEnd)));
            // Storing the dialog lets onClick dismiss it when an entry is chosen.
            dateSheet = new BottomSheetDialog(getContext());
            dateSheet.setContentView(sheetView);
            // The sheet's parent only exists after setContentView, and it is the container
            // carrying the bottom-sheet behavior.
            BottomSheetBehavior.from((View) sheetView.getParent()).setHideable(true);
            // A peek height equal to the screen height makes the sheet open fully expanded.
            BottomSheetBehavior.from((View) sheetView.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);
            // Showing adjusts the width on tablets; dismiss and cancel both clear the stored
            // reference.
            dateSheet.setOnShowListener(this::onDateSheetShow);
            dateSheet.setOnDismissListener(this::onDateSheetDismiss);
            dateSheet.setOnCancelListener(this::onDateSheetCancel);
            dateSheet.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
            dateSheet.show();
        }
    }

    /**
     * On tablets the window width is set to wrap content (-2) and its height to match the parent
     * (-1), in layout-params constants.
     */
    private void onDateSheetShow(DialogInterface dialog) {
        if (App.isTablet()) {
            Window window = dateSheet.getWindow();

            if (window != null) {
                window.setLayout(-2, -1);
            }
        }
    }

    /**
     * Clearing the reference keeps onClick from dismissing a dialog that is already gone.
     */
    private void onDateSheetDismiss(DialogInterface dialog) {
        dateSheet = null;
    }

    private void onDateSheetCancel(DialogInterface dialog) {
        dateSheet = null;
    }

    /**
     * Opens the range picker on today's date; the chosen range is handled by onDateRangePicked.
     */
    private void showDateRangePicker() {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog picker = DatePickerDialog.newInstance(this::onDateRangePicked, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        picker.setAutoHighlight(true);
        picker.show(getActivity().getFragmentManager(), "");
    }

    /**
     * Turns the picked dates into a whole-day range, swapping start and end when picked in
     * reverse, and derives a previous period of equal length that ends just before it. A filter
     * from here never equals a preset's bounds unless the days happen to coincide.
     */
    private void onDateRangePicked(DatePickerDialog view, int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
        CstObjFilterDDate currentDate = new CstObjFilterDDate();
        CstObjFilterDDate previousDate = new CstObjFilterDDate();
        currentDate.setEnabled(true);
        previousDate.setEnabled(false);
        Calendar calendar = Calendar.getInstance();
        // Calendar.set changes only the date fields and keeps the current time of day, which is
        // why the values are normalised to day bounds below.
        calendar.set(startYear, startMonth, startDay);
        currentDate.setStart(calendar.getTimeInMillis());
        calendar.set(endYear, endMonth, endDay);
        long pickedEnd = calendar.getTimeInMillis();

        // Equal dates take the else branch, where the swap leaves start and end the same.
        if (currentDate.getStart() < pickedEnd) {
            currentDate.setEnd(pickedEnd);
        } else {
            currentDate.setEnd(currentDate.getStart());
            currentDate.setStart(pickedEnd);
        }

        currentDate.setStart(UtilsTimeProvider.startOfDay(currentDate.getStart()));
        currentDate.setEnd(UtilsTimeProvider.endOfDay(currentDate.getEnd()));
        // The previous period has the same length and ends right before the selected one
        long duration = currentDate.getEnd() - currentDate.getStart();
        long previousEnd = currentDate.getStart() - 1L;
        previousDate.setStart(previousEnd - duration);
        previousDate.setEnd(previousEnd);
        previousDate.setEnabled(true);
        // Both filters are replaced before the rebuild so the new adapter copies the new range.
        settings.setCurrentDate(currentDate);
        settings.setPreviousDate(previousDate);
        rebuildPages();
        updateDateLabels();
    }

    /**
     * Fills the header with a preset name when the current filter exactly matches that preset's
     * bounds, or with the generic range label and a long-format span otherwise, and shows the
     * previous-period line only when that filter is enabled.
     */
    private void updateDateLabels() {
        Resources resources = App.getAppResources();
        CstObjFilterDDate currentDate = settings.getCurrentDate();
        long start = currentDate.getStart();
        long end = currentDate.getEnd();

        // The header views are null-checked, so labels are only set once onViewCreated has bound
        // them.
        if (dateNameView != null && dateValueView != null) {
            // A disabled current filter comes only from the "all time" preset.
            if (!currentDate.isEnabled()) {
                dateNameView.setText(R.string.filter_date_range_disable);
                dateValueView.setText("");
            } else if (start == todayStart && end == todayEnd) {
                dateNameView.setText(resources.getString(R.string.filter_date_range_today) + ": ");
                dateValueView.setText(shortDateFormat.format(start));
            } else if (start == yesterdayStart && end == yesterdayEnd) {
                dateNameView.setText(resources.getString(R.string.filter_date_range_yesterday) + ": ");
                dateValueView.setText(shortDateFormat.format(start));
            } else if (start == thisWeekStart && end == thisWeekEnd) {
                dateNameView.setText(resources.getString(R.string.filter_date_range_thisweek) + ": ");
                dateValueView.setText(resources.getString(R.string.fmt_key_value_smb_em_dash, shortDateFormat.format(start), shortDateFormat.format(end)));
            } else if (start == lastWeekStart && end == lastWeekEnd) {
                dateNameView.setText(resources.getString(R.string.filter_date_range_lastweek) + ": ");
                dateValueView.setText(resources.getString(R.string.fmt_key_value_smb_em_dash, shortDateFormat.format(start), shortDateFormat.format(end)));
            } else if (start == thisMonthStart && end == thisMonthEnd) {
                dateNameView.setText(resources.getString(R.string.filter_date_range_thismonth) + ": ");
                dateValueView.setText(resources.getString(R.string.fmt_key_value_smb_em_dash, shortDateFormat.format(start), shortDateFormat.format(end)));
            } else if (start == lastMonthStart && end == lastMonthEnd) {
                dateNameView.setText(resources.getString(R.string.filter_date_range_lastmonth) + ": ");
                dateValueView.setText(resources.getString(R.string.fmt_key_value_smb_em_dash, shortDateFormat.format(start), shortDateFormat.format(end)));
            } else {
                dateNameView.setText(resources.getString(R.string.filter_date_range_range) + ": ");
                dateValueView.setText(resources.getString(R.string.fmt_key_value_smb_em_dash, longDateFormat.format(start), longDateFormat.format(end)));
            }
        }

        // Unlike the header views, prevPeriodView is not null-checked, so this part depends on
        // onViewCreated having run.
        CstObjFilterDDate prevDate = settings.getPreviousDate();

        if (prevDate.isEnabled()) {
            // getString here needs the fragment to be attached, while the header uses application
            // resources.
            String formattedPrevDate = getString(R.string.fmt_key_value_smb_em_dash, longDateFormat.format(prevDate.getStart()), longDateFormat.format(prevDate.getEnd()));
            prevPeriodView.setText(getString(R.string.fmt_report_period_prev, formattedPrevDate));
            prevPeriodView.setVisibility(View.VISIBLE);
        } else {
            prevPeriodView.setText(R.string.smb_em_dash);
            prevPeriodView.setVisibility(View.GONE);
        }
    }

    /**
     * Pager adapter over page views built in advance; it keeps its own copies of the two filters
     * and caches each page's parsed figures by position so a page coming back into view is bound
     * without a new request.
     */
    private static class ReportAdapter extends PagerAdapter {
        private SparseArray elementCache;
        private ArrayList views;
        private Activity activity;
        private int colorUp;
        private int colorDown;
        private int colorNeutral;
        private CstObjFilterDDate currentFilter;
        private CstObjFilterDDate previousFilter;

        /**
         * The list argument holds page views, not sales; the list and both filters are copied, so
         * later changes to settings do not affect this adapter.
         */
        public ReportAdapter(Activity activity, ArrayList sales, CstObjReportSettingsFinance reportSettings) {
            this.activity = activity;
            this.views = new ArrayList(sales);
            this.elementCache = new SparseArray(sales.size());
            this.currentFilter = new CstObjFilterDDate(reportSettings.getCurrentDate());
            this.previousFilter = new CstObjFilterDDate(reportSettings.getPreviousDate());
            // Up, down and neutral colors color the income and outcome change labels.
            this.colorUp = ContextCompat.getColor(this.activity, android.R.color.holo_green_dark);
            this.colorDown = ContextCompat.getColor(this.activity, android.R.color.holo_red_dark);
            this.colorNeutral = ContextCompat.getColor(this.activity, R.color.clBlackTrans_38);
        }

        /**
         * Only detaches the view; it stays in the list and its cached figures remain for the next
         * instantiation.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return this.views.size();
        }

        /**
         * The page view itself is the key object, matched by isViewFromObject below.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView = (View) this.views.get(position);
            this.bindPage(pageView, position);
            container.addView(pageView, 0);
            return pageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * Binds cached figures at once; otherwise shows the progress bar, hides the rows and
         * requests figures for the page's account, sending the current period and, if enabled, the
         * previous one as second entry.
         */
        private void bindPage(View view, int pos) {
            reportElement cachedItem = (reportElement) this.elementCache.get(pos);

            if (cachedItem != null) {
                this.bindElement(view, cachedItem);
            } else {
                view.findViewById(R.id.pb_load).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ll_debit).setVisibility(View.GONE);
                view.findViewById(R.id.ll_debitSources).setVisibility(View.GONE);
                view.findViewById(R.id.ll_credit).setVisibility(View.GONE);
                view.findViewById(R.id.ll_creditSources).setVisibility(View.GONE);
                JSONArray requestArray = new JSONArray();

                if (this.currentFilter.isEnabled()) {
                    try {
                        JSONObject requestObj = new JSONObject();
                        // Filter bounds are milliseconds and the request uses whole seconds, so
                        // 5000 ms is sent as 5.
                        requestObj.put("start", this.currentFilter.getStart() / 1000L);
                        requestObj.put("end", this.currentFilter.getEnd() / 1000L);
                        requestArray.put(requestObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        JSONObject requestObj = new JSONObject();
                        // With the current filter disabled the range starts at 3 and ends at the
                        // end of today, computed at request time.
                        requestObj.put("start", 3L);
                        requestObj.put("end", UtilsTimeProvider.getTodayEnd() / 1000L);
                        requestArray.put(requestObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The "all time" preset disables the previous filter, so only one period is sent.
                if (this.previousFilter.isEnabled()) {
                    try {
                        JSONObject requestObj = new JSONObject();
                        requestObj.put("start", this.previousFilter.getStart() / 1000L);
                        requestObj.put("end", this.previousFilter.getEnd() / 1000L);
                        requestArray.put(requestObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // String.valueOf turns the page's id tag into the account id; the total page sends
                // an empty string.
                UtilsHttpHelper.requestFinanceReport("ReportAdapter", String.valueOf(view.getTag(R.id.tag_id)), requestArray.toString(), new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        UtilsLog.debug("BBB", "server response -> " + jsonObject);

                        // A false or missing status shows the error code, 0 when there is no
                        // response, and reveals the rows without figures.
                        if (jsonObject != null && jsonObject.optBoolean("status", false)) {
                            FrgReportFinance.ReportAdapter.reportElement element = new FrgReportFinance.ReportAdapter.reportElement();
                            JSONArray dataArray = jsonObject.optJSONArray("data");

                            // With no data nothing is cached, so the page requests again the next
                            // time it is instantiated.
                            if (dataArray == null) {
                                showRows(view);
                                return;
                            }

                            for (int i = 0; i < dataArray.length(); ++i) {
                                JSONObject dataObject = dataArray.optJSONObject(i);

                                if (dataObject != null) {
                                    // The entry whose start matches the current period holds the current values, any other one the previous period
                                    if (dataObject.optLong("start", 0L) == (currentFilter.isEnabled() ? currentFilter.getStart() / 1000L : 3L)) {
                                        // Total is the plain sum of income and outcome;
                                        // bindElement shows outcome by its absolute value.
                                        element.income = dataObject.optDouble("income", 0.0);
                                        element.outcome = dataObject.optDouble("outcome", 0.0);
                                        element.total = element.income + element.outcome;
                                        element.sources = dataObject.optJSONObject("source");
                                        UtilsLog.debug("BBB", "Source -> " + String.valueOf(element.sources));
                                    } else {
                                        element.prevIncome = dataObject.optDouble("income", 0.0);
                                        element.prevOutcome = dataObject.optDouble("outcome", 0.0);
                                        element.prevTotal = element.prevIncome + element.prevOutcome;
                                    }
                                }
                            }

                            // Cached under the position captured when the request was made, and
                            // bound to the captured view even if the pager no longer shows it.
                            elementCache.put(pos, element);
                            bindElement(view, element);
                        } else {
                            LibErrors.showErrorCode(jsonObject != null ? jsonObject.optInt("error", 0) : 0, null);
                            showRows(view);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        UtilsLog.error("ReportAdapter", error);
                        LibErrors.showErrorMessage(error, null);
                        view.findViewById(R.id.pb_load).setVisibility(View.GONE);
                        view.findViewById(R.id.ll_debit).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.ll_debitSources).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.ll_credit).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.ll_creditSources).setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        /**
         * Reveals the rows and both sources lists without filling any values.
         */
        private void showRows(View view) {
            view.findViewById(R.id.pb_load).setVisibility(View.GONE);
            view.findViewById(R.id.ll_debit).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ll_debitSources).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ll_credit).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ll_creditSources).setVisibility(View.VISIBLE);
        }

        /**
         * Writes the three amounts, rebuilds both sources lists from the response's source object,
         * leaving them collapsed until a row is tapped, and then sets the change label for total,
         * income and outcome.
         */
        private void bindElement(View view, reportElement element) {
            TextView totalValue = view.findViewById(R.id.tv_value);
            TextView totalPercent = view.findViewById(R.id.tv_persent);
            TextView incomeValue = view.findViewById(R.id.tv_debit);
            TextView incomePercent = view.findViewById(R.id.tv_debitPersent);
            TextView outcomeValue = view.findViewById(R.id.tv_credit);
            TextView outcomePercent = view.findViewById(R.id.tv_creditPersent);
            view.findViewById(R.id.pb_load).setVisibility(View.GONE);
            view.findViewById(R.id.ll_debit).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ll_credit).setVisibility(View.VISIBLE);
            LinearLayout debitSources = view.findViewById(R.id.ll_debitSources);
            debitSources.removeAllViews();
            debitSources.setVisibility(View.GONE);
            LinearLayout creditSources = view.findViewById(R.id.ll_creditSources);
            creditSources.removeAllViews();
            creditSources.setVisibility(View.GONE);
            totalPercent.setVisibility(View.VISIBLE);
            incomePercent.setVisibility(View.VISIBLE);
            outcomePercent.setVisibility(View.VISIBLE);
            totalValue.setText(UtilsConverter.formatAmount(element.total));
            incomeValue.setText(UtilsConverter.formatAmount(element.income));
            outcomeValue.setText(UtilsConverter.formatAmount(Math.abs(element.outcome)));
            // Both maps are keyed by numeric source code; zero values and keys that do not parse
            // as integers are skipped.
            HashMap<Integer, Double> debit = new HashMap<>();
            HashMap<Integer, Double> credit = new HashMap<>();

            if (element.sources != null) {
                JSONArray sourceKeys = element.sources.names();

                if (sourceKeys != null) {
                    int size = sourceKeys.length();

                    for (int i = 0; i < size; ++i) {
                        String keyName = sourceKeys.optString(i, "0");
                        double keyValue = element.sources.optDouble(keyName, 0.0);

                        // Exact comparison with 0.0 skips sources that add nothing to either list.
                        if (keyValue != 0.0) {
                            try {
                                int keyInt = Integer.parseInt(keyName);

                                // Source codes 2xx/2xxx go to the credit list, 1xx/1xxx to the debit list, others by sign
                                if ((keyInt >= 2000 && keyInt < 3000) || (keyInt >= 200 && keyInt < 300)) {
                                    // For example key "1500" with value -20 goes to debit by its
                                    // code range, while key "7" with value -5 goes to credit by
                                    // its sign.
                                    credit.put(keyInt, keyValue);
                                } else if ((keyInt >= 1000 && keyInt < 2000) || (keyInt >= 100 && keyInt < 200)) {
                                    debit.put(keyInt, keyValue);
                                } else if (keyValue < 0.0) {
                                    credit.put(keyInt, keyValue);
                                } else {
                                    debit.put(keyInt, keyValue);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    LayoutInflater inflater = LayoutInflater.from(debitSources.getContext());

                    // Each list is ordered by LibSort before its rows are inflated; a row shows
                    // the name TypeOrderSource gives for the code and the formatted amount.
                    for (Object item : LibSort.sortByValueInOrder(debit, -1).entrySet()) {
                        Map.Entry entry = (Map.Entry) item;
                        View elem = inflater.inflate(R.layout.cst_elem_financ_source, debitSources, false);
                        ((TextView) elem.findViewById(R.id.tv_name)).setText((new TypeOrderSource((Integer) entry.getKey())).getName());
                        ((TextView) elem.findViewById(R.id.tv_value)).setText(UtilsConverter.formatAmount((Double) entry.getValue()));
                        debitSources.addView(elem);
                    }

                    for (Object item : LibSort.sortByValue(credit).entrySet()) {
                        Map.Entry entry = (Map.Entry) item;
                        View elem = inflater.inflate(R.layout.cst_elem_financ_source, creditSources, false);
                        ((TextView) elem.findViewById(R.id.tv_name)).setText((new TypeOrderSource((Integer) entry.getKey())).getName());
                        ((TextView) elem.findViewById(R.id.tv_value)).setText(UtilsConverter.formatAmount(Math.abs((Double) entry.getValue())));
                        creditSources.addView(elem);
                    }
                }
            }

            // The change is relative to the previous value's magnitude: total 150 against 100
            // gives 0.5 with an up arrow, and -50 against -100 also gives 0.5 up. With no previous
            // value, a non-zero total shows 100 % in the direction of its sign. The total label
            // gets no color.
            if (element.prevTotal != 0.0) {
                double percent = (element.total - element.prevTotal) / Math.abs(element.prevTotal);

                if (percent > 0.0) {
                    totalPercent.setText("(" + '\u25b2' + UtilsConverter.formatPercent(Math.abs(percent), 0) + ")");
                } else {
                    totalPercent.setText("(" + '\u25bc' + UtilsConverter.formatPercent(Math.abs(percent), 0) + ")");
                }
            } else if (element.total < 0.0) {
                totalPercent.setText("(" + '\u25bc' + '1' + '0' + '0' + ' ' + '%' + ')');
            } else if (element.total > 0.0) {
                totalPercent.setText("(" + '\u25b2' + '1' + '0' + '0' + ' ' + '%' + ')');
            } else {
                totalPercent.setText("(0" + ' ' + '%' + ')');
            }

            // Same rule as the total, but colored: up in the up color, down in the down color, and
            // an exactly zero change in the neutral color.
            if (element.prevIncome != 0.0) {
                double percent = (element.income - element.prevIncome) / Math.abs(element.prevIncome);

                if (percent > 0.0) {
                    incomePercent.setText("(" + '\u25b2' + UtilsConverter.formatPercent(Math.abs(percent), 0) + ")");
                    incomePercent.setTextColor(colorUp);
                } else if (percent < 0.0) {
                    incomePercent.setText("(" + '\u25bc' + UtilsConverter.formatPercent(Math.abs(percent), 0) + ")");
                    incomePercent.setTextColor(colorDown);
                } else {
                    incomePercent.setText("(0" + ' ' + '%' + ')');
                    incomePercent.setTextColor(colorNeutral);
                }
            } else if (element.income < 0.0) {
                incomePercent.setText("(" + '\u25bc' + '1' + '0' + '0' + ' ' + '%' + ')');
                incomePercent.setTextColor(colorDown);
            } else if (element.income > 0.0) {
                incomePercent.setText("(" + '\u25b2' + '1' + '0' + '0' + ' ' + '%' + ')');
                incomePercent.setTextColor(colorUp);
            } else {
                incomePercent.setText("(0" + ' ' + '%' + ')');
                incomePercent.setTextColor(colorNeutral);
            }

            // Outcome arrows point opposite to the sign of the change
            if (element.prevOutcome != 0.0) {
                double percent = (element.outcome - element.prevOutcome) / Math.abs(element.prevOutcome);
                outcomePercent.setText("(" + (percent > 0.0 ? '\u25b2' : '\u25bc') + UtilsConverter.formatPercent(Math.abs(percent), 0) + ")");

                // For example, previous outcome -100 and outcome -150 give (-150 + 100) / 100 =
                // -0.5, shown with an up arrow in the down color.
                if (percent > 0.0) {
                    outcomePercent.setText("(" + '\u25bc' + UtilsConverter.formatPercent(Math.abs(percent), 0) + ")");
                    outcomePercent.setTextColor(colorUp);
                } else if (percent < 0.0) {
                    outcomePercent.setText("(" + '\u25b2' + UtilsConverter.formatPercent(Math.abs(percent), 0) + ")");
                    outcomePercent.setTextColor(colorDown);
                } else {
                    outcomePercent.setText("(0 %)");
                    outcomePercent.setTextColor(colorNeutral);
                }
            } else if (element.outcome < 0.0) {
                outcomePercent.setText("(" + '\u25b2' + '1' + '0' + '0' + ' ' + '%' + ')');
                outcomePercent.setTextColor(colorDown);
            } else if (element.outcome > 0.0) {
                outcomePercent.setText("(" + '\u25bc' + '1' + '0' + '0' + ' ' + '%' + ')');
                outcomePercent.setTextColor(colorUp);
            } else {
                outcomePercent.setText("(0 %)");
                outcomePercent.setTextColor(colorNeutral);
            }
        }

        /**
         * Holds one page's figures for both periods; fields default to zero, so a missing previous
         * entry leads to the 100 % or 0 % branches in bindElement. sources may become null when
         * the response has no "source" object, which bindElement checks.
         */
        private class reportElement {
            private double outcome;
            private double income;
            private double total;
            private double prevIncome;
            private double prevOutcome;
            private double prevTotal;
            private JSONObject sources;

            private reportElement() {
                this.outcome = 0.0;
                this.income = 0.0;
                this.total = 0.0;
                this.sources = new JSONObject();
                this.prevIncome = 0.0;
                this.prevOutcome = 0.0;
                this.prevTotal = 0.0;
            }
        }
    }

    /**
     * Handles page arrows and debit/credit rows; the fragment is held weakly so the listener does
     * not keep a finished fragment alive, and clicks do nothing once it is collected.
     */
    private static class EventHandler implements View.OnClickListener {
        private WeakReference fragmentRef;

        public EventHandler(FrgReportFinance fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onClick(View view) {
            FrgReportFinance fragment = (FrgReportFinance) this.fragmentRef.get();

            if (fragment == null) {
                return;
            }

            switch (view != null ? view.getId() : 0) {
                case R.id.btn_left:
                case R.id.btn_right:
                    // The tag holds the target page index set in rebuildPages; the arrows at both
                    // ends are disabled, so out-of-range targets are never reached by clicking.
                    int nextItem = (Integer) view.getTag(R.id.tag_position);
                    fragment.pager.setCurrentItem(nextItem, true);
                    break;
                case R.id.ll_credit:
                case R.id.ll_debit:
                    // The row's tag holds its sources list, whose visibility is toggled on each
                    // tap.
                    View detailsView = (View) view.getTag(R.id.tag_view);
                    detailsView.setVisibility(detailsView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    break;
                default:
                    // Unknown ids are only logged.
                    UtilsLog.error(FrgReportFinance.TAG6, "default: " + (view != null ? view.getId() : 0));
            }

        }
    }
}
