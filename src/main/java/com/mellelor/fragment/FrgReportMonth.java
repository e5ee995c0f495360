/*
 * Shows a month-by-month sales report as a list topped by a chart, with a header for picking the
 * date span, the reported index and the store/staff filters. User choices from the header, two
 * bottom sheets and a range picker are written into the shared settings object, then loadReport
 * sends them to the report endpoint. Its callback fills missing months with empty entries and
 * hands the list to setItems, which redraws the list, totals and chart from mItems. Settings and
 * filters are kept across recreation through the instance-state bundle, while mItems is kept
 * through Bridge.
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
import com.mellelor.cstobj.CstObjReportMonth;
import com.mellelor.cstobj.CstObjReportSettingsMonth;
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
 * A single onClick method serves the header rows, the date sheet rows and the index sheet rows,
 * because all of them register this fragment as their listener.
 */
public class FrgReportMonth extends FrgReportBase implements View.OnClickListener {
	/**
	 * The tag is used both for logging and for the report request, so onStop can cancel exactly
	 * the requests this fragment started.
	 */
	public static final String TAG7 = "FrgReportMonth";

	/**
	 * Sent with every detail screen opened from a list row, together with the chosen month and the
	 * current settings.
	 */
	public static final TypeReport REPORT_TYPE = new TypeReport(Enums.Reports.MONTH);

	/**
	 * Raw list of CstObjFilterParent objects; onCreate gives it a store filter and a staff filter
	 * when none were passed in or saved, and it is saved under the same key it is read from.
	 */
	private ArrayList filters;

	@State ArrayList<CstObjReportMonth> mItems;
	private ReportAdapter adapter;
	private LinearLayoutManager layoutManager;

	private TextView totalText;
	private TextView indexText;
	private TextView countText;

	/**
	 * Holds the date filter, the report index and the optional store and staff; it is never null
	 * after onCreate, and every update method reads it directly.
	 */
	private CstObjReportSettingsMonth settings;

	/**
	 * Preset bounds are computed once in onCreate and stay fixed for the fragment's life;
	 * updateDateLabel picks a preset name only when the filter bounds equal one of these pairs
	 * exactly.
	 */
	private long thisMonthStart;
	private long thisMonthEnd;
	private long lastMonthStart;
	private long lastMonthEnd;
	private long thisYearStart;
	private long thisYearEnd;
	private long lastYearStart;
	private long lastYearEnd;

	/**
	 * The day-and-month pattern labels month presets; the pattern with the year labels year
	 * presets and custom ranges.
	 */
	private SimpleDateFormat dayFormat;
	private SimpleDateFormat dayYearFormat;

	private TextView dateNameText;
	private TextView dateValueText;

	private ImageButton filterButton;
	/**
	 * Each sheet reference is non-null only while that sheet is open; the dismiss and cancel
	 * listeners clear it, and onClick checks it before dismissing.
	 */
	private BottomSheetDialog dateDialog;
	private BottomSheetDialog indexDialog;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Assigned by ChartViewHolder when the chart row is first created, so it stays null until the
	 * list is laid out and updateChart must check it.
	 */
	private CSChartView chartView;
	private View emptyView;

	public FrgReportMonth() {
	}

