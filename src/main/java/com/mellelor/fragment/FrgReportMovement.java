/*
 * Shows a per-product movement report with start amount, receipt, expense and end amount columns,
 * loaded from the server page by page for a chosen date range and optional store and staff
 * filters. Picking a date preset, a custom range or new filters writes into settings and then
 * calls loadMovements from offset 0, which gathers pages and hands the final list to setItems.
 * setItems fills mItems, copies it into mItemsFiltered and reapplies any search query, while
 * setSearchQuery narrows mItemsFiltered by product words; both end in updateTotals, which sums the
 * visible rows. The inner adapter renders mItemsFiltered directly, and a scanned barcode left in
 * preferences is applied as a search when the fragment starts.
 */
package com.mellelor.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.mellelor.activity.ActBarcode;
import com.mellelor.activity.ActBase;
import com.mellelor.activity.ActDetailReport;
import com.mellelor.activity.ActHelp;
import com.mellelor.activity.ActHmsBCIntoPref;
import com.mellelor.cstobj.CstObjFilterDDate;
import com.mellelor.cstobj.CstObjFilterDStaff;
import com.mellelor.cstobj.CstObjFilterDStore;
import com.mellelor.cstobj.CstObjFilterParent;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjReportMovement;
import com.mellelor.cstobj.CstObjReportSettingsMovement;
import com.mellelor.lib.LibCons;
import com.mellelor.lib.LibErrors;
import com.mellelor.lib.LibSort;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeReport;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsPermissionChecker;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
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
 * Report screen for the movement report type; it is its own click listener for the date header and
 * for every row of the date bottom sheet, so onClick dispatches on view id.
 */
