/*
 * Shows a per-staff report. It fetches figures for a chosen date range, turns each row into a
 * named staff entry that carries one chosen metric (the "index") and its unit, and lists the
 * entries with a total, an item count and sort controls. The settings object holds the date filter
 * and the active index. Changing either through the bottom sheets or the range picker writes to
 * settings, reloads through loadReport and refreshes the matching label. The request callbacks
 * feed setItems, which re-sorts by name through selectFirstTab and recomputes totals, while the
 * sort tabs drive setSortType, which sorts the same list the adapter reads.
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
import com.mellelor.cstobj.CstObjReportSettingsStaff;
import com.mellelor.cstobj.CstObjReportStaff;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.lib.LibErrors;
import com.mellelor.lib.LibSort;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeReport;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;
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

public class FrgReportStaff extends FrgReportBase implements View.OnClickListener {
	/**
	 * Tag used both for log lines and for the HTTP requests, so onStop can cancel this fragment's
	 * requests by it.
	 */
	public static final String logTag = "FrgReportStaff";
	/**
	 * Report type sent to the detail screen with each tapped row under "ARG.type".
	 */
	public static final TypeReport type = new TypeReport(Enums.Reports.STAFF);

	/**
	 * Rows currently shown. The adapter reads this field directly, so the list is changed in place
	 * (cleared, refilled, sorted) rather than replaced. It is saved and restored through Bridge.
	 */
	@State
	ArrayList<CstObjReportStaff> mItems;

	/**
	 * Day and month name only, used for preset captions; the long form below adds the year and is
	 * used for custom ranges.
	 */
	private SimpleDateFormat shortDateFormat;
	private SimpleDateFormat longDateFormat;

	/**
	 * Preset range bounds in milliseconds, captured once in onCreate. They feed setDatePreset, the
	 * captions in the date sheet and updateDateLabel, which recognises a preset only by exact
	 * equality with these values.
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
	 * Bottom sheets that are currently open, or null. The dismiss and cancel listeners clear them,
	 * so onClick only dismisses a sheet that is still open.
	 */
	private BottomSheetDialog dateSheet;
	private BottomSheetDialog indexSheet;

	//region Views
	private View nameSortArrow;
	/**
	 * Arrow icons beside the two sort tabs. Only the arrow for the active column is visible,
	 * rotated 0 degrees for ascending and 180 for descending.
	 */
	private View indexSortArrow;
	private TabLayout sortTabs;
	private TextView totalValueLabel;
	private TextView reportIndexLabel;
	private TextView countLabel;
	private TextView dateNameLabel;
	private TextView dateValueLabel;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefresh;
	private View emptyView;
	//endregion

	private ReportAdapter adapter;
	private LinearLayoutManager layoutManager;
	/**
	 * Report settings holding the date filter and the active index. They come from saved state or
	 * arguments under "ARG.settings", fall back to defaults, and go to the detail screen with each
	 * row.
	 */
	private CstObjReportSettingsStaff settings;

	/**
	 * Creates the fragment with arguments that onCreate reads, namely "ARG.settings" and
	 * optionally "ARG.list".
	 */
	public static FrgReportStaff newInstance(Bundle args) {
		FrgReportStaff f = new FrgReportStaff();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		shortDateFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
		longDateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());

		todayStart = UtilsTimeProvider.getTodayStart();
		todayEnd = UtilsTimeProvider.getTodayEnd();
		yesterdayStart = UtilsTimeProvider.getDayStart(- 1);
		yesterdayEnd = UtilsTimeProvider.getDayEnd(- 1);
		thisWeekStart = UtilsTimeProvider.getThisWeekStart();
		thisWeekEnd = UtilsTimeProvider.getThisWeekEnd();
		lastWeekStart = UtilsTimeProvider.getWeekStart(- 1);
		lastWeekEnd = UtilsTimeProvider.getWeekEnd(- 1);
		thisMonthStart = UtilsTimeProvider.getThisMonthStart();
		thisMonthEnd = UtilsTimeProvider.getThisMonthEnd();
		lastMonthStart = UtilsTimeProvider.getMonthStart(- 1);
		lastMonthEnd = UtilsTimeProvider.getMonthEnd(- 1);
		// Saved state wins over arguments, so a recreated fragment keeps the user's latest choices
		// rather than the ones it was opened with.
		Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
		if (bundle != null) {
			this.settings = (CstObjReportSettingsStaff) bundle.getSerializable("ARG.settings");
			this.mItems = (ArrayList<CstObjReportStaff>) bundle.getSerializable("ARG.list");
		}
		if (this.settings == null) {
			this.settings = new CstObjReportSettingsStaff();
		}
		// Runs after the bundle is read, so a list restored by Bridge replaces one taken from
		// "ARG.list". The null check below comes after this call for the same reason.
		Bridge.restoreInstanceState(this, savedInstanceState);
		if (this.mItems == null) {
			this.mItems = new ArrayList<>();
		}
		this.adapter = new ReportAdapter(this.getContext());
		this.layoutManager = new LinearLayoutManager(this.getContext(), RecyclerView.VERTICAL, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frg_report_staff, container, false);
	}

	/**
	 * Binds views and wires the sort tabs, header clicks and pull-to-refresh, then sets the
	 * initial sort and all labels. A report is fetched only when no rows were restored, so
	 * recreation keeps the existing list without a network call.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		this.nameSortArrow = view.findViewById(R.id.iv_sortNameDirection);
		this.indexSortArrow = view.findViewById(R.id.iv_sortIndexDirection);

		((TextView) view.findViewById(R.id.tv_sortName)).setText(R.string.title_sort_name);
		((TextView) view.findViewById(R.id.tv_sortIndex)).setText(R.string.lbl_report_index);

		this.sortTabs = view.findViewById(R.id.tab_sort);
		// Both callbacks apply the same rule: tab 0 means name sort, tab 1 means index sort, and
		// choosing the column that is already active flips its direction. Example: with Index09
		// active, tapping tab 1 again gives Index90, while switching to tab 0 gives NameAZ because
		// the current sort is not NameAZ.
		this.sortTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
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

			// Nothing to undo here; the callback for the newly chosen tab sets the sort.
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			// Tapping the tab that is already selected arrives here rather than in onTabSelected,
			// so the toggle is repeated to let the user reverse direction.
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

		this.totalValueLabel = view.findViewById(R.id.tv_totalValue);
		this.reportIndexLabel = view.findViewById(R.id.tv_reportIndex);
		this.countLabel = view.findViewById(R.id.tv_count);
		this.dateNameLabel = view.findViewById(R.id.tv_dateName);
		this.dateValueLabel = view.findViewById(R.id.tv_dateValue);

		this.recyclerView = view.findViewById(R.id.rv_list);
		this.recyclerView.setHasFixedSize(true);
		this.recyclerView.setLayoutManager(this.layoutManager);
		this.recyclerView.setAdapter(this.adapter);

		this.swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
		this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadReport();
			}
		});

		// Skipped when rows came from saved state or arguments. The reply arrives asynchronously,
		// after the views below are bound.
		if (this.mItems.isEmpty()) {
			loadReport();
		}

		this.emptyView = view.findViewById(R.id.lay_empty);
		if (this.emptyView != null) {
			this.emptyView.setVisibility(View.GONE);
		}

		// Sorts by name ascending before the totals and labels are drawn.
		selectFirstTab();
		updateDateLabel();
		updateTotals();
		updateReportIndexLabel();
	}

	/**
	 * Opens a range picker that starts at today and routes the picked range to
	 * onDateRangeSelected. The picker is shown through the activity's framework fragment manager,
	 * not the fragment's.
	 */
	private void showDateRangePicker() {
		Calendar now = Calendar.getInstance();

		DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
				(view, year, monthOfYear, dayOfMonth, yearEnd, monthOfYearEnd, dayOfMonthEnd) ->
						onDateRangeSelected(view, year, monthOfYear, dayOfMonth, yearEnd, monthOfYearEnd,
								dayOfMonthEnd),
				now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

		datePickerDialog.setAutoHighlight(true);
		datePickerDialog.show(this.getActivity().getFragmentManager(), "");
	}

	/**
	 * Chooses the caption by matching the filter bounds against each preset in turn, so a custom
	 * range whose bounds equal a preset is labelled as that preset. Single-day presets show only
	 * the start date and multi-day presets show start and end in the short format. Any other range
	 * uses the long format with the year. Nothing happens until both labels are bound.
	 */
	private void updateDateLabel() {
		Resources res = App.getAppResources();
		CstObjFilterDDate filterDate = settings.getDateFilter();
		long start = filterDate.getStart();
		long end = filterDate.getEnd();

		if (dateNameLabel != null && dateValueLabel != null) {
			// A disabled filter is the all-time choice, so no dates are shown even though bounds
			// are stored.
			if (! filterDate.isEnabled()) {
				dateNameLabel.setText(R.string.filter_date_range_disable);
				dateValueLabel.setText("");
			} else if (start == todayStart && end == todayEnd) {
				dateNameLabel.setText(res.getString(R.string.filter_date_range_today) + ": ");
				dateValueLabel.setText(shortDateFormat.format(start));
			} else if (start == yesterdayStart && end == yesterdayEnd) {
				dateNameLabel.setText(res.getString(R.string.filter_date_range_yesterday) + ": ");
				dateValueLabel.setText(shortDateFormat.format(start));
			} else if (start == thisWeekStart && end == thisWeekEnd) {
				dateNameLabel.setText(res.getString(R.string.filter_date_range_thisweek) + ": ");
				dateValueLabel.setText(res.getString(R.string.fmt_key_value_smb_em_dash,
						shortDateFormat.format(start), shortDateFormat.format(end)));
			} else if (start == lastWeekStart && end == lastWeekEnd) {
				dateNameLabel.setText(res.getString(R.string.filter_date_range_lastweek) + ": ");
				dateValueLabel.setText(res.getString(R.string.fmt_key_value_smb_em_dash,
						shortDateFormat.format(start), shortDateFormat.format(end)));
			} else if (start == thisMonthStart && end == thisMonthEnd) {
				dateNameLabel.setText(res.getString(R.string.filter_date_range_thismonth) + ": ");
				dateValueLabel.setText(res.getString(R.string.fmt_key_value_smb_em_dash,
						shortDateFormat.format(start), shortDateFormat.format(end)));
			} else if (start == lastMonthStart && end == lastMonthEnd) {
				dateNameLabel.setText(res.getString(R.string.filter_date_range_lastmonth) + ": ");
				dateValueLabel.setText(res.getString(R.string.fmt_key_value_smb_em_dash,
						shortDateFormat.format(start), shortDateFormat.format(end)));
			} else {
				dateNameLabel.setText(res.getString(R.string.filter_date_range_range) + ": ");
				dateValueLabel.setText(res.getString(R.string.fmt_key_value_smb_em_dash,
						longDateFormat.format(start), longDateFormat.format(end)));
			}
		}
	}

	/**
	 * Shows the caption for the active index. reportIndexLabel is used without a null check, so it
	 * must already be bound; this method is called only from onViewCreated and onClick.
	 */
	private void updateReportIndexLabel() {
		switch (settings.getReportIndex()) {
			case Sales:
				reportIndexLabel.setText(R.string.report_index_sales);
				break;
			case ReturnSales:
				reportIndexLabel.setText(R.string.report_index_return_sales);
				break;
			case SumSales:
				reportIndexLabel.setText(R.string.report_index_sum_sales);
				break;
			case SumReturnSales:
				reportIndexLabel.setText(R.string.report_index_sum_return_sales);
				break;
			case SumDiscounts:
				reportIndexLabel.setText(R.string.report_index_sum_discounts);
				break;
			case NewClients:
				reportIndexLabel.setText(R.string.report_index_clients);
				break;
			case Average:
				reportIndexLabel.setText(R.string.report_index_average);
				break;
			case AverageSalesPcs:
				reportIndexLabel.setText(R.string.report_index_average_sales_pcs);
				break;
			case PercentSales:
				reportIndexLabel.setText(R.string.report_index_percent_sales);
				break;
			case SumPercentSales:
				reportIndexLabel.setText(R.string.report_index_sum_percent_sales);
				break;
		}
	}

	/**
	 * Builds an enabled filter from the picked dates, puts the two ends in order, and widens them
	 * to whole days before saving and reloading. Calendar months are zero-based, as the picker
	 * reports them. Calendar.set keeps the current time of day, which toDayStart and toDayEnd then
	 * discard.
	 */
	private void onDateRangeSelected(DatePickerDialog dialog, int year, int month, int day, int yearEnd, int monthEnd, int dayEnd) {
		CstObjFilterDDate filterDate = new CstObjFilterDDate();
		filterDate.setEnabled(true);
		Calendar calendar = Calendar.getInstance();

		calendar.set(year, month, day);
		filterDate.setStart(calendar.getTimeInMillis());

		calendar.set(yearEnd, monthEnd, dayEnd);
		long end = calendar.getTimeInMillis();
		// The picked dates can arrive in either order. Example: start on the 10th and end on the
		// 5th take the else branch, which stores start 5th and end 10th. Equal days also take the
		// else branch, which leaves both ends unchanged.
		if (filterDate.getStart() < end) {
			filterDate.setEnd(end);
		} else {
			filterDate.setEnd(filterDate.getStart());
			filterDate.setStart(end);
		}

		// Widening after the swap makes the range run from the start of the earlier day to the end
		// of the later one.
		filterDate.setStart(UtilsTimeProvider.toDayStart(filterDate.getStart()));
		filterDate.setEnd(UtilsTimeProvider.toDayEnd(filterDate.getEnd()));

		// The new filter replaces the old one. loadReport reads it, and only then is the label
		// refreshed.
		settings.setDateFilter(filterDate);
		loadReport();
		updateDateLabel();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (this.settings != null) {
			outState.putSerializable("ARG.settings", settings);
		}

		super.onSaveInstanceState(outState);
		Bridge.saveInstanceState(this, outState);
	}

	/**
	 * Cancels requests made under logTag when the fragment stops.
	 */
	@Override
	public void onStop() {
		super.onStop();
		UtilsHttpHelper.cancel(logTag);
	}

	/**
	 * Copies rows into mItems instead of replacing the reference, because the adapter reads that
	 * field; null or empty input leaves the list empty. Re-selecting the first tab sorts the new
	 * rows by name ascending and notifies the adapter.
	 */
	private void setItems(ArrayList<CstObjReportStaff> list) {
		mItems.clear();
		if (list != null && ! list.isEmpty()) {
			mItems.addAll(list);
		}

		selectFirstTab();
		updateTotals();
	}

	/**
	 * Writes the row count and a total whose formula depends on the active index. It then swaps
	 * the list for the empty view when there are no rows.
	 */
	private void updateTotals() {
		Resources res = App.getAppResources();
		countLabel.setText(this.getString(R.string.fmt_list_item_count, String.valueOf(mItems.size())));

		switch (settings.getReportIndex()) {
			// Weighted average: total sales amount divided by total number of sales, not a mean of
			// per-staff averages. Example: 100 over 2 sales and 50 over 3 sales give 150 / 5 =
			// 30.00. Zero sales shows 0 rather than dividing by zero.
			case Average: {
				double totalAverage = 0.0;
				int totalCounter = 0;
				for (CstObjReportStaff staff : mItems) {
					totalAverage += staff.getSumSales();
					totalCounter += staff.getSales();
				}
				if (totalCounter == 0) {
					totalValueLabel.setText(UtilsConverter.formatCurrency(0.0));
				} else {
					totalValueLabel.setText(UtilsConverter.formatCurrency(UtilsConverter.round(totalAverage / totalCounter, 2)));
				}
				break;
			}
			// Plain mean of the per-staff values, shown with one decimal. Example: 2.0 and 4.0
			// give 3.0. An empty list shows 0 with no decimals.
			case AverageSalesPcs: {
				double total = 0.0;
				for (CstObjReportStaff staff : mItems) {
					total += staff.getAverageSalesPcs();
				}
				if (mItems == null || mItems.isEmpty()) {
					totalValueLabel.setText(UtilsConverter.formatWithUnit(0.0, 0, res.getString(R.string.unit_unit)));
				} else {
					totalValueLabel.setText(UtilsConverter.formatWithUnit(total / mItems.size(), 1, res.getString(R.string.unit_unit)));
				}
				break;
			}
			// All other indexes are summed. The unit comes from the first row that has a non-empty
			// one, and stays empty when no row has a unit.
			default: {
				String pieces = "";
				double total = 0.0;
				for (CstObjReportStaff staff : mItems) {
					total += staff.getIndexValue();
					if (TextUtils.isEmpty(pieces) && ! TextUtils.isEmpty(staff.getUnit())) {
						pieces = staff.getUnit();
					}
				}
				totalValueLabel.setText(UtilsConverter.formatWithUnit(total, 2, pieces));
			}
			break;
		}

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
	 * Shows the refresh spinner, sends the date bounds in seconds, and on reply builds rows for
	 * the active index before handing them to setItems. Both callbacks clear the spinner and
	 * replace the list, so a failed request leaves an empty list rather than stale rows.
	 */
	private void loadReport() {
		this.setRefreshing(true);
		JSONObject headerJSON = new JSONObject();
		try {
			CstObjFilterDDate d = settings.getDateFilter();
			// Millisecond bounds are divided by 1000 to get seconds. When the filter is disabled,
			// the request uses the same fixed bounds that setDatePreset stores for the all-time
			// choice.
			headerJSON.put("start", d.isEnabled() ? d.getStart() / 1000L : 3L);
			headerJSON.put("end", d.isEnabled() ? d.getEnd() / 1000L : 4133980799L);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The request is tagged with logTag so onStop can cancel it.
		UtilsHttpHelper.getReportStaff(logTag, headerJSON, 0, 1000, new UtilsHttpHelper.ResponseJSON() {
			// Logs and shows the error, then empties the list so the totals and the empty view
			// match it.
			@Override
			public void onError(String result) {
				UtilsLog.error(logTag, result);
				LibErrors.showError(result, null);

				setRefreshing(false);
				setItems(new ArrayList<>());
				updateTotals();
			}

			// A reply counts only when "status" is true; otherwise the "error" code (0 if absent)
			// is shown and the list is cleared. Every index branch parses rows the same way and
			// attaches staff details and a name from the cached staff table, keyed by the row's
			// staff id. The branches differ only in which field becomes the index value and which
			// unit goes with it.
			@Override
			public void onSuccess(JSONObject json) {
				setRefreshing(false);
				Resources res = App.getAppResources();
				ArrayList<CstObjReportStaff> parsedItems = new ArrayList<>();
				if (json != null && json.optBoolean("status", false)) {
					JSONArray data = json.optJSONArray("data");
					if (data != null) {
						// Cached staff table keyed by staff id. When it is null, rows get no staff
						// details or name from it.
						JSONObject staffJSON = UtilsStatic.getStaff();
						int len = data.length();
						CstObjReportStaff item;
						switch (settings.getReportIndex()) {
							case Sales:
								for (int i = 0; i < len; i++) {
									item = CstObjReportStaff.fromJson(data.optJSONObject(i));
									if (item != null) {
										if (staffJSON != null) {
											// A staff id missing from the table makes
											// getJSONObject throw. The exception is caught, the
											// rest of the staff step is skipped and the row is
											// still added. A staff entry that parses to null gets
											// a dash as its name.
											try {
												CstObjStaff staff = CstObjStaff.fromJson(staffJSON.getJSONObject(item.getStaffId()));
												item.setStaff(staff);
												if (staff != null) {
													item.setName(staff.getName());
												} else {
													item.setName(res.getString(R.string.smb_em_dash));
												}
												item.setStaffType(staffJSON.getJSONObject(item.getStaffId()).optString("type", ""));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										// Counts use the piece unit, money sums use the currency
										// and percentages use the percent sign. updateTotals
										// reuses this unit for the summed total.
										item.setIndexValue(item.getSales());
										item.setUnit(res.getString(R.string.unit_unit));
										parsedItems.add(item);
									}
								}
								break;
							case ReturnSales:
								for (int i = 0; i < len; i++) {
									item = CstObjReportStaff.fromJson(data.optJSONObject(i));
									if (item != null) {
										if (staffJSON != null) {
											try {
												CstObjStaff staff = CstObjStaff.fromJson(staffJSON.getJSONObject(item.getStaffId()));
												item.setStaff(staff);
												if (staff != null) {
													item.setName(staff.getName());
												} else {
													item.setName(res.getString(R.string.smb_em_dash));
												}
												item.setStaffType(staffJSON.getJSONObject(item.getStaffId()).optString("type", ""));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										item.setIndexValue(item.getReturnSales());
										item.setUnit(res.getString(R.string.unit_unit));
										parsedItems.add(item);
									}
								}
								break;
							case SumSales:
								for (int i = 0; i < len; i++) {
									item = CstObjReportStaff.fromJson(data.optJSONObject(i));
									if (item != null) {
										if (staffJSON != null) {
											try {
												CstObjStaff staff = CstObjStaff.fromJson(staffJSON.getJSONObject(item.getStaffId()));
												item.setStaff(staff);
												if (staff != null) {
													item.setName(staff.getName());
												} else {
													item.setName(res.getString(R.string.smb_em_dash));
												}
												item.setStaffType(staffJSON.getJSONObject(item.getStaffId()).optString("type", ""));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										item.setIndexValue(item.getSumSales());
										item.setUnit(UtilsStatic.getCurrency());
										parsedItems.add(item);
									}
								}
								break;
							case SumReturnSales:
								for (int i = 0; i < len; i++) {
									item = CstObjReportStaff.fromJson(data.optJSONObject(i));
									if (item != null) {
										if (staffJSON != null) {
											try {
												CstObjStaff staff = CstObjStaff.fromJson(staffJSON.getJSONObject(item.getStaffId()));
												item.setStaff(staff);
												if (staff != null) {
													item.setName(staff.getName());
												} else {
													item.setName(res.getString(R.string.smb_em_dash));
												}
												item.setStaffType(staffJSON.getJSONObject(item.getStaffId()).optString("type", ""));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										item.setIndexValue(item.getSumReturnSales());
										item.setUnit(UtilsStatic.getCurrency());
										parsedItems.add(item);
									}
								}
								break;
							case SumDiscounts:
								for (int i = 0; i < len; i++) {
									item = CstObjReportStaff.fromJson(data.optJSONObject(i));
									if (item != null) {
										if (staffJSON != null) {
											try {
												CstObjStaff staff = CstObjStaff.fromJson(staffJSON.getJSONObject(item.getStaffId()));
												item.setStaff(staff);
												if (staff != null) {
													item.setName(staff.getName());
												} else {
													item.setName(res.getString(R.string.smb_em_dash));
												}
												item.setStaffType(staffJSON.getJSONObject(item.getStaffId()).optString("type", ""));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										item.setIndexValue(item.getSumDiscounts());
										item.setUnit(UtilsStatic.getCurrency());
										parsedItems.add(item);
									}
								}
								break;
							case NewClients:
								for (int i = 0; i < len; i++) {
									item = CstObjReportStaff.fromJson(data.optJSONObject(i));
									if (item != null) {
										if (staffJSON != null) {
											try {
												CstObjStaff staff = CstObjStaff.fromJson(staffJSON.getJSONObject(item.getStaffId()));
												item.setStaff(staff);
												if (staff != null) {
													item.setName(staff.getName());
												} else {
													item.setName(res.getString(R.string.smb_em_dash));
												}
												item.setStaffType(staffJSON.getJSONObject(item.getStaffId()).optString("type", ""));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										item.setIndexValue(item.getNewClients());
										item.setUnit(res.getString(R.string.unit_unit));
										parsedItems.add(item);
									}
								}
								break;
							case Average:
								for (int i = 0; i < len; i++) {
									item = CstObjReportStaff.fromJson(data.optJSONObject(i));
									if (item != null) {
										if (staffJSON != null) {
											try {
												CstObjStaff staff = CstObjStaff.fromJson(staffJSON.getJSONObject(item.getStaffId()));
												item.setStaff(staff);
												if (staff != null) {
													item.setName(staff.getName());
												} else {
													item.setName(res.getString(R.string.smb_em_dash));
												}
												item.setStaffType(staffJSON.getJSONObject(item.getStaffId()).optString("type", ""));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										item.setIndexValue(item.getAverage());
										item.setUnit(UtilsStatic.getCurrency());
										parsedItems.add(item);
									}
								}
								break;
							case AverageSalesPcs:
								for (int i = 0; i < len; i++) {
									item = CstObjReportStaff.fromJson(data.optJSONObject(i));
									if (item != null) {
										if (staffJSON != null) {
											try {
												CstObjStaff staff = CstObjStaff.fromJson(staffJSON.getJSONObject(item.getStaffId()));
												item.setStaff(staff);
												if (staff != null) {
													item.setName(staff.getName());
												} else {
													item.setName(res.getString(R.string.smb_em_dash));
												}
												item.setStaffType(staffJSON.getJSONObject(item.getStaffId()).optString("type", ""));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										// Rounded to one decimal here, so each row shows the same
										// precision as the total in updateTotals.
										item.setIndexValue(UtilsConverter.round(item.getAverageSalesPcs(), 1));
										item.setUnit(res.getString(R.string.unit_unit));
										parsedItems.add(item);
									}
								}
								break;
							case PercentSales:
								for (int i = 0; i < len; i++) {
									item = CstObjReportStaff.fromJson(data.optJSONObject(i));
									if (item != null) {
										if (staffJSON != null) {
											try {
												CstObjStaff staff = CstObjStaff.fromJson(staffJSON.getJSONObject(item.getStaffId()));
												item.setStaff(staff);
												if (staff != null) {
													item.setName(staff.getName());
												} else {
													item.setName(res.getString(R.string.smb_em_dash));
												}
												item.setStaffType(staffJSON.getJSONObject(item.getStaffId()).optString("type", ""));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										item.setIndexValue(item.getPercentSales());
										item.setUnit(res.getString(R.string.smb_percent_sign));
										parsedItems.add(item);
									}
								}
								break;
							case SumPercentSales:
								for (int i = 0; i < len; i++) {
									item = CstObjReportStaff.fromJson(data.optJSONObject(i));
									if (item != null) {
										if (staffJSON != null) {
											try {
												CstObjStaff staff = CstObjStaff.fromJson(staffJSON.getJSONObject(item.getStaffId()));
												item.setStaff(staff);
												if (staff != null) {
													item.setName(staff.getName());
												} else {
													item.setName(res.getString(R.string.smb_em_dash));
												}
												item.setStaffType(staffJSON.getJSONObject(item.getStaffId()).optString("type", ""));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										item.setIndexValue(item.getSumPercentSales());
										item.setUnit(UtilsStatic.getCurrency());
										parsedItems.add(item);
									}
								}
								break;
							// An index with no branch here leaves the list empty and is only
							// logged.
							default:
								UtilsLog.error(logTag, "default: " + settings.getReportIndex());
								break;
						}
					}
				} else {
					LibErrors.showErrorCode(json != null ? json.optInt("error", 0) : 0, null);
				}
				// Runs for both an accepted and a rejected reply, so a rejected reply also clears
				// the list.
				setItems(parsedItems);
				updateTotals();
			}
		});
	}

	/**
	 * On tablets the sheet is resized to content width and full height; phones keep the default
	 * sheet size.
	 */
	private void onDateSheetShow(DialogInterface dialog) {
		if (App.isTablet()) {
			Window window = dateSheet.getWindow();
			if (window != null) {
				window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		}
	}

	/**
	 * Dismiss and cancel both clear the reference, so the fragment does not keep or re-dismiss a
	 * closed sheet.
	 */
	private void onDateSheetDismiss(DialogInterface dialog) {
		dateSheet = null;
	}

	private void onDateSheetCancel(DialogInterface dialog) {
		dateSheet = null;
	}

	private void onIndexSheetShow(DialogInterface dialog) {
		if (App.isTablet()) {
			Window window = indexSheet.getWindow();
			if (window != null) {
				window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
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
	 * Maps a tapped row of the index sheet to an index value, covering exactly the rows the sheet
	 * offers. Any other id leaves the index unchanged.
	 */
	private void setReportIndex(int resId) {
		switch (resId) {
			case R.id.ll_sales:
				settings.setReportIndex(CstObjReportSettingsStaff.ReportIndex.Sales);
				break;
			case R.id.ll_returns:
				settings.setReportIndex(CstObjReportSettingsStaff.ReportIndex.ReturnSales);
				break;
			case R.id.ll_sumSales:
				settings.setReportIndex(CstObjReportSettingsStaff.ReportIndex.SumSales);
				break;
			case R.id.ll_sumReturns:
				settings.setReportIndex(CstObjReportSettingsStaff.ReportIndex.SumReturnSales);
				break;
			case R.id.ll_sumDiscounts:
				settings.setReportIndex(CstObjReportSettingsStaff.ReportIndex.SumDiscounts);
				break;
			case R.id.ll_average:
				settings.setReportIndex(CstObjReportSettingsStaff.ReportIndex.Average);
				break;
			case R.id.ll_averageSalesPcs:
				settings.setReportIndex(CstObjReportSettingsStaff.ReportIndex.AverageSalesPcs);
				break;
		}
	}

	/**
	 * Builds a new enabled filter from the bounds captured in onCreate and stores it; the caller
	 * then reloads and relabels. The all-time choice stores fixed bounds and marks the filter
	 * disabled. updateDateLabel shows that as no range, and loadReport sends the same fixed
	 * bounds.
	 */
	private void setDatePreset(int resId) {
		CstObjFilterDDate filterDate = new CstObjFilterDDate();
		filterDate.setEnabled(true);
		switch (resId) {
			case R.id.ll_dateToday:
				filterDate.setStart(todayStart);
				filterDate.setEnd(todayEnd);
				break;
			case R.id.ll_dateYesterday:
				filterDate.setStart(yesterdayStart);
				filterDate.setEnd(yesterdayEnd);
				break;
			case R.id.ll_dateThisWeek:
				filterDate.setStart(this.thisWeekStart);
				filterDate.setEnd(this.thisWeekEnd);
				break;
			case R.id.ll_dateLastWeek:
				filterDate.setStart(lastWeekStart);
				filterDate.setEnd(lastWeekEnd);
				break;
			case R.id.ll_dateThisMonth:
				filterDate.setStart(thisMonthStart);
				filterDate.setEnd(thisMonthEnd);
				break;
			case R.id.ll_dateLastMonth:
				filterDate.setStart(lastMonthStart);
				filterDate.setEnd(lastMonthEnd);
				break;
			case R.id.ll_dateAllTime:
				filterDate.setStart(3L);
				filterDate.setEnd(4133980799L);
				filterDate.setEnabled(false);
				break;
		}
		settings.setDateFilter(filterDate);
	}

	/**
	 * Hands the type to the base class, then shows and rotates the arrow for the active column. It
	 * sorts mItems in place, refreshes the adapter and scrolls to the top. The arrows must already
	 * be bound, so this runs only after onViewCreated.
	 */
	@Override
	public void setSortType(SortType type) {
		super.setSortType(type);
		switch (type) {
			case NameAZ:
				nameSortArrow.setVisibility(View.VISIBLE);
				indexSortArrow.setVisibility(View.GONE);
				ViewCompat.animate(nameSortArrow).rotation(0.0f);

				Collections.sort(mItems, LibSort.reportStaffNameAscending);
				break;
			case NameZA:
				nameSortArrow.setVisibility(View.VISIBLE);
				indexSortArrow.setVisibility(View.GONE);
				ViewCompat.animate(nameSortArrow).rotation(180.0f);

				Collections.sort(mItems, LibSort.reportStaffNameDescending);
				break;
			case Index09:
				nameSortArrow.setVisibility(View.GONE);
				indexSortArrow.setVisibility(View.VISIBLE);
				ViewCompat.animate(indexSortArrow).rotation(0.0f);

				Collections.sort(mItems, LibSort.reportStaffValueAscending);
				break;
			case Index90:
				nameSortArrow.setVisibility(View.GONE);
				indexSortArrow.setVisibility(View.VISIBLE);
				ViewCompat.animate(indexSortArrow).rotation(180.0f);

				Collections.sort(mItems, LibSort.reportStaffValueDescending);
				break;
			default:
				UtilsLog.error(logTag, "default: " + type);
				break;
		}

		// The sort reorders the list the adapter reads, so a full refresh is needed. Scrolling to
		// 0 keeps the first sorted row in view.
		adapter.notifyDataSetChanged();
		layoutManager.scrollToPosition(0);
	}

	/**
	 * Forces name ascending through the tab listeners. tab.select() fires onTabSelected if another
	 * tab was active, or onTabReselected if tab 0 already was, and both toggle. Example: from
	 * Index90 the first select gives NameAZ and stops there, but from NameAZ it gives NameZA, so a
	 * second select is needed. With no tab at position 0, the sort is set directly.
	 */
	private void selectFirstTab() {
		TabLayout.Tab tab = sortTabs.getTabAt(0);
		if (tab != null) {
			tab.select();
			if (this.getSortType() != SortType.NameAZ) {
				// Selecting the already selected tab toggles the name sort back to ascending
				tab.select();
			}
		} else {
			this.setSortType(SortType.NameAZ);
		}
	}

	/**
	 * One handler serves the header rows and every row of both bottom sheets, since each was given
	 * this listener. A null view maps to id 0, which matches no case.
	 */
	@Override
	public void onClick(View view) {
		int resId = view != null ? view.getId() : 0;

		switch (resId) {
			case R.id.ll_date:
				showDateSheet();
				break;
			case R.id.ll_dateToday:
			case R.id.ll_dateYesterday:
			case R.id.ll_dateThisWeek:
			case R.id.ll_dateLastWeek:
			case R.id.ll_dateThisMonth:
			case R.id.ll_dateLastMonth:
			case R.id.ll_dateAllTime:
				// The sheet is closed and forgotten before the preset is applied. loadReport then
				// runs before updateDateLabel, the same order as the custom-range path.
				if (dateSheet != null) {
					dateSheet.dismiss();
					dateSheet = null;
				}
				setDatePreset(resId);
				loadReport();
				updateDateLabel();
				break;
			case R.id.ll_dateRange:
				// The sheet closes before the picker opens, so only one dialog is on screen.
				if (dateSheet != null) {
					dateSheet.dismiss();
					dateSheet = null;
				}
				showDateRangePicker();
				break;
			case R.id.ll_reportIndex:
				showIndexSheet();
				break;
			case R.id.ll_sales:
			case R.id.ll_returns:
			case R.id.ll_sumSales:
			case R.id.ll_sumReturns:
			case R.id.ll_sumDiscounts:
			case R.id.ll_average:
			case R.id.ll_averageSalesPcs:
				// Closes the index sheet, stores the chosen index, refetches and relabels. A
				// refetch is needed because each index builds rows from a different field and
				// unit.
				if (indexSheet != null) {
					indexSheet.dismiss();
					indexSheet = null;
				}
				setReportIndex(resId);
				loadReport();
				updateReportIndexLabel();
				break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.m_help, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The help screen receives this report's string resource id under "ARG.id".
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.ac_help) {
			Intent intent = new Intent(this.getActivity(), ActHelp.class);
			intent.putExtra("ARG.id", R.string.help_report_staff);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a new date sheet on each call and fills each preset's caption from the bounds
	 * captured in onCreate. It stores the sheet in dateSheet so onClick can close it, and does
	 * nothing once the fragment has no activity.
	 */
	private void showDateSheet() {
		FragmentActivity activity = this.getActivity();
		if (activity != null) {
			Resources res = activity.getResources();
			View contentView = activity.getLayoutInflater().inflate(R.layout.bottom_sheet_date, null, false);

			contentView.findViewById(R.id.ll_dateToday).setOnClickListener(this);
			contentView.findViewById(R.id.ll_dateYesterday).setOnClickListener(this);
			contentView.findViewById(R.id.ll_dateThisWeek).setOnClickListener(this);
			contentView.findViewById(R.id.ll_dateLastWeek).setOnClickListener(this);
			contentView.findViewById(R.id.ll_dateThisMonth).setOnClickListener(this);
			contentView.findViewById(R.id.ll_dateLastMonth).setOnClickListener(this);
			contentView.findViewById(R.id.ll_dateRange).setOnClickListener(this);
			contentView.findViewById(R.id.ll_dateAllTime).setOnClickListener(this);

			((TextView) contentView.findViewById(R.id.tv_dateToday)).setText(shortDateFormat.format(todayStart));
			((TextView) contentView.findViewById(R.id.tv_dateYesterday)).setText(shortDateFormat.format(yesterdayStart));
			((TextView) contentView.findViewById(R.id.tv_dateThisWeek)).setText(res.getString(R.string.fmt_key_value_smb_em_dash,
					shortDateFormat.format(thisWeekStart), shortDateFormat.format(thisWeekEnd)));
			((TextView) contentView.findViewById(R.id.tv_dateLastWeek)).setText(res.getString(R.string.fmt_key_value_smb_em_dash,
					shortDateFormat.format(lastWeekStart), shortDateFormat.format(lastWeekEnd)));
			((TextView) contentView.findViewById(R.id.tv_dateThisMonth)).setText(res.getString(R.string.fmt_key_value_smb_em_dash,
					shortDateFormat.format(thisMonthStart), shortDateFormat.format(thisMonthEnd)));
			((TextView) contentView.findViewById(R.id.tv_dateLastMonth)).setText(res.getString(R.string.fmt_key_value_smb_em_dash,
					shortDateFormat.format(lastMonthStart), shortDateFormat.format(lastMonthEnd)));

			dateSheet = new BottomSheetDialog(getContext());
			dateSheet.setContentView(contentView);

			// A peek height equal to the screen height lets the sheet open at its full content
			// height rather than partly collapsed; hideable lets the user swipe it away.
			BottomSheetBehavior<View> bottomSheet = BottomSheetBehavior.from((View) contentView.getParent());
			bottomSheet.setHideable(true);
			bottomSheet.setPeekHeight(App.getDisplayMetrics().heightPixels);

			dateSheet.setOnShowListener(dialog -> onDateSheetShow(dialog));
			dateSheet.setOnDismissListener(dialog -> onDateSheetDismiss(dialog));
			dateSheet.setOnCancelListener(dialog -> onDateSheetCancel(dialog));

			// Clears the container background so only the inflated layout's own background is
			// visible.
			dateSheet.getWindow().findViewById(R.id.design_bottom_sheet)
					.setBackgroundResource(android.R.color.transparent);
			dateSheet.show();
		}
	}

	/**
	 * Built the same way as the date sheet, with one row per selectable index, and stored in
	 * indexSheet.
	 */
	private void showIndexSheet() {
		FragmentActivity activity = this.getActivity();
		if (activity != null) {
			activity.getResources();
			View contentView = activity.getLayoutInflater().inflate(R.layout.bottom_sheet_report_staff_index, null, false);

			contentView.findViewById(R.id.ll_sales).setOnClickListener(this);
			contentView.findViewById(R.id.ll_returns).setOnClickListener(this);
			contentView.findViewById(R.id.ll_sumSales).setOnClickListener(this);
			contentView.findViewById(R.id.ll_sumReturns).setOnClickListener(this);
			contentView.findViewById(R.id.ll_sumDiscounts).setOnClickListener(this);
			contentView.findViewById(R.id.ll_average).setOnClickListener(this);
			contentView.findViewById(R.id.ll_averageSalesPcs).setOnClickListener(this);

			indexSheet = new BottomSheetDialog(getContext());
			indexSheet.setContentView(contentView);

			BottomSheetBehavior<View> bottomSheet = BottomSheetBehavior.from((View) contentView.getParent());
			bottomSheet.setHideable(true);
			bottomSheet.setPeekHeight(App.getDisplayMetrics().heightPixels);

			indexSheet.setOnShowListener(dialog -> onIndexSheetShow(dialog));
			indexSheet.setOnDismissListener(dialog -> onIndexSheetDismiss(dialog));
			indexSheet.setOnCancelListener(dialog -> onIndexSheetCancel(dialog));

			indexSheet.getWindow().findViewById(R.id.design_bottom_sheet)
					.setBackgroundResource(android.R.color.transparent);
			indexSheet.show();
		}
	}

	/**
	 * Skips the call when the refresh layout has not been bound.
	 */
	private void setRefreshing(boolean isRefreshing) {
		if (this.swipeRefresh != null) {
			this.swipeRefresh.setRefreshing(isRefreshing);
		}
	}

	/**
	 * Adapter over the fragment's mItems. It keeps no copy, so each change to that list must be
	 * followed by a notify call, as setSortType does.
	 */
	private class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ItemViewHolder> {
		private LayoutInflater inflater;

		@Override
		public int getItemCount() {
			return mItems != null ? mItems.size() : 0;
		}

		/**
		 * The inflater comes from the context passed in onCreate.
		 */
		public ReportAdapter(Context ctx) {
			this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void onBindViewHolder(ItemViewHolder viewHolder, int position) {
			viewHolder.bind(mItems.get(position));
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			ItemViewHolder viewHolder = new ItemViewHolder(inflater
					.inflate(R.layout.cst_list_item_report_staff, parent, false));
			return viewHolder;
		}

		class ItemViewHolder extends RecyclerView.ViewHolder {
			private TextView nameText;
			private TextView indexText;
			private TextView roleText;
			private TextView firedLabel;
			private View itemRoot;

			/**
			 * A row click opens the detail screen with the report type, the tapped row and the
			 * current settings. The position is checked again against mItems because the list may
			 * change after the click is queued.
			 */
			public ItemViewHolder(View itemView) {
				super(itemView);
				itemRoot = itemView;
				itemRoot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = ItemViewHolder.this.getAdapterPosition();
						if (position != RecyclerView.NO_POSITION) {
							if (position >= 0 && position < mItems.size()) {
								Intent intent = new Intent(getActivity(), ActDetailReport.class);
								intent.putExtra("ARG.type", type);
								intent.putExtra("ARG.data", mItems.get(position));
								intent.putExtra("ARG.settings", settings);
								ContextCompat.startActivity(getActivity(), intent, new Bundle());
							}
						}
					}
				});

				nameText = itemView.findViewById(R.id.tv_name);
				indexText = itemView.findViewById(R.id.tv_index);
				roleText = itemView.findViewById(R.id.tv_role);
				firedLabel = itemView.findViewById(R.id.lbl_fired);
			}

			/**
			 * Holders are recycled, so bind clears every field first; otherwise a row could keep
			 * the role or fired mark of the staff it showed before.
			 */
			public void resetViews() {
				nameText.setText(R.string.smb_em_dash);
				indexText.setText(R.string.smb_em_dash);
				roleText.setText(R.string.smb_em_dash);
				firedLabel.setText(R.string.smb_em_dash);

				firedLabel.setVisibility(View.GONE);
			}

			/**
			 * Fills the name, and the index value with its unit at two decimals. Role and the
			 * fired mark come only from attached staff details, so a row whose staff was not found
			 * keeps dashes and no fired mark.
			 */
			public void bind(CstObjReportStaff data) {
				resetViews();
				if (data != null) {
					nameText.setText(data.getName());
					CstObjStaff staff = data.getStaff();
					if (staff != null) {
						roleText.setText(UtilsConverter.getRoleTitle(staff.getRole().getType()));
						if (staff.isFired()) {
							firedLabel.setVisibility(View.VISIBLE);
						}
					}

					indexText.setText(UtilsConverter.formatWithUnit(data.getIndexValue(), 2, data.getUnit()));
				}
			}
		}
	}
}