	/**
	 * loadReport can run before the view exists or after it is gone, so the refresh spinner is
	 * only touched when the layout is present.
	 */
	private void setRefreshing(boolean refreshing) {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(refreshing);
		}
	}

	/**
	 * Builds a new date sheet each time; every preset row and the range row report back to
	 * onClick, and the preset rows show the bounds computed in onCreate.
	 */
	private void showDateDialog() {
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		Resources res = activity.getResources();
		@SuppressLint("InflateParams")
		View view = activity.getLayoutInflater().inflate(R.layout.bottom_sheet_date_report_month, null, false);

		view.findViewById(R.id.ll_dateThisMonth).setOnClickListener(this);
		view.findViewById(R.id.ll_dateLastMonth).setOnClickListener(this);
		view.findViewById(R.id.ll_dateThisYear).setOnClickListener(this);
		view.findViewById(R.id.ll_dateLastYear).setOnClickListener(this);
		view.findViewById(R.id.ll_dateRange).setOnClickListener(this);
		view.findViewById(R.id.ll_dateAllTime).setOnClickListener(this);

		((TextView) view.findViewById(R.id.tv_dateThisMonth)).setText(res.getString(R.string.fmt_key_value_smb_em_dash,
																					dayFormat.format(thisMonthStart), dayFormat.format(thisMonthEnd)));
		((TextView) view.findViewById(R.id.tv_dateLastMonth)).setText(res.getString(R.string.fmt_key_value_smb_em_dash,
																					dayFormat.format(lastMonthStart), dayFormat.format(lastMonthEnd)));

		((TextView) view.findViewById(R.id.tv_dateThisYear)).setText(res.getString(R.string.fmt_key_value_smb_em_dash,
																				   dayYearFormat.format(thisYearStart), dayYearFormat.format(thisYearEnd)));
		((TextView) view.findViewById(R.id.tv_dateLastYear)).setText(res.getString(R.string.fmt_key_value_smb_em_dash,
																				   dayYearFormat.format(lastYearStart), dayYearFormat.format(lastYearEnd)));

		// view.getParent() is the bottom sheet container only after setContentView, which is why
		// the behavior is looked up after this call.
		dateDialog = new BottomSheetDialog(getContext());
		dateDialog.setContentView(view);
		BottomSheetBehavior.from(((View) view.getParent())).setHideable(true);
		// A peek height of the full display height makes the sheet open fully instead of half
		// collapsed.
		BottomSheetBehavior.from(((View) view.getParent())).setPeekHeight(App.getDisplayMetrics().heightPixels);

		dateDialog.setOnShowListener(dialog -> onDateDialogShow(dialog));
		dateDialog.setOnDismissListener(dialog -> onDateDialogDismiss(dialog));
		dateDialog.setOnCancelListener(dialog -> onDateDialogCancel(dialog));

		// Clears the default sheet background so only the inflated layout's own background is
		// drawn.
		dateDialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
		dateDialog.show();
	}

	/**
	 * Builds the index sheet with nine rows; onClick maps each row id to a report index through
	 * onIndexSelected.
	 */
	private void showIndexDialog() {
		FragmentActivity activity = getActivity();
		if (activity == null) return;

		activity.getResources();

		@SuppressLint("InflateParams") View view = activity.getLayoutInflater().inflate(R.layout.bottom_sheet_report_day_index, null, false);

		view.findViewById(R.id.ll_sales_sum).setOnClickListener(this);
		view.findViewById(R.id.ll_returns_sum).setOnClickListener(this);
		view.findViewById(R.id.ll_sales_cost).setOnClickListener(this);
		view.findViewById(R.id.ll_returns_cost).setOnClickListener(this);
		view.findViewById(R.id.ll_profit).setOnClickListener(this);
		view.findViewById(R.id.ll_sales_count).setOnClickListener(this);
		view.findViewById(R.id.ll_returns_count).setOnClickListener(this);
		view.findViewById(R.id.ll_rent).setOnClickListener(this);
		view.findViewById(R.id.ll_margin).setOnClickListener(this);

		indexDialog = new BottomSheetDialog(getContext());
		indexDialog.setContentView(view);
		BottomSheetBehavior.from(((View) view.getParent())).setHideable(true);
		BottomSheetBehavior.from(((View) view.getParent())).setPeekHeight(App.getDisplayMetrics().heightPixels);
		indexDialog.setOnShowListener(dialog -> onIndexDialogShow(dialog));
		indexDialog.setOnDismissListener(dialog -> onIndexDialogDismiss(dialog));
		indexDialog.setOnCancelListener(dialog -> onIndexDialogCancel(dialog));

		indexDialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
		indexDialog.show();
	}

	/**
	 * Opens a two-date picker starting at today; the chosen pair arrives in onDateRangeSet. It
	 * needs an attached activity for its fragment manager.
	 */
	private void showDateRangePicker() {
		Calendar now = Calendar.getInstance();

		DatePickerDialog dp = DatePickerDialog.newInstance(
				(view, yearStart, monthOfYearStart, dayOfMonthStart, yearEnd, monthOfYearEnd, dayOfMonthEnd) ->
						onDateRangeSet(view, yearStart, monthOfYearStart, dayOfMonthStart,
									   yearEnd, monthOfYearEnd, dayOfMonthEnd),
				now.get(Calendar.YEAR),
				now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH)
		);

		dp.setAutoHighlight(true);
		dp.show(getActivity().getFragmentManager(), "");
	}

	/**
	 * Adapter row 0 is the chart and rows 1..n are the months in mItems, so every item lookup
	 * subtracts one from the adapter position.
	 */
	private class ReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private LayoutInflater inflater;
		private Resources resources;
		private DateFormat dateFormat;

		public ReportAdapter(final Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resources = context.getResources();

			dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
		}

		@Override
		public int getItemCount() {
			// One extra row for the chart, so an empty or missing list still yields a count of 1.
			return (mItems != null ? mItems.size() : 0) + 1;
		}

		/**
		 * The holder stores its view in the fragment's chartView field, letting the outer
		 * updateChart push data into it later.
		 */
		class ChartViewHolder extends RecyclerView.ViewHolder {
			public ChartViewHolder(View itemView) {
				super(itemView);

				chartView = (CSChartView) itemView;

				// While the chart reports it is scrolling, the list is told not to take over the
				// gesture; lifting the finger gives control back. Returning false lets the chart
				// handle the event itself.
				chartView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (chartView.isScrolling()) {
							recyclerView.requestDisallowInterceptTouchEvent(true);
						}

						if (event.getActionMasked() == MotionEvent.ACTION_UP) {
							recyclerView.requestDisallowInterceptTouchEvent(false);
						}

						return false;
					}
				});

				// The data may already be loaded before this row is first created, so the chart is
				// filled right away.
				updateChart();
			}
		}

		class ItemViewHolder extends RecyclerView.ViewHolder {
			private View rootView;
			private TextView nameText, valueText;

			public ItemViewHolder(View itemView) {
				super(itemView);

				rootView = itemView;

				rootView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The first adapter row is the chart
						int pos = getAdapterPosition() - 1;

						// The bounds test keeps the chart row and stale positions from indexing
						// mItems.
						if (pos != RecyclerView.NO_POSITION && pos >= 0 && pos < mItems.size()) {
							Intent intent = new Intent(getActivity(), ActDetailReport.class);
							intent.putExtra("ARG.type", REPORT_TYPE);
							intent.putExtra("ARG.data", mItems.get(pos));
							intent.putExtra("ARG.settings", settings);
							ContextCompat.startActivity(getActivity(), intent, new Bundle());
						}
					}
				});
				nameText = rootView.findViewById(R.id.tv_name);
				valueText = rootView.findViewById(R.id.tv_index);
			}

			public void showPlaceholders() {
				nameText.setText(R.string.smb_em_dash);
				valueText.setText(R.string.smb_em_dash);
			}

			/**
			 * Placeholders are written first, so a recycled row never keeps an old value when the
			 * item is null or the index matches no case.
			 */
			public void bind(CstObjReportMonth item) {
				showPlaceholders();

				if (item != null) {
					nameText.setText(dateFormat.format(item.getTimeMillis()));

					// Money indexes use the currency format, counts show zero decimals with a
					// unit, and Rent and Margin use the percent format with zero decimals.
					switch (settings.getReportIndex()) {
						case SalesSum:
							valueText.setText(UtilsConverter.formatCurrency(item.getSalesSum()));
							break;
						case ReturnsSum:
							valueText.setText(UtilsConverter.formatCurrency(item.getReturnSalesSum()));
							break;
						case SalesCost:
							valueText.setText(UtilsConverter.formatCurrency(item.getSalesCost()));
							break;
						case ReturnsCost:
							valueText.setText(UtilsConverter.formatCurrency(item.getReturnSalesCost()));
							break;
						case Profit:
							valueText.setText(UtilsConverter.formatCurrency(item.getProfit()));
							break;
						case SalesCount:
							valueText.setText(UtilsConverter.formatNumberWithUnit(item.getSalesCount(), 0, resources.getString(R.string.unit_unit)));
							break;
						case ReturnsCount:
							valueText.setText(UtilsConverter.formatNumberWithUnit(item.getReturnSalesCount(), 0, resources.getString(R.string.unit_unit)));
							break;
						case Rent:
							valueText.setText(UtilsConverter.formatPercent(item.getRent(), 0));
							break;
						case Margin:
							valueText.setText(UtilsConverter.formatPercent(item.getMargin(), 0));
							break;
					}
				}
			}
		}

		/**
		 * Row 0 uses TYPE_CHART and every other row TYPE_ITEM; see getItemViewType.
		 */
		private final static int TYPE_CHART = 1;
		private final static int TYPE_ITEM = 0;

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The chart row needs no binding because updateChart writes to it directly; unknown
			// types fall through to the same no-op.
			switch (getItemViewType(position)) {
				default:
				case TYPE_CHART:
					break;
				case TYPE_ITEM:
					((ItemViewHolder) holder).bind(mItems.get(position - 1));
					break;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Unknown view types are built as item rows.
			switch (viewType) {
				case TYPE_CHART:
					return new ChartViewHolder(inflater.inflate(R.layout.layout_report_month_chart, parent, false));
				default:
				case TYPE_ITEM:
					return new ItemViewHolder(inflater.inflate(R.layout.cst_list_item_report_detail, parent, false));
			}
		}

		@Override
		public int getItemViewType(int position) {
			switch (position) {
				case 0:
					return TYPE_CHART;
				default:
					return TYPE_ITEM;
			}
		}
	}

	/**
	 * On tablets the date sheet is made as wide as its content and as tall as the screen.
	 */
	private void onDateDialogShow(DialogInterface dialog) {
		if (App.isTablet()) {
			Window window = dateDialog.getWindow();
			if (window != null) {
				window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
			}
		}
	}

	/**
	 * Dropping the reference lets onClick know no date sheet is open.
	 */
	private void onDateDialogDismiss(DialogInterface dialog) {
		dateDialog = null;
	}

	private void onDateDialogCancel(DialogInterface dialog) {
		dateDialog = null;
	}

	/**
	 * Same tablet sizing as the date sheet.
	 */
	private void onIndexDialogShow(DialogInterface dialog) {
		if (App.isTablet()) {
			Window window = indexDialog.getWindow();
			if (window != null) {
				window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
			}
		}
	}

	/**
	 * Dropping the reference lets onClick know no index sheet is open.
	 */
	private void onIndexDialogDismiss(DialogInterface dialog) {
		indexDialog = null;
	}

	private void onIndexDialogCancel(DialogInterface dialog) { indexDialog = null; }

	/**
	 * Picker months are zero-based like Calendar, so they go straight into Calendar.set, which
	 * keeps the current time of day. When the start is not before the end the two are swapped:
	 * picking 20 March then 5 January gives start 5 January and end 20 March. Both bounds then
	 * pass through getMonthStartOf and getMonthEndOf before being stored.
	 */
	private void onDateRangeSet(DatePickerDialog dialog, int yearStart, int monthOfYearStart, int dayOfMonthStart, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
		CstObjFilterDDate dateFilter = new CstObjFilterDDate();
		dateFilter.setEnabled(Boolean.TRUE);

		Calendar date = Calendar.getInstance();

		date.set(yearStart, monthOfYearStart, dayOfMonthStart);
		dateFilter.setStartDate(date.getTimeInMillis());

		date.set(yearEnd, monthOfYearEnd, dayOfMonthEnd);
		long endTime = date.getTimeInMillis();

		if (dateFilter.getStartDate() < endTime) {
			dateFilter.setEndDate(endTime);
		} else {
			dateFilter.setEndDate(dateFilter.getStartDate());
			dateFilter.setStartDate(endTime);
		}

		dateFilter.setStartDate(UtilsTimeProvider.getMonthStartOf(dateFilter.getStartDate()));
		dateFilter.setEndDate(UtilsTimeProvider.getMonthEndOf(dateFilter.getEndDate()));

		// The new filter replaces the old one in settings, so loadReport and updateDateLabel both
		// see it.
		settings.setDate(dateFilter);

		loadReport();
		updateDateLabel();
	}

	/**
	 * Arguments may carry the settings, a list of months and the filters, under the keys read in
	 * onCreate.
	 */
	public static FrgReportMonth newInstance(Bundle args) {
		FrgReportMonth fragment = new FrgReportMonth();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Maps a row id from the index sheet to a report index; an unknown id leaves the current index
	 * unchanged.
	 */
	private void onIndexSelected(int indexId) {
		switch (indexId) {
			case R.id.ll_sales_sum:
				settings.setReportIndex(CstObjReportSettingsMonth.ReportIndex.SalesSum);
				break;
			case R.id.ll_returns_sum:
				settings.setReportIndex(CstObjReportSettingsMonth.ReportIndex.ReturnsSum);
				break;
			case R.id.ll_sales_cost:
				settings.setReportIndex(CstObjReportSettingsMonth.ReportIndex.SalesCost);
				break;
			case R.id.ll_returns_cost:
				settings.setReportIndex(CstObjReportSettingsMonth.ReportIndex.ReturnsCost);
				break;
			case R.id.ll_profit:
				settings.setReportIndex(CstObjReportSettingsMonth.ReportIndex.Profit);
				break;
			case R.id.ll_sales_count:
				settings.setReportIndex(CstObjReportSettingsMonth.ReportIndex.SalesCount);
				break;
			case R.id.ll_returns_count:
				settings.setReportIndex(CstObjReportSettingsMonth.ReportIndex.ReturnsCount);
				break;
			case R.id.ll_rent:
				settings.setReportIndex(CstObjReportSettingsMonth.ReportIndex.Rent);
				break;
			case R.id.ll_margin:
				settings.setReportIndex(CstObjReportSettingsMonth.ReportIndex.Margin);
				break;
		}
	}

	/**
	 * Copies the bounds computed in onCreate into a new enabled filter. The all-time row instead
	 * writes fixed constants and disables the filter, so loadReport sends its own fixed bounds and
	 * the label shows the disabled text.
	 */
	private void onDatePresetSelected(int dateId) {
		CstObjFilterDDate dateFilter = new CstObjFilterDDate();
		dateFilter.setEnabled(Boolean.TRUE);

		switch (dateId) {
			case R.id.ll_dateThisMonth:
				dateFilter.setStartDate(thisMonthStart);
				dateFilter.setEndDate(thisMonthEnd);
				break;
			case R.id.ll_dateLastMonth:
				dateFilter.setStartDate(lastMonthStart);
				dateFilter.setEndDate(lastMonthEnd);
				break;
			case R.id.ll_dateThisYear:
				dateFilter.setStartDate(thisYearStart);
				dateFilter.setEndDate(thisYearEnd);
				break;
			case R.id.ll_dateLastYear:
				dateFilter.setStartDate(lastYearStart);
				dateFilter.setEndDate(lastYearEnd);
				break;
			case R.id.ll_dateAllTime:
				dateFilter.setStartDate(3L);
				dateFilter.setEndDate(4133980799L);

				dateFilter.setEnabled(Boolean.FALSE);
				break;
		}

		settings.setDate(dateFilter);
	}

	/**
	 * A null argument keeps the previous list. Store and staff are cleared first, so a filter that
	 * is now disabled drops its earlier choice; each enabled filter sets its value and lights the
	 * filter icon. A reload always follows.
	 */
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
			for (CstObjFilterParent filterParent : (ArrayList<CstObjFilterParent>) this.filters) {
				if (filterParent.isEnabled()) {
					if (filterButton != null) {
						filterButton.setImageResource(R.drawable.filter_active);
					}

					// Only STORE and STAFF filters change the settings; other types are ignored.
					switch (filterParent.getFilter().getType()) {
						case STORE:
							settings.setStore(((CstObjFilterDStore) filterParent).getStore());
							break;
						case STAFF:
							settings.setStaff(((CstObjFilterDStaff) filterParent).getStaff());
							break;
					}
				}
			}
		}

		loadReport();
	}

	/**
	 * A null view maps to id 0, which matches no case. The open sheet is dismissed before acting,
	 * and settings are changed before loadReport and the label update so both read the new choice.
	 */
	@Override
	public void onClick(View view) {
		switch ((view != null ? view.getId() : 0)) {
			case R.id.ll_date:
				showDateDialog();
				break;
			case R.id.ll_dateAllTime:
			case R.id.ll_dateLastMonth:
			case R.id.ll_dateThisMonth:
			case R.id.ll_dateThisYear:
			case R.id.ll_dateLastYear:
				if (dateDialog != null) {
					dateDialog.dismiss();
					dateDialog = null;
				}
				// view is known to be non-null here because id 0 matched no case above.
				onDatePresetSelected(view.getId());
				loadReport();
				updateDateLabel();
				break;
			case R.id.ll_dateRange:
				if (dateDialog != null) {
					dateDialog.dismiss();
					dateDialog = null;
				}
				showDateRangePicker();
				break;
			case R.id.ll_reportIndex:
				showIndexDialog();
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
				if (indexDialog != null) {
					indexDialog.dismiss();
					indexDialog = null;
				}
				onIndexSelected(view.getId());
				loadReport();
				updateIndexLabel();
				break;
		}
	}

	/**
	 * Saved state is preferred to the arguments, so a recreated fragment keeps the user's last
	 * settings and filters.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		dayFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
		dayYearFormat = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());

		// Preset bounds are taken at creation time and are not refreshed until the fragment is
		// created again.
		thisMonthStart = UtilsTimeProvider.getMonthStartNow();
		thisMonthEnd = UtilsTimeProvider.getMonthEndNow();
		lastMonthStart = UtilsTimeProvider.getMonthStart(-1);
		lastMonthEnd = UtilsTimeProvider.getMonthEndAt(-1);
		thisYearStart = UtilsTimeProvider.getYearStartNow();
		thisYearEnd = UtilsTimeProvider.getYearEndNow();
		lastYearStart = UtilsTimeProvider.getYearStart(-1);
		lastYearEnd = UtilsTimeProvider.getYearEnd(-1);

		Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;

		if (args != null) {
			settings = (CstObjReportSettingsMonth) args.getSerializable("ARG.settings");
			mItems = (ArrayList<CstObjReportMonth>) args.getSerializable("ARG.list");

			filters = (ArrayList) args.getSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS");
		}

		if (filters == null) {
			filters = new ArrayList();
			// Default filters: a store filter built with true and a staff filter with default
			// values.
			filters.add(new CstObjFilterDStore(true));
			filters.add(new CstObjFilterDStaff());
		}

		if (settings == null) {
			settings = new CstObjReportSettingsMonth();
		}

		// Must run after the bundle reads so Bridge can restore the @State list; mItems is only
		// created empty when nothing was restored.
		Bridge.restoreInstanceState(this, savedInstanceState);

		if (mItems == null) {
			mItems = new ArrayList();
		}

		// The adapter and layout manager are built here, not in onCreateView, so they survive view
		// recreation.
		adapter = new ReportAdapter(getContext());
		layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frg_report_month, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.m_help, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The help item opens the help screen with this report's help text id.
	 */
	@SuppressLint("RestrictedApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.ac_help:
				Intent intent = new Intent(getActivity(), ActHelp.class);
				intent.putExtra("ARG.id", R.string.help_report_mounth);
				startActivity(intent);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Writes settings and filters under the same keys onCreate reads; mItems is saved separately
	 * through Bridge.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		if (settings != null) {
			bundle.putSerializable("ARG.settings", settings);
		}
		if (filters != null) {
			bundle.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS", filters);
		}
		super.onSaveInstanceState(bundle);

		Bridge.saveInstanceState(this, bundle);
	}

	/**
	 * Requests from loadReport carry TAG7, so any still running are cancelled when the fragment
	 * stops.
	 */
	@Override
	public void onStop() {
		super.onStop();

		UtilsHttpHelper.cancelRequests(TAG7);
	}

	/**
	 * Wires the header, the filter button, the list and pull-to-refresh, loads data only if none
	 * was restored, then refreshes labels, totals and chart.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.ll_date).setOnClickListener(this);
		view.findViewById(R.id.ll_reportIndex).setOnClickListener(this);

		totalText = view.findViewById(R.id.tv_totalValue);
		indexText = view.findViewById(R.id.tv_reportIndex);
		countText = view.findViewById(R.id.tv_count);
		dateNameText = view.findViewById(R.id.tv_dateName);
		dateValueText = view.findViewById(R.id.tv_dateValue);

		filterButton = (ImageButton) view.findViewById(R.id.btn_filter);
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Packs the current store and staff filters under the filter screen's keys and
				// hands them to the host through frgListener with code 104.
				Bundle filterArgs = new Bundle();

				for (CstObjFilterParent filterParent : (ArrayList<CstObjFilterParent>) filters) {
					switch (filterParent.getFilter().getType()) {
						case STORE:
							filterArgs.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_STORE", filterParent);
							break;
						case STAFF:
							filterArgs.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_STAFF", filterParent);
							break;
					}
				}

				frgListener.onFragmentResult(104, filterArgs);
			}
		});
		filterButton.setImageResource(R.drawable.filter);

		// The icon starts plain and switches to active at the first enabled filter.
		if (filters != null) {
			for (Object filter : filters) {
				if (((CstObjFilterParent) filter).isEnabled()) {
					filterButton.setImageResource(R.drawable.filter_active);
					break;
				}

			}
		}

		recyclerView = (RecyclerView) view.findViewById(R.id.rv_list);
		recyclerView.setHasFixedSize(true);

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadReport();
			}
		});

		// A list restored from saved state is shown without a new request; pull-to-refresh still
		// reloads it.
		if (mItems.isEmpty()) {
			loadReport();
		}

		emptyView = view.findViewById(R.id.lay_empty);

		if (emptyView != null) {
			emptyView.setVisibility(View.GONE);
		}

		updateDateLabel();
		updateIndexLabel();
		updateTotals();
		updateChart();
	}

	/**
	 * The label comes from exact equality of the filter bounds with a preset pair, checked in
	 * order this month, last month, this year, last year; any other pair is shown as a custom
	 * range. A disabled filter shows the disabled text with an empty value.
	 */
	private void updateDateLabel() {
		Resources res = App.getAppResources();
		CstObjFilterDDate dateFilter = settings.getDate();

		long start = dateFilter.getStartDate();
		long end = dateFilter.getEndDate();

		if (dateNameText != null && dateValueText != null) {
			if (!dateFilter.isEnabled()) {
				dateNameText.setText(R.string.filter_date_range_disable);
				dateValueText.setText("");
			} else if (start == thisMonthStart && end == thisMonthEnd) {
				dateNameText.setText(res.getString(R.string.filter_date_range_thismonth) + ": ");
				dateValueText.setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayFormat.format(start), dayFormat.format(end)));
			} else if (start == lastMonthStart && end == lastMonthEnd) {
				dateNameText.setText(res.getString(R.string.filter_date_range_lastmonth) + ": ");
				dateValueText.setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayFormat.format(start), dayFormat.format(end)));
			} else if (start == thisYearStart && end == thisYearEnd) {
				dateNameText.setText(res.getString(R.string.filter_date_range_thisyear) + ": ");
				dateValueText.setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayYearFormat.format(start), dayYearFormat.format(end)));
			} else if (start == lastYearStart && end == lastYearEnd) {
				dateNameText.setText(res.getString(R.string.filter_date_range_lastyear) + ": ");
				dateValueText.setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayYearFormat.format(start), dayYearFormat.format(end)));
			} else {
				dateNameText.setText(res.getString(R.string.filter_date_range_range) + ": ");
				dateValueText.setText(res.getString(R.string.fmt_key_value_smb_em_dash, dayYearFormat.format(start), dayYearFormat.format(end)));
			}
		}
	}

	/**
	 * Expects the view to exist; it is called only from onViewCreated and from onClick on index
	 * rows.
	 */
	private void updateIndexLabel() {
		switch (settings.getReportIndex()) {
			case SalesSum:
				indexText.setText(R.string.report_index_sales_sum);
				break;
			case ReturnsSum:
				indexText.setText(R.string.report_index_returns_sum);
				break;
			case SalesCost:
				indexText.setText(R.string.report_index_sales_cost);
				break;
			case ReturnsCost:
				indexText.setText(R.string.report_index_returns_cost);
				break;
			case Profit:
				indexText.setText(R.string.report_index_profit);
				break;
			case SalesCount:
				indexText.setText(R.string.report_index_sales_count);
				break;
			case ReturnsCount:
				indexText.setText(R.string.report_index_return_sales_count);
				break;
			case Rent:
				indexText.setText(R.string.report_index_rent);
				break;
			case Margin:
				indexText.setText(R.string.report_index_margin);
				break;
		}
	}

	/**
	 * Clears and refills the same list object, so a null or empty result leaves an empty list, and
	 * updateTotals then shows the empty view.
	 */
	private void setItems(ArrayList<CstObjReportMonth> items) {
		mItems.clear();

		if (items != null && !items.isEmpty()) {
			mItems.addAll(items);
		}

		adapter.notifyDataSetChanged();

		updateTotals();
		updateChart();
	}

	/**
	 * Shows the month count and a total for the chosen index across all months, then switches
	 * between the list and the empty view.
	 */
	private void updateTotals() {
		Resources res = App.getAppResources();

		countText.setText(getString(R.string.fmt_list_item_count, String.valueOf(mItems.size())));

		double sum = 0;
		double profit;

		switch (settings.getReportIndex()) {
			case SalesSum:
				for (CstObjReportMonth item : mItems) {
					sum += item.getSalesSum();
				}

				totalText.setText(UtilsConverter.formatCurrency(sum));
				break;
			case ReturnsSum:
				for (CstObjReportMonth item : mItems) {
					sum += item.getReturnSalesSum();
				}

				totalText.setText(UtilsConverter.formatCurrency(sum));
				break;
			case SalesCost:
				for (CstObjReportMonth item : mItems) {
					sum += item.getSalesCost();
				}

				totalText.setText(UtilsConverter.formatCurrency(sum));
				break;
			case ReturnsCost:
				for (CstObjReportMonth item : mItems) {
					sum += item.getReturnSalesCost();
				}

				totalText.setText(UtilsConverter.formatCurrency(sum));
				break;
			case Profit:
				for (CstObjReportMonth item : mItems) {
					sum += item.getProfit();
				}

				totalText.setText(UtilsConverter.formatCurrency(sum));
				break;
			case SalesCount:
				for (CstObjReportMonth item : mItems) {
					sum += item.getSalesCount();
				}

				totalText.setText(UtilsConverter.formatNumberWithUnit(sum, 0, res.getString(R.string.unit_unit)));
				break;
			case ReturnsCount:
				for (CstObjReportMonth item : mItems) {
					sum += item.getReturnSalesCount();
				}

				totalText.setText(UtilsConverter.formatNumberWithUnit(sum, 0, res.getString(R.string.unit_unit)));
				break;
			// Rent is total profit divided by net cost, sales cost minus returns cost, summed over
			// all months rather than averaged month by month.
			case Rent:
				profit = 0;

				for (CstObjReportMonth item : mItems) {
					profit += item.getProfit();
					sum += item.getSalesCost() - item.getReturnSalesCost();
				}

				if (sum == 0) {
					totalText.setText(UtilsConverter.formatPercent(0, 0));
				} else {
					totalText.setText(UtilsConverter.formatPercent(profit / sum, 0));
				}
				break;
			// Margin is total profit over net sales: profit 300 with sales 1000 and returns 200
			// gives 300 / 800 = 0.375 for formatPercent. A zero denominator shows 0 instead of
			// dividing.
			case Margin:
				profit = 0;

				for (CstObjReportMonth item : mItems) {
					profit += item.getProfit();
					sum += item.getSalesSum() - item.getReturnSalesSum();
				}

				if (sum == 0) {
					totalText.setText(UtilsConverter.formatPercent(0, 0));
				} else {
					totalText.setText(UtilsConverter.formatPercent(profit / sum, 0));
				}
				break;
			default:
				UtilsLog.logError(TAG7, "default: " + settings.getReportIndex());

				totalText.setText(R.string.smb_em_dash);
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
	 * Walks mItems from last to first, so a newest-first list is fed to the chart oldest-first, in
	 * LinkedHashMap insertion order; months with the same time keep only the later value. Money
	 * uses two decimals with the currency setting, counts zero decimals, and Rent and Margin are
	 * scaled by 100 with a percent sign.
	 */
	private void updateChart() {
		Resources res = getResources();
		AbstractMap<Long, Double> data = new LinkedHashMap<>(mItems.size());
		String unit = "";
		int decimals = 0;

		switch (settings.getReportIndex()) {
			case SalesSum:
				decimals = 2;
				unit = App.getSettingString("currency");

				for (int i = mItems.size() - 1; i >= 0; i--) {
					CstObjReportMonth item = mItems.get(i);
					data.put(item.getTimeMillis(), item.getSalesSum());
				}
				break;
			case ReturnsSum:
				decimals = 2;
				unit = App.getSettingString("currency");

				for (int i = mItems.size() - 1; i >= 0; i--) {
					CstObjReportMonth item = mItems.get(i);
					data.put(item.getTimeMillis(), item.getReturnSalesSum());
				}
				break;
			case SalesCost:
				decimals = 2;
				unit = App.getSettingString("currency");

				for (int i = mItems.size() - 1; i >= 0; i--) {
					CstObjReportMonth item = mItems.get(i);
					data.put(item.getTimeMillis(), item.getSalesCost());
				}
				break;
			case ReturnsCost:
				decimals = 2;
				unit = App.getSettingString("currency");

				for (int i = mItems.size() - 1; i >= 0; i--) {
					CstObjReportMonth item = mItems.get(i);
					data.put(item.getTimeMillis(), item.getReturnSalesCost());
				}
				break;
			case Profit:
				decimals = 2;
				unit = App.getSettingString("currency");

				for (int i = mItems.size() - 1; i >= 0; i--) {
					CstObjReportMonth item = mItems.get(i);
					data.put(item.getTimeMillis(), item.getProfit());
				}
				break;
			case SalesCount:
				unit = res.getString(R.string.unit_unit);

				for (int i = mItems.size() - 1; i >= 0; i--) {
					CstObjReportMonth item = mItems.get(i);
					data.put(item.getTimeMillis(), (double) item.getSalesCount());
				}
				break;
			case ReturnsCount:
				unit = res.getString(R.string.unit_unit);

				for (int i = mItems.size() - 1; i >= 0; i--) {
					CstObjReportMonth item = mItems.get(i);
					data.put(item.getTimeMillis(), (double) item.getReturnSalesCount());
				}
				break;
			case Rent:
				decimals = 2;
				unit = res.getString(R.string.smb_percent_sign);

				for (int i = mItems.size() - 1; i >= 0; i--) {
					CstObjReportMonth item = mItems.get(i);
					data.put(item.getTimeMillis(), item.getRent() * 100);
				}
				break;
			case Margin:
				decimals = 2;
				unit = res.getString(R.string.smb_percent_sign);

				for (int i = mItems.size() - 1; i >= 0; i--) {
					CstObjReportMonth item = mItems.get(i);
					data.put(item.getTimeMillis(), item.getMargin() * 100);
				}
				break;
			default:
				decimals = 2;
				UtilsLog.logError(TAG7, "default: " + settings.getReportIndex());
				break;
		}

		// Before the chart row exists the data is built and dropped; ChartViewHolder calls this
		// again once it is created.
		if (chartView != null) {
			chartView.setData(data);
			chartView.setValueUnit(unit);
			chartView.setValueDecimal(decimals);
		}
	}

	/**
	 * Builds the request from settings; dates are stored in milliseconds and sent divided by 1000.
	 * Store and user ids are added only when present and not empty.
	 */
	private void loadReport() {
		setRefreshing(true);

		JSONObject payload = new JSONObject();

		try {
			CstObjFilterDDate dateFilter = settings.getDate();
			CstObjParrent store = settings.getStore();

			// A disabled date filter requests the whole available range
			payload.put("start", dateFilter.isEnabled() ? dateFilter.getStartDate() / 1000l : 3L);
			payload.put("end", dateFilter.isEnabled() ? dateFilter.getEndDate() / 1000l : 4133980799L);

			if (store != null && !TextUtils.isEmpty(store.getId())) {
				payload.put("store_id", store.getId());
			}

			CstObjParrent user = settings.getStaff();

			if (user != null && !TextUtils.isEmpty(user.getId())) {
				payload.put("user_id", user.getId());
			}

			payload.put("group", "month");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The request carries TAG7 so onStop can cancel it.
		UtilsHttpHelper.requestReport(TAG7, payload,
				new UtilsHttpHelper.ResponseJSON() {

					// On failure the message is logged and shown, the spinner stops and the list
					// is emptied.
					@Override
					public void onError(String errorMessage) {
						UtilsLog.logError(TAG7, errorMessage);

						LibErrors.showErrorMessage(errorMessage, null);

						setRefreshing(false);
						setItems(new ArrayList<CstObjReportMonth>());
					}

					// An empty list is passed to setItems unless the response has status true and
					// a data array.
					@Override
					public void onSuccess(final JSONObject response) {
						setRefreshing(false);

						ArrayList<CstObjReportMonth> items = new ArrayList();

						if (response != null && response.optBoolean("status", false)) {
							JSONArray jsonArray = response.optJSONArray("data");

							if (jsonArray != null) {
								// The map finds a month by its exact time in milliseconds; when
								// two entries share a time, the later one wins. The objects count
								// only sizes the array, with 1 when missing.
								Map<Long, CstObjReportMonth> reportDayByDay = new HashMap<>();
								ArrayList<CstObjReportMonth> daysReport = new ArrayList(response.optInt("objects", 1));

								CstObjReportMonth item;

								for (int i = 0, l = jsonArray.length(); i < l; i++) {
									item = CstObjReportMonth.fromJson(jsonArray.optJSONObject(i));

									if (item != null) {
										daysReport.add(item);

										reportDayByDay.put(item.getTimeMillis(), item);
									}
								}

								CstObjFilterDDate dateFilter = settings.getDate();

								// Walk month by month from the newest back to the oldest, filling gaps with empty months
								if (dateFilter.isEnabled()) {
									Collections.sort(daysReport, LibSort.reportMonthDateDescending);

									Calendar end = Calendar.getInstance();
									Calendar start = Calendar.getInstance();

									// The loop runs from the month of the end date back to the
									// month of the start date, both included, and runs at least
									// once. A month is taken from the response only when its time
									// equals the Calendar's month start exactly; otherwise an
									// empty month is added. For January to March with data only
									// for February, the result is March empty, February with data,
									// January empty.
									end.setTimeInMillis(UtilsTimeProvider.getMonthStartOf(dateFilter.getEndDate()));
									start.setTimeInMillis(UtilsTimeProvider.getMonthStartOf(dateFilter.getStartDate()));

									do {
										if (reportDayByDay.containsKey(end.getTimeInMillis())) {
											items.add(reportDayByDay.get(end.getTimeInMillis()));
										} else {
											items.add(new CstObjReportMonth(end.getTimeInMillis()));
										}

										end.add(Calendar.MONTH, -1);
									}
									while (end.getTimeInMillis() >= start.getTimeInMillis());
								} else {
									// With no date filter, the span runs from the newest to the
									// oldest month returned after sorting; an empty response gives
									// an empty list.
									if (daysReport.size() > 0) {
										Collections.sort(daysReport, LibSort.reportMonthDateDescending);

										Calendar end = Calendar.getInstance();
										Calendar start = Calendar.getInstance();

										end.setTimeInMillis(UtilsTimeProvider.getMonthStartOf(daysReport.get(0).getTimeMillis()));
										start.setTimeInMillis(UtilsTimeProvider.getMonthStartOf(daysReport.get(daysReport.size() - 1).getTimeMillis()));

										do {
											if (reportDayByDay.containsKey(end.getTimeInMillis())) {
												items.add(reportDayByDay.get(end.getTimeInMillis()));
											} else {
												items.add(new CstObjReportMonth(end.getTimeInMillis()));
											}

											end.add(Calendar.MONTH, -1);
										}
										while (end.getTimeInMillis() >= start.getTimeInMillis());
									}
								}
							}
						} else {
							// A missing response or a missing error field reports code 0.
							int errorCode = 0;

							if (response != null) {
								errorCode = response.optInt("error", 0);
							}

							LibErrors.showErrorCode(errorCode, null);
						}

						// Called on every success path, so failed or empty replies also clear the
						// list and refresh totals and chart.
						setItems(items);
					}
				}

		);
	}

}