public class FrgReportMovement extends FrgReportBase
		implements
		View.OnClickListener {

	public static final String TAG;
	/**
	 * Passed to the detail screen with each tapped row so that screen knows which report the row
	 * belongs to.
	 */
	public static final TypeReport REPORT_TYPE;

	static {
		TAG = "FrgReportMovement";
		REPORT_TYPE = new TypeReport(Enums.Reports.MOVEMENT);
	}

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private ReportAdapter adapter;

	private TextView dateNameView;
	private TextView dateValueView;
	private TextView startView;
	private TextView endView;
	private TextView receiptView;
	private TextView expenseView;

	@State ArrayList<CstObjReportMovement> mItems;
	/**
	 * Subset of mItems matching the current search query; the adapter, the totals and the detail
	 * intent all read this list, so it must be changed in step with notifyDataSetChanged.
	 */
	@State ArrayList<CstObjReportMovement> mItemsFiltered;

	private View emptyView;
	private SwipeRefreshLayout swipeRefresh;
	private ImageButton filterButton;
	/**
	 * Non-null only while the date sheet is showing; the dismiss and cancel listeners reset it so
	 * onClick never dismisses a sheet that is already gone.
	 */
	private BottomSheetDialog dateSheet;

	/**
	 * Holds the date range, store and staff that loadMovements sends; it is also passed to the
	 * detail screen so it sees the same scope.
	 */
	private CstObjReportSettingsMovement settings;
	/**
	 * Raw list whose elements are cast to CstObjFilterParent wherever they are read; it defaults
	 * to a store filter and a staff filter.
	 */
	private ArrayList filters;

	private SimpleDateFormat dateFormat;
	private SimpleDateFormat dateRangeFormat;
	/**
	 * Preset boundaries in milliseconds, computed once in onCreate; updateDateLabel recognises a
	 * preset only by an exact match on these start and end values.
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
	 * Arguments may carry settings, both item lists and the filter list under the same keys
	 * onCreate reads.
	 */
	public static FrgReportMovement newInstance(Bundle args) {
		FrgReportMovement fragment;

		fragment = new FrgReportMovement();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * A null argument keeps the current filter list. Store and staff are cleared first, so a
	 * filter that is now disabled drops out of settings; then each enabled filter writes its value
	 * back. The icon turns active for any enabled filter, even of a type other than store or
	 * staff, and the report always reloads from offset 0.
	 */
	@Override
	public void applyFilters(ArrayList arrayList) {
		if(arrayList != null) {
			filters = arrayList;
		}

		settings.setStore(null);
		settings.setStaff(null);

		if(filterButton != null) {
			filterButton.setImageResource(R.drawable.filter);
		}

		if(filters != null) {
			for(Object object : this.filters) {
				CstObjFilterParent filter;

				filter = (CstObjFilterParent)object;
				if(filter.isEnabled()) {
					if(filterButton != null) {
						filterButton.setImageResource(R.drawable.filter_active);
					}

					switch(filter.getFilter().getType()) {
						case STORE:
							settings.setStore(((CstObjFilterDStore)filter).getStore());
							break;
						case STAFF:
							settings.setStaff(((CstObjFilterDStaff)filter).getStaff());
							break;
						default:
							break;
					}
				}
			}
		}

		// Reload with a fresh accumulator list so rows from the previous filter set are not kept.
		loadMovements(0, new ArrayList<>());
	}

	@Override
	public void setSearchQuery(String query) {
		super.setSearchQuery(query);

		// The filtered list is rebuilt from mItems each time, so narrowing and widening the query
		// both work from the full data.
		mItemsFiltered.clear();
		if(TextUtils.isEmpty(query)) {
			mItemsFiltered.addAll(mItems);
		} else {
			String words[];

			// The query is split into words and each product decides whether it matches them; with
			// a non-empty query, rows that are null or have no product are always left out.
			words = LibCons.SEPARATOR_PATTERN.split(query);
			for(CstObjReportMovement item : mItems) {
				CstObjProduct product;

				if(item == null)
					continue;

				product = item.getProduct();
				if(product == null)
					continue;

				if(product.matchesSearch(words)) {
					mItemsFiltered.add(item);
				}
			}
		}

		updateTotals();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		int id;

		// A null view maps to id 0, which falls through to the default branch and does nothing.
		id = view != null ? view.getId() : 0;
		switch(id) {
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
				// The sheet is closed before the reload so the progress indicator and new label
				// show on the main screen.
				if(dateSheet != null) {
					dateSheet.dismiss();
					dateSheet = null;
				}

				// Order matters: loadMovements and updateDateLabel both read settings.getDate(),
				// so the preset must be stored first.
				applyDatePreset(id);
				loadMovements(0, new ArrayList<>());
				updateDateLabel();
				break;
			case R.id.ll_dateRange:
				if(dateSheet != null) {
					dateSheet.dismiss();
					dateSheet = null;
				}

				// The range picker reports through onDateRangePicked, which does its own reload
				// and relabel.
				showDateRangePicker();
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args;

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Short format for single days and preset ranges within a year; the custom range label
		// uses the format with the year.
		dateFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
		dateRangeFormat = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());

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

		// A saved state wins over the creation arguments, so values changed on screen survive
		// recreation instead of reverting to the originals.
		args = savedInstanceState != null ? savedInstanceState : this.getArguments();
		if(args != null) {
			settings = (CstObjReportSettingsMovement)args.getSerializable("ARG.settings");
			mItems = (ArrayList<CstObjReportMovement>)args.getSerializable("ARG.list");
			mItemsFiltered = (ArrayList<CstObjReportMovement>)args.getSerializable("ARG.list_filtered");
			filters = (ArrayList<CstObjFilterParent>)args.getSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS");
		}

		// Default filters when none were passed or saved: one store filter built with true and one
		// staff filter, matching the two types applyFilters and the filter button handle.
		if(filters == null) {
			filters = new ArrayList<>();

			filters.add(new CstObjFilterDStore(true));
			filters.add(new CstObjFilterDStaff());
		}

		if(settings == null) {
			settings = new CstObjReportSettingsMovement();
		}

		// Restores the @State item lists after the bundle reads above; the null checks that follow
		// cover a first start where neither source had them.
		Bridge.restoreInstanceState(this, savedInstanceState);

		if(mItems == null) {
			mItems = new ArrayList<>();
		}

		if(mItemsFiltered == null) {
			// Starts as a copy of mItems, which shows everything as if no search were set.
			mItemsFiltered = new ArrayList<>(mItems);
		}

		// Adapter and layout manager are created here, before the view exists, so onViewCreated
		// can attach them each time the view is rebuilt.
		adapter = new ReportAdapter(getContext());
		layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.frg_list_report_movement, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;

		view = inflater.inflate(R.layout.frg_report_movement, container, false);
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status;

		status = false;
		// The scan action returns true only to mark the item as handled; the scan itself completes
		// later through preferences and onStart.
		switch(item.getItemId()) {
			case R.id.ac_bc:
				requestCameraScan();
				status = true;
				break;
			case R.id.ac_help:
			{
				Intent intent;

				intent = new Intent(getActivity(), ActHelp.class);
				// The help screen receives a string resource id, not text, under ARG.id.
				intent.putExtra("ARG.id", R.string.help_report_movement);
				startActivity(intent);
				status = true;
			}
				break;
			default:
				status = super.onOptionsItemSelected(item);
				break;
		}

		return status;
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// Same keys that onCreate reads back, so settings and filters return after recreation; the
		// item lists are saved by Bridge instead.
		if(settings != null) {
			state.putSerializable("ARG.settings", settings);
		}
		if(filters != null) {
			state.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS", filters);
		}

		super.onSaveInstanceState(state);

		Bridge.saveInstanceState(this, state);
	}

	@Override
	public void onStart() {
		super.onStart();

		SharedPreferences prefs;

		prefs = App.getPreferences();
		if(prefs != null) {
			String result;

			// A scan result is picked up from the preference key that startBarcodeScan passes to
			// the scanner activities as ARG.data.
			result = prefs.getString("scan_search", "");
			if(!result.isEmpty()) {
				showSearchQuery(result, true);
				// The key is cleared after use so the same scan is not applied again on the next
				// start.
				prefs.edit().putString("scan_search", "").apply();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pending report requests tagged with TAG are cancelled, which also stops a multi-page
		// load partway.
		UtilsHttpHelper.cancelRequests(TAG);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.ll_date).setOnClickListener(this);

		dateNameView = view.findViewById(R.id.tv_dateName);
		dateValueView = view.findViewById(R.id.tv_dateValue);
		startView = view.findViewById(R.id.tv_start);
		endView = view.findViewById(R.id.tv_end);
		receiptView = view.findViewById(R.id.tv_receipt);
		expenseView = view.findViewById(R.id.tv_expense);

		filterButton = view.findViewById(R.id.btn_filter);
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Store and staff filters are copied under their own keys and handed to the host
				// with code 104; new values come back through applyFilters.
				Bundle args;

				args = new Bundle();
				for(Object o : filters) {
					CstObjFilterParent filter;

					filter = (CstObjFilterParent)o;
					switch(filter.getFilter().getType()) {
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
		// The icon starts plain and turns active at the first enabled filter, the same rule
		// applyFilters uses.
		filterButton.setImageResource(R.drawable.filter);
		if(filters != null) {
			for(Object object : filters) {
				if(((CstObjFilterParent)object).isEnabled()) {
					filterButton.setImageResource(R.drawable.filter_active);
					break;
				}
			}
		}

		recyclerView = view.findViewById(R.id.rv_list);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadMovements(0, new ArrayList<>());
			}
		});

		// Only an empty list triggers a load here, so a restored list is shown without fetching
		// again; a report that loaded with no rows is fetched again.
		if(mItems.isEmpty()) {
			loadMovements(0, new ArrayList<>());
		}

		emptyView = view.findViewById(R.id.lay_empty);
		if(emptyView != null) {
			// Hidden until updateTotals decides from the filtered list whether the empty state
			// applies.
			emptyView.setVisibility(View.GONE);
		}

		// Both need the views found above, so they run last.
		updateDateLabel();
		updateTotals();
	}

	/**
	 * Builds a new date filter for the chosen preset id and stores it in settings; an unknown id
	 * leaves start and end unset but still stores an enabled filter.
	 */
	private void applyDatePreset(int which) {
		CstObjFilterDDate date;

		date = new CstObjFilterDDate();
		date.setEnabled(Boolean.TRUE);

		switch(which) {
			case R.id.ll_dateToday:
				date.setStartDate(todayStart);
				date.setEndDate(todayEnd);
				break;
			case R.id.ll_dateYesterday:
				date.setStartDate(yesterdayStart);
				date.setEndDate(yesterdayEnd);
				break;
			case R.id.ll_dateThisWeek:
				date.setStartDate(thisWeekStart);
				date.setEndDate(thisWeekEnd);
				break;
			case R.id.ll_dateLastWeek:
				date.setStartDate(lastWeekStart);
				date.setEndDate(lastWeekEnd);
				break;
			case R.id.ll_dateThisMonth:
				date.setStartDate(thisMonthStart);
				date.setEndDate(thisMonthEnd);
				break;
			case R.id.ll_dateLastMonth:
				date.setStartDate(lastMonthStart);
				date.setEndDate(lastMonthEnd);
				break;
			// All time stores a disabled filter; loadMovements then sends its fixed bounds and
			// updateDateLabel shows the disabled label.
			case R.id.ll_dateAllTime:
				date.setStartDate(3L);
				date.setEndDate(4133980799L);
				date.setEnabled(Boolean.FALSE);
				break;
		}

		settings.setDate(date);
	}

	/**
	 * Fetches one page of up to 1000 rows starting at offset and appends parsed rows to items,
	 * which is shared across the whole chain of page requests. Callers start with offset 0 and an
	 * empty list; the final list reaches setItems only when a page reports fewer than 1000
	 * objects, or on error with an empty list.
	 */
	private void loadMovements(int offset, final ArrayList items) {
		JSONObject object;

		// The refresh indicator stays on until the callback; setRefreshing ignores calls made
		// before the view exists.
		setRefreshing(true);

		object = new JSONObject();
		try {
			CstObjFilterDDate date;
			CstObjParrent store;
			CstObjParrent staff;

			// Stored dates are in milliseconds and the request takes seconds, hence the division
			// by 1000 below; for example 1700000000000 becomes 1700000000.
			date = settings.getDate();
			store = settings.getStore();
			staff = settings.getStaff();

			// Without an active date filter the whole range is requested
			object.put("start", date.isEnabled() ? (date.getStartDate() / 1000L) : 3L);
			object.put("end", date.isEnabled() ? (date.getEndDate() / 1000L) : 4133980799L);
			// Store and user ids are only sent when present and non-empty, so a filter with no
			// selection requests all stores or staff.
			if(store != null && !TextUtils.isEmpty(store.getId())) {
				object.put("store_id", store.getId());
			}

			if(staff != null && !TextUtils.isEmpty(staff.getId())) {
				object.put("user_id", staff.getId());
			}
		} catch(JSONException exception) {
			exception.printStackTrace();
		}

		UtilsHttpHelper.requestReportMovement(FrgReportMovement.TAG, object, offset, 1000, new UtilsHttpHelper.ResponseJSON() {
			@Override
			public void onError(String failure) {
				UtilsLog.logError(FrgReportMovement.TAG, failure);
				LibErrors.dispatchErrorMessage(failure, null);
				setRefreshing(false);

				// On failure the list is replaced with an empty one, so rows from an earlier load
				// are not shown for the new scope.
				FrgReportMovement.this.setItems(new ArrayList<>());
			}

			@Override
			public void onSuccess(JSONObject result) {
				Integer objects;

				setRefreshing(false);
				objects = 0;

				UtilsLog.logVerbose("SSS", "Report from V3 response >> " + result);

				if(result != null && result.optBoolean("status", false)) {
					JSONArray array;

					// The page count comes from the objects field, not from the array length, and
					// stays 0 when status is false.
					objects = result.optInt("objects", 0);
					array = result.optJSONArray("data");
					if(array != null) {
						JSONObject movement;
						int length;

						length = array.length();
						for(int i = 0; i < length; i++) {
							movement = array.optJSONObject(i);
							// Rows that fromJson rejects are skipped, so items can grow by fewer
							// than objects on a page.
							CstObjReportMovement item = CstObjReportMovement.fromJson(movement);
							if(item != null) {
								items.add(item);
							}
						}

						// The whole accumulated list is sorted after every page, so the final list
						// is in name order whatever order pages arrived in.
						Collections.sort(items, LibSort.reportMovementNameAscending);
					}
				} else {
					LibErrors.dispatchError(result != null ? result.optInt("error", 0) : 0, null);
				}

				// A full page may be followed by more rows, so the next page is requested
				if(objects == 0 || objects < 1000) {
					FrgReportMovement.this.setItems(items);
				} else {
					// The next offset is the number of rows kept so far; for example pages of 1000
					// and then 350 parsed rows end with one setItems call holding 1350 rows.
					loadMovements(items.size(), items);
				}
			}
		});
	}

	/**
	 * Month values follow Calendar's zero-based months as the picker delivers them. The two days
	 * may be picked in either order: picking the 20th then the 5th gives start greater than stop,
	 * so they are swapped. Calendar.set leaves the current time of day in place, so the bounds are
	 * then moved to the start of the first day and the end of the last day by UtilsTimeProvider.
	 */
	private void onDateRangePicked(DatePickerDialog dialog, int yearStart, int monthPeriodStart, int dayOfMonthStart, int yearEnd, int monthPeriodEnd, int dayOfMonthEnd) {
		CstObjFilterDDate date;

		date = new CstObjFilterDDate();
		date.setEnabled(Boolean.TRUE);

		{
			Calendar calendar;
			long start;
			long stop;

			calendar = Calendar.getInstance();

			calendar.set(yearStart, monthPeriodStart, dayOfMonthStart);
			start = calendar.getTimeInMillis();

			calendar.set(yearEnd, monthPeriodEnd, dayOfMonthEnd);
			stop = calendar.getTimeInMillis();

			if(start < stop) {
				date.setStartDate(start);
				date.setEndDate(stop);
			} else {
				date.setStartDate(stop);
				date.setEndDate(start);
			}
		}

		date.setStartDate(UtilsTimeProvider.getDayStartOf(date.getStartDate()));
		date.setEndDate(UtilsTimeProvider.getDayEndOf(date.getEndDate()));

		// Reload and relabel use the stored range, so both follow setDate.
		settings.setDate(date);
		loadMovements(0, new ArrayList<>());
		updateDateLabel();
	}

	private void onDateSheetCancel(DialogInterface dialogInterface) {
		dateSheet = null;
	}

	private void onDateSheetDismiss(DialogInterface dialogInterface) {
		dateSheet = null;
	}

	/**
	 * On tablets the sheet window wraps its content width and fills the height, instead of the
	 * default layout.
	 */
	private void onDateSheetShow(DialogInterface dialogInterface) {
		if(App.isTablet()) {
			Window w;

			w = dateSheet.getWindow();
			if(w != null) {
				w.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		}
	}

	/**
	 * Replaces both lists with the given rows; null or empty input leaves both empty. The adapter
	 * is notified before the search is reapplied, and the search path notifies again once it has
	 * narrowed the list.
	 */
	private void setItems(ArrayList items) {
		mItems.clear();
		mItemsFiltered.clear();

		if(items != null && !items.isEmpty()) {
			mItems.addAll(items);
		}

		mItemsFiltered.addAll(mItems);
		adapter.notifyDataSetChanged();

		// A query that was active before the reload is run again over the new rows so the visible
		// list keeps matching it.
		if(!TextUtils.isEmpty(getSearchQuery())) {
			showSearchQuery(getSearchQuery(), true);
		}

		updateTotals();
	}

	private void setRefreshing(boolean refreshing) {
		if(swipeRefresh != null) {
			swipeRefresh.setRefreshing(refreshing);
		}
	}

	/**
	 * Opens the range picker on today's date; its result is forwarded to onDateRangePicked with
	 * all six date parts.
	 */
	private void showDateRangePicker() {
		Calendar calendar;
		DatePickerDialog dialog;

		calendar = Calendar.getInstance();
		dialog = DatePickerDialog.newInstance((datePickerDialog, yearStart, monthStart, dayStart, yearEnd, monthEnd, dayEnd) -> onDateRangePicked(datePickerDialog, yearStart, monthStart, dayStart, yearEnd, monthEnd, dayEnd), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.setAutoHighlight(true);
		// This picker uses the framework fragment manager of the activity, not the support one
		// used by the rest of the fragment.
		dialog.show(getActivity().getFragmentManager(), "");
	}

	/**
	 * Builds a new bottom sheet on each call, with a row per preset; every row routes back to
	 * onClick. Preset rows show the dates computed in onCreate, so the sheet and the header label
	 * agree.
	 */
	private void showDateSheet() {
		FragmentActivity activity;

		activity = getActivity();
		if(activity == null)
			return;

		{
			Resources resources;
			View sheetView;

			resources = activity.getResources();

			sheetView = activity.getLayoutInflater().inflate(R.layout.bottom_sheet_date, null, false);
			sheetView.findViewById(R.id.ll_dateToday).setOnClickListener(this);
			sheetView.findViewById(R.id.ll_dateYesterday).setOnClickListener(this);
			sheetView.findViewById(R.id.ll_dateThisWeek).setOnClickListener(this);
			sheetView.findViewById(R.id.ll_dateLastWeek).setOnClickListener(this);
			sheetView.findViewById(R.id.ll_dateThisMonth).setOnClickListener(this);
			sheetView.findViewById(R.id.ll_dateLastMonth).setOnClickListener(this);
			sheetView.findViewById(R.id.ll_dateRange).setOnClickListener(this);
			sheetView.findViewById(R.id.ll_dateAllTime).setOnClickListener(this);

			((TextView)sheetView.findViewById(R.id.tv_dateToday)).setText(dateFormat.format(todayStart));
			((TextView)sheetView.findViewById(R.id.tv_dateYesterday)).setText(dateFormat.format(yesterdayStart));
			((TextView)sheetView.findViewById(R.id.tv_dateThisWeek)).setText(resources.getString(R.string.fmt_key_value_smb_em_dash, dateFormat.format(thisWeekStart), dateFormat.format(thisWeekEnd)));
			((TextView)sheetView.findViewById(R.id.tv_dateLastWeek)).setText(resources.getString(R.string.fmt_key_value_smb_em_dash, dateFormat.format(lastWeekStart), dateFormat.format(lastWeekEnd)));
			((TextView)sheetView.findViewById(R.id.tv_dateThisMonth)).setText(resources.getString(R.string.fmt_key_value_smb_em_dash, dateFormat.format(thisMonthStart), dateFormat.format(thisMonthEnd)));
			((TextView)sheetView.findViewById(R.id.tv_dateLastMonth)).setText(resources.getString(R.string.fmt_key_value_smb_em_dash, dateFormat.format(lastMonthStart), dateFormat.format(lastMonthEnd)));

			dateSheet = new BottomSheetDialog(getContext());
			dateSheet.setContentView(sheetView);

			BottomSheetBehavior.from((View)sheetView.getParent()).setHideable(true);
			// Peek height is the full display height, so the sheet opens fully expanded instead of
			// half open.
			BottomSheetBehavior.from((View)sheetView.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);

			dateSheet.setOnShowListener(this::onDateSheetShow);
			dateSheet.setOnDismissListener(this::onDateSheetDismiss);
			dateSheet.setOnCancelListener(this::onDateSheetCancel);

			// The default sheet container is made transparent so the background of the inflated
			// layout shows instead.
			dateSheet.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
			dateSheet.show();
		}
	}

	/**
	 * Needs an ActBase host, because the permission checker is stored on that activity; otherwise
	 * nothing happens. With a camera, a granted permission leads to startBarcodeScan with the
	 * request code, and a refusal does nothing.
	 */
	private void requestCameraScan() {
		ActBase activity;

		activity = getActivity() instanceof ActBase ? (ActBase)getActivity() : null;
		if(activity == null)
			return;

		if(UtilsStatic.hasCamera()) {
			activity.permissionChecker = UtilsPermissionChecker.createFor(activity);
			activity.permissionChecker.setPermissionCallback(requestCode -> startBarcodeScan(requestCode));
			activity.permissionChecker.setPermissionCancel(() -> noOp());
			// 114 is the request code that the grant callback later passes on to startBarcodeScan.
			activity.permissionChecker.checkAndRequestPermissions(114, new String[]{"android.permission.CAMERA"});
		} else {
			LibErrors.showSnackbarForResource(R.string.toast_not_found_camera_hardware_scan, filterButton);
		}
	}

	private static void noOp() {}

	/**
	 * Picks the scanner by platform: with the GMS library, Play Services must report SUCCESS,
	 * otherwise a snackbar is shown; without it the HMS scanner activity is used. Both get the
	 * same preference key, which onStart later reads.
	 */
	private void startBarcodeScan(int requestCode) {
		if(UtilsStatic.isGmsLibrary()) {
			if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) != ConnectionResult.SUCCESS) {
				LibErrors.showSnackbarForResource(R.string.toast_not_found_google_services, filterButton);
			} else {
				Intent barcode;

				barcode = new Intent(getContext(), ActBarcode.class);
				barcode.putExtra("ARG.data", "scan_search");
				startActivityForResult(barcode, requestCode);
			}
		} else {
			Intent barcode;

			barcode = new Intent(getActivity(), ActHmsBCIntoPref.class);
			barcode.putExtra("ARG.data", "scan_search");
			startActivityForResult(barcode, requestCode);
		}
	}

	/**
	 * Sets the header label from the stored date filter. A range counts as a preset only when both
	 * bounds equal that preset's values, so a custom range that exactly covers yesterday is
	 * labelled Yesterday; anything else shows both dates with years.
	 */
	private void updateDateLabel() {
		Resources resources;
		CstObjFilterDDate date;
		long start;
		long end;

		resources = App.getAppResources();
		date = settings.getDate();
		start = date.getStartDate();
		end = date.getEndDate();

		// The date is read before this check, but the views exist only after onViewCreated; calls
		// made before that change nothing on screen.
		if(dateNameView == null || dateValueView == null)
			return;

		if(!date.isEnabled()) {
			dateNameView.setText(R.string.filter_date_range_disable);
			dateValueView.setText("");
		} else if((start == todayStart && end == todayEnd)) {
			dateNameView.setText(resources.getString(R.string.filter_date_range_today) + ": ");
			dateValueView.setText(dateFormat.format(start));
		} else if((start == yesterdayStart && end == yesterdayEnd)) {
			dateNameView.setText(resources.getString(R.string.filter_date_range_yesterday) + ": ");
			dateValueView.setText(dateFormat.format(start));
		} else if((start == thisWeekStart && end == thisWeekEnd)) {
			dateNameView.setText(resources.getString(R.string.filter_date_range_thisweek) + ": ");
			dateValueView.setText(resources.getString(R.string.fmt_key_value_smb_em_dash, dateFormat.format(start), dateFormat.format(end)));
		} else if((start == lastWeekStart && end == lastWeekEnd)) {
			dateNameView.setText(resources.getString(R.string.filter_date_range_lastweek) + ": ");
			dateValueView.setText(resources.getString(R.string.fmt_key_value_smb_em_dash, dateFormat.format(start), dateFormat.format(end)));
		} else if((start == thisMonthStart && end == thisMonthEnd)) {
			dateNameView.setText(resources.getString(R.string.filter_date_range_thismonth) + ": ");
			dateValueView.setText(resources.getString(R.string.fmt_key_value_smb_em_dash, dateFormat.format(start), dateFormat.format(end)));
		} else if((start == lastMonthStart && end == lastMonthEnd)) {
			dateNameView.setText(resources.getString(R.string.filter_date_range_lastmonth) + ": ");
			dateValueView.setText(resources.getString(R.string.fmt_key_value_smb_em_dash, dateFormat.format(start), dateFormat.format(end)));
		} else {
			dateNameView.setText(resources.getString(R.string.filter_date_range_range) + ": ");
			dateValueView.setText(resources.getString(R.string.fmt_key_value_smb_em_dash, dateRangeFormat.format(start), dateRangeFormat.format(end)));
		}
	}

	/**
	 * Sums the four amounts over the filtered rows, so totals follow the search query, and shows
	 * each rounded to three decimals. With no visible rows the list is hidden and the empty view
	 * is shown, and the other way round.
	 */
	private void updateTotals() {
		double start;
		double end;
		double receipt;
		double expense;

		start = 0d;
		end = 0d;
		receipt = 0d;
		expense = 0d;

		for(CstObjReportMovement movement : mItemsFiltered) {
			start += movement.getStartAmount();
			end += movement.getEndAmount();
			receipt += movement.getReceipt();
			expense += movement.getExpense();
		}

		// Rounding happens before formatting, so values that differ only past the third decimal
		// show the same text.
		startView.setText(UtilsConverter.formatDecimal(UtilsConverter.round(start, 3), 3, ""));
		endView.setText(UtilsConverter.formatDecimal(UtilsConverter.round(end, 3), 3, ""));
		receiptView.setText(UtilsConverter.formatDecimal(UtilsConverter.round(receipt, 3), 3, ""));
		expenseView.setText(UtilsConverter.formatDecimal(UtilsConverter.round(expense, 3), 3, ""));

		if(mItemsFiltered.isEmpty()) {
			recyclerView.setVisibility(View.GONE);
			if(emptyView != null) {
				emptyView.setVisibility(View.VISIBLE);
			}
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			if(emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads the fragment's mItemsFiltered directly rather than holding its own copy, so every
	 * change to that list must be followed by a notify call.
	 */
	private class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ItemViewHolder> {

		private Resources resources;
		private LayoutInflater inflater;

		public ReportAdapter(Context context) {
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resources = context.getResources();
		}

		@Override
		public int getItemCount() {
			// Treats a missing list as empty so a layout pass never fails on a null list.
			return mItemsFiltered != null ? mItemsFiltered.size() : 0;
		}

		@Override
		public void onBindViewHolder(ItemViewHolder holder, int position) {
			holder.bind(mItemsFiltered.get(position));
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ItemViewHolder(inflater.inflate(R.layout.cst_list_item_report_movement, parent, false));
		}

		class ItemViewHolder extends RecyclerView.ViewHolder {

			private View rootView;
			private TextView nameView;
			private TextView itemStartView;
			private TextView itemEndView;
			private TextView itemReceiptView;
			private TextView itemExpenseView;

			public ItemViewHolder(View itemView) {
				super(itemView);
				rootView = itemView;
				rootView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position;

						position = getAdapterPosition();
						// getAdapterPosition returns -1 while the row is not bound to a position,
						// and the list may have shrunk since binding, so both cases are ignored.
						if(position != -1 && position >= 0 && position < mItemsFiltered.size()) {
							Intent intent;

							intent = new Intent(getActivity(), ActDetailReport.class);
							intent.putExtra("ARG.type", REPORT_TYPE);
							// The detail screen gets the tapped row plus the current settings, so
							// it can show the same date and store scope.
							intent.putExtra("ARG.data", mItemsFiltered.get(position));
							intent.putExtra("ARG.settings", settings);

							ContextCompat.startActivity(getActivity(), intent, new Bundle());
						}
					}
				});
				nameView = itemView.findViewById(R.id.tv_name);
				itemStartView = itemView.findViewById(R.id.tv_start);
				itemReceiptView = itemView.findViewById(R.id.tv_receipt);
				itemExpenseView = itemView.findViewById(R.id.tv_expense);
				itemEndView = itemView.findViewById(R.id.tv_end);
			}

			public void resetViews() {
				nameView.setText(R.string.smb_em_dash);
				itemStartView.setText(R.string.smb_em_dash);
				itemReceiptView.setText(R.string.smb_em_dash);
				itemExpenseView.setText(R.string.smb_em_dash);
				itemEndView.setText(R.string.smb_em_dash);
			}

			/**
			 * Views are reset to a dash first, so a recycled holder never keeps the previous row's
			 * text when item is null.
			 */
			public void bind(CstObjReportMovement item) {
				resetViews();
				if(item != null) {
					nameView.setText(item.getName());
					// Row amounts are formatted to three decimals without the rounding step the
					// totals use.
					itemStartView.setText(UtilsConverter.formatDecimal(item.getStartAmount(), 3, ""));
					itemReceiptView.setText(UtilsConverter.formatDecimal(item.getReceipt(), 3, ""));
					itemExpenseView.setText(UtilsConverter.formatDecimal(item.getExpense(), 3, ""));
					itemEndView.setText(UtilsConverter.formatDecimal(item.getEndAmount(), 3, ""));
				}
			}

		}
	}
}
