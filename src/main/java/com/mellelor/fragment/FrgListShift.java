/*
 * Shows a paged, filterable list of shifts loaded from the server 50 rows at a time, grouped under
 * sticky day headers. onCreate restores or creates the shift lists and the five default filters
 * and builds the adapter. onViewCreated wires swipe-to-refresh, the scroll paginator and the
 * filter icon, then calls applyFilters, which turns enabled filters into request parameters and
 * loads from offset 0. Each successful page is merged into shifts by id, copied into
 * filteredShifts and regrouped by the adapter, while store, staff and register details for new
 * shifts arrive separately and refresh single rows. The fields offset, loading and hasMore
 * coordinate pagination between loadShifts, the paginator and onStop.
 */
package com.mellelor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.RFHeaderItemDecoration;
import com.mellelor.cstobj.CstObjFilterDDate;
import com.mellelor.cstobj.CstObjFilterDRegister;
import com.mellelor.cstobj.CstObjFilterDShiftsOpen;
import com.mellelor.cstobj.CstObjFilterDStaff;
import com.mellelor.cstobj.CstObjFilterDStore;
import com.mellelor.cstobj.CstObjFilterParent;
import com.mellelor.cstobj.CstObjRegister;
import com.mellelor.cstobj.CstObjShift;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.exception.CantReadResponseException;
import com.mellelor.exception.UserFiredException;
import com.mellelor.fragment.registerDetailStatistics.ProgressRecyclerViewAdapter;
import com.mellelor.fragment.registerDetailStatistics.ProgressViewHolder;
import com.mellelor.interfaces.IntrFilters;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.lib.LibErrors;
import com.mellelor.lib.LibSort;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrgListShift extends FrgParent implements IntrFilters {

	/**
	 * Every shift loaded so far, with at most one entry per id, kept across pages. It is cleared
	 * only when a first page (offset 0) succeeds, so a failed refresh keeps the old list.
	 */
	private ArrayList shifts;
	/**
	 * The list handed to the adapter, rebuilt as a full copy of shifts after each page. The
	 * adapter sorts it in place inside setItems.
	 */
	private ArrayList filteredShifts;

	/**
	 * Filter objects, one per type by default. They are saved with the instance state and sent to
	 * the filter screen when the icon is tapped.
	 */
	private ArrayList filters;
	/**
	 * Request parameters built from the enabled filters. Null only when filters is null or empty;
	 * if no filter is enabled it is an empty object.
	 */
	private JSONObject filterParams;

	private ImageView filterIcon;
	public static final String TAG = "FrgListShift";

	/**
	 * Number of rows already fetched, which is also the start of the next page. loadShifts
	 * overwrites it with its argument before sending the request.
	 */
	private int offset;
	/**
	 * True while a page request is in flight; the paginator refuses to start another page while it
	 * is set.
	 */
	private boolean loading;
	private boolean hasMore = true;
	/**
	 * Offset 0 means a refresh, which uses the swipe spinner; any other offset appends a loading
	 * row to the list instead. Worked case: total 120, offset 100, objects 20 gives offset 100 +
	 * min(50, 20) = 120, capped at 120, so hasMore is false.
	 */
	private void loadShifts(int offset) {
		this.offset = offset;
		this.loading = true;
		boolean showProgress = this.offset != 0;
		if (showProgress) {
			if (this.adapter != null) {
				this.adapter.addLoadingItem();
			}
		}
		// The page size 50 here must match the 50 in the offset step below.
		UtilsHttpHelper.getShifts(TAG, filterParams, this.offset, 50, new UtilsHttpHelper.ResponseJSON() {
			@Override
			public void onError(String message) {
				UtilsLog.logError(TAG, message);
				LibErrors.dispatchErrorMessage(message, null);
				setRefreshing(false);
				FrgListShift.this.loading = false;
				// Only next-page loads added a loading row, so only they remove one on failure.
				if (showProgress && FrgListShift.this.adapter != null) {
					FrgListShift.this.adapter.removeLoadingItem();
				}
			}

			@Override
			public void onSuccess(JSONObject response) {
				UtilsLog.logDebug(TAG, "getShifts: " + response);
				FrgListShift.this.loading = false;
				if(response != null && response.optBoolean("status", false)){
					int totalRows = response.optInt("total", 0);
					int loadedRows = response.optInt("objects", 0);

					// Lists are cleared here rather than before the request, so the old rows stay
					// visible until fresh data actually arrives.
					if (FrgListShift.this.offset == 0) {
						FrgListShift.this.shifts.clear();
						FrgListShift.this.filteredShifts.clear();
					}
					FrgListShift.this.offset += Math.min(50, loadedRows);
					// Capping at the total keeps offset from passing the row count when the server
					// reports more objects than remain.
					FrgListShift.this.offset = Math.min(FrgListShift.this.offset, totalRows);
					// An empty page also stops paging, even if the total suggests more rows, so
					// the paginator cannot loop on empty responses.
					FrgListShift.this.hasMore = loadedRows > 0 && FrgListShift.this.offset < totalRows;

					JSONArray data = response.optJSONArray("data");
					if (data != null) {
						int count = data.length();
						for (int i = 0; i < count; ++i) {
							JSONObject map = data.optJSONObject(i);
							CstObjShift shift = CstObjShift.fromJson(map);
							if(shift == null) continue;
							// A shift whose id is already listed is skipped, so the existing
							// object keeps its store, staff and register already loaded.
							boolean exists = false;
							for (Object element : FrgListShift.this.shifts) {
								if (TextUtils.equals(((CstObjShift) element).getId(), shift.getId())) {
									exists = true;
									break;
								}
							}

							if (!exists){
								// These lookups may finish synchronously from caches before the
								// shift is in the adapter; updateItem then finds no row, and the
								// values still show once setItems runs below.
								loadStore(shift);
								loadStaff(shift);
								loadRegister(shift);
								FrgListShift.this.shifts.add(shift);
							}
						}
						// No client-side filtering happens here: filtering comes from the server
						// parameters, so the displayed list equals every loaded shift.
						FrgListShift.this.filteredShifts.clear();
						FrgListShift.this.filteredShifts.addAll(FrgListShift.this.shifts);
					}
					if(FrgListShift.this.adapter != null){
						FrgListShift.this.adapter.setItems(FrgListShift.this.filteredShifts, true);
					}
				}else{
					// A missing response is reported as error code 0.
					int error = (response != null) ? response.optInt("error", 0) : 0;
					LibErrors.dispatchError(error, null);
				}

				// Runs after both success and failure branches, so the loading row added for this
				// page is always removed.
				if (showProgress) {
					if (FrgListShift.this.adapter != null) {
						FrgListShift.this.adapter.removeLoadingItem();
					}
				}

				// A refresh has no loading row, so its spinner is stopped here instead.
				if(!showProgress)FrgListShift.this.setRefreshing(false);
			}
		});
	}

	/**
	 * Fetches the register only when the shift has a register id and lacks the register object. On
	 * success the register is set and that shift's row redrawn; on failure the error is dispatched
	 * and the shift stays without a register.
	 */
	private void loadRegister(CstObjShift shift) {
		String registerId = shift.getRegisterId();
		if (!TextUtils.isEmpty(registerId) && shift.isRegisterMissing()) {
			UtilsHttpHelper.getRegister(TAG, registerId, new UtilsHttpHelper.ResponseJSON() {
				@Override
				public void onError(String message) {
					UtilsLog.logError(TAG, message);
					LibErrors.dispatchErrorMessage(message, null);
				}

				@Override
				public void onSuccess(JSONObject response) {
					UtilsLog.logDebug(TAG, "getRegister: " + response);
					if (response != null && response.optBoolean("status", false)) {
						shift.setRegister(CstObjRegister.fromJson(response.optJSONObject("data")));
						if (FrgListShift.this.adapter != null) {
							FrgListShift.this.adapter.updateItem(shift);
						}
					} else {
						int error = (response != null) ? response.optInt("error", 0) : 0;
						LibErrors.dispatchError(error, null);
					}
				}
			});
		}
	}

	/**
	 * Tries the cached store map keyed by store id first, and requests the store only if the shift
	 * still has none. A successful response without a data object leaves the store missing and the
	 * row unchanged.
	 */
	private void loadStore(CstObjShift shift) {
		String storeId = shift.getStoreId();
		if (!TextUtils.isEmpty(storeId) && shift.isStoreMissing()) {
			// try the cached store first, ask the server only if it is not there
			shift.setStore((CstObjStore) UtilsNetwork.getStores().get(storeId));
			if (shift.isStoreMissing()) {
				UtilsHttpHelper.getStore(TAG, storeId, new UtilsHttpHelper.ResponseJSON() {
					@Override
					public void onError(String message) {
						UtilsLog.logError(TAG, message);
						LibErrors.dispatchErrorMessage(message, null);
					}

					@Override
					public void onSuccess(JSONObject response) {
						UtilsLog.logDebug(TAG, "getStore: " + response);
						if (response != null && response.optBoolean("status", false)) {
							JSONObject data = response.optJSONObject("data");
							if (data != null) {
								shift.setStore(CstObjStore.fromJson(data));
								if (FrgListShift.this.adapter != null) {
									FrgListShift.this.adapter.updateItem(shift);
								}
							}
						} else {
							int error = (response != null) ? response.optInt("error", 0) : 0;
							LibErrors.dispatchError(error, null);
						}
					}
				});
			}
		}
	}

	/**
	 * Fills the staff from the cached staff map keyed by staff id. Any exception while reading the
	 * cache is printed and ignored, which then falls through to the reload below. If the staff is
	 * still missing, the whole staff list is requested, saved to the cache and searched again.
	 */
	private void loadStaff(CstObjShift shift) {
		try {
			JSONObject staffMap = UtilsStatic.getStaffMap();
			if (staffMap != null) {
				shift.setStaff(CstObjStaff.fromJson(staffMap.optJSONObject(shift.getStaffId())));
				if (this.adapter != null) {
					this.adapter.updateItem(shift);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// the staff is not in the cached list yet, reload the list
		if (shift.isStaffMissing()) {
			UtilsHttpHelper.getStaffList(TAG, new UtilsHttpHelper.ResponseJSON() {
				@Override
				public void onError(String message) {
					UtilsLog.logError(TAG, message);
					LibErrors.dispatchErrorMessage(message, null);
				}

				@Override
				public void onSuccess(JSONObject response) {
					if (response != null && response.optBoolean("status", false)) {
						try {
							// A failed save is only printed; the lookup below still uses whatever
							// map the cache returns.
							UtilsStatic.saveStaffMap(response);
						} catch (CantReadResponseException e) {
							e.printStackTrace();
						}
						try {
							JSONObject staffMap = UtilsStatic.getStaffMap();
							if (staffMap != null) {
								shift.setStaff(CstObjStaff.fromJson(staffMap.optJSONObject(shift.getStaffId())));
								if (FrgListShift.this.adapter != null) {
									FrgListShift.this.adapter.updateItem(shift);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							int error = (response != null) ? response.optInt("error", 0) : 0;
							// This variant throws UserFiredException for some codes; that case is
							// reported to the host as result 131 with an empty bundle.
							LibErrors.dispatchErrorChecked(error, null);
						} catch (UserFiredException e) {
							if (FrgListShift.this.listener != null) {
								FrgListShift.this.listener.onFragmentResult(131, new Bundle());
							}
						}
					}
				}
			});
		}
	}


	private SwipeRefreshLayout swipeRefresh;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	/**
	 * Built in onCreate, before onViewCreated attaches it to the list.
	 */
	private ShiftAdapter adapter;

	public static FrgListShift newInstance() {
		return newInstanceWithArgs(new Bundle());
	}

	/**
	 * The arguments are read in onCreate when there is no saved state, so they may carry the same
	 * keys as the saved state to preload a list or filters.
	 */
	public static FrgListShift newInstanceWithArgs(Bundle args) {
		FrgListShift fragment = new FrgListShift();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * swipeRefresh is null until onViewCreated runs, and request callbacks may arrive before then.
	 */
	private void setRefreshing(boolean refreshing) {
		if(swipeRefresh != null){
			swipeRefresh.setRefreshing(refreshing);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
		// Pending requests tagged with TAG are cancelled before a full reload from offset 0.
		swipeRefresh.setOnRefreshListener(() -> {
			UtilsHttpHelper.cancelRequests(TAG);
			setRefreshing(true);
			loadShifts(0);
		});

		recyclerView = view.findViewById(R.id.rv_list);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);


		// On each scroll, if the adapter reports that its last item is visible, the next page is
		// requested. The request is posted rather than run directly, because loadShifts adds a
		// loading row and RecyclerView rejects adapter changes made inside a scroll callback.
		class InfinitePaginator extends RecyclerView.OnScrollListener {
			private void loadNextPage(){
				// The loading and hasMore flags collapse the many scroll events into one request
				// at a time and stop paging after the last page.
				if (FrgListShift.this.loading || !FrgListShift.this.hasMore) return;
				FrgListShift.this.loadShifts(FrgListShift.this.offset);
			}
			@Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}
			@Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				boolean lastItemVisible = FrgListShift.this.adapter.isLastItem();
				if(lastItemVisible) recyclerView.post(this::loadNextPage);
				super.onScrolled(recyclerView, dx, dy);
			}
		}
		recyclerView.addOnScrollListener(new InfinitePaginator());
		// The sticky header drawing relies on the adapter's isHeader, getHeaderPositionForItem and
		// bindHeaderView.
		recyclerView.addItemDecoration(new RFHeaderItemDecoration(recyclerView, adapter));

		countView = view.findViewById(R.id.tv_count);

		filterIcon = view.findViewById(R.id.iv_filter);
		// Packs each filter into the result bundle under the key for its type and reports it to
		// the host with code 104. A filter type without a case here is left out, and a second
		// filter of the same type overwrites the first.
		filterIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (FrgListShift.this.listener != null) {
					Bundle result = new Bundle();
					for (Object filter : filters) {
						switch (((CstObjFilterParent) filter).getFilter().getType()) {
							case DIAP_DATE:
								result.putSerializable(
										"com.mellelor.activity.ActFilter.KEY_FILTER_DATE",
										(CstObjFilterParent) filter
								);
								break;
							case REGISTER:
								result.putSerializable(
										"com.mellelor.activity.ActFilter.KEY_FILTER_REGISTER",
										(CstObjFilterParent) filter
								);
								break;
							case STAFF:
								result.putSerializable(
										"com.mellelor.activity.ActFilter.KEY_FILTER_STAFF",
										(CstObjFilterParent) filter
								);
								break;
							case STORE:
								result.putSerializable(
										"com.mellelor.activity.ActFilter.KEY_FILTER_STORE",
										(CstObjFilterParent) filter
								);
								break;
							case SHIFTS_OPEN:
								result.putSerializable(
										"com.mellelor.activity.ActFilter.KEY_FILTER_SHIFTS_OPEN",
										(CstObjFilterParent) filter
								);
								break;

						}
					}
					FrgListShift.this.listener.onFragmentResult(104, result);
				}
			}
		});
		// Always ends in loadShifts(0), so every created view starts a fresh first-page load, even
		// when a list and offset were restored.
		applyFilters(filters);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without saved state, the fragment arguments are read with the same keys.
		if (savedInstanceState == null) savedInstanceState = getArguments();
		if (savedInstanceState != null) {
			shifts = (ArrayList) savedInstanceState.getSerializable("ARG.list");
			filteredShifts = (ArrayList) savedInstanceState.getSerializable("ARG.list_filtered");
			offset = savedInstanceState.getInt("ARG.offset", 0);
			filters = (ArrayList) savedInstanceState.getSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS");
		}

		// Default set: one filter of each supported type.
		if(filters == null){
			filters = new ArrayList();
			filters.add(new CstObjFilterDDate());
			filters.add(new CstObjFilterDRegister());
			filters.add(new CstObjFilterDStaff());
			filters.add(new CstObjFilterDStore());
			filters.add(new CstObjFilterDShiftsOpen());
		}

		if (this.shifts == null) this.shifts = new ArrayList();
		if (this.filteredShifts == null) this.filteredShifts = new ArrayList();
		layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
		// The adapter is built around filteredShifts. A shift tap is reported to the host as code
		// 105 with a SHIFT selection.
		adapter = new ShiftAdapter(getContext(), filteredShifts, new IntrOnRecyclerItemClickListener<CstObjShift>() {
			@Override
			public void onItemClick(View element, int pos, CstObjShift item) {
				if (FrgListShift.this.listener != null) {
					FrgListShift.this.listener.onTypeSelected(105, new TypeSelect(Enums.Selects.SHIFT, item));
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frg_list_shift, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys mirror the ones read in onCreate.
		if (this.shifts != null) outState.putSerializable("ARG.list", this.shifts);
		if (this.filteredShifts != null) outState.putSerializable("ARG.list_filtered", this.filteredShifts);
		if (this.filters != null) outState.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS", this.filters);
		outState.putInt("ARG.offset", this.offset);
		super.onSaveInstanceState(outState);
	}

	/**
	 * loading is cleared with the cancel, because the paginator would refuse every later page
	 * while it stayed true.
	 */
	@Override
	public void onStop() {
		super.onStop();
		UtilsHttpHelper.cancelRequests(TAG);
		loading = false;
	}

	/**
	 * Copies the given filters, rebuilds filterParams from the enabled ones and reloads from
	 * offset 0. The icon is reset to the plain image and switched to the active one only when an
	 * enabled filter matches a handled type. A JSONException drops the rest of that filter's
	 * values and the loop continues.
	 */
	@Override
	public void applyFilters(ArrayList filters) {
		if (filterIcon != null) {
			filterIcon.setImageResource(R.drawable.filter);
		}
		this.filters = (filters != null) ? new ArrayList(filters) : null;
		if (this.filters != null && !this.filters.isEmpty()) {
			filterParams = new JSONObject();
			for (Object next : this.filters) {
				if (((CstObjFilterParent) next).isEnabled()) {
					try {
						switch (((CstObjFilterParent) next).getFilter().getType()) {
							case DIAP_DATE:
								// Dates are sent in seconds: 90000 ms becomes 90.
								filterParams.put("start", ((CstObjFilterDDate) next).getStartDate() / 1000L);
								filterParams.put("end", ((CstObjFilterDDate) next).getEndDate() / 1000L);
								if (filterIcon != null) {
									filterIcon.setImageResource(R.drawable.filter_active);
								}
								break;
							case REGISTER:
								filterParams.put("_register", ((CstObjFilterDRegister) next).getRegisterName());
								if (filterIcon != null) {
									filterIcon.setImageResource(R.drawable.filter_active);
								}
								break;
							case STAFF:
								filterParams.put("_user", ((CstObjFilterDStaff) next).getStaffName());
								if (filterIcon != null) {
									filterIcon.setImageResource(R.drawable.filter_active);
								}
								break;
							case STORE:
								filterParams.put("_store", ((CstObjFilterDStore) next).getStoreName());
								if (filterIcon != null) {
									filterIcon.setImageResource(R.drawable.filter_active);
								}
								break;
							case SHIFTS_OPEN:
								// An explicit JSON null for closed, unlike leaving the key out, so
								// this filter always sends the key.
								filterParams.put("closed", JSONObject.NULL);
								if (filterIcon != null) {
									filterIcon.setImageResource(R.drawable.filter_active);
								}
								break;

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			filterParams = null;
		}
		// Cancelling first keeps an older in-flight page from being merged after the new filter is
		// applied.
		UtilsHttpHelper.cancelRequests(TAG);
		loadShifts(0);
	}

	private TextView countView;

	/**
	 * Flattens shifts into rows: a header row (type 1) starts each run of shifts sharing a day-end
	 * timestamp, followed by one row per shift (type 2). It also supplies the sticky-header
	 * callbacks.
	 */
	private class ShiftAdapter extends ProgressRecyclerViewAdapter<ShiftAdapter.AdapterItem> implements RFHeaderItemDecoration.StickyHeaderInterface {
		private int selectedColor;
		private int baseColor;

		/**
		 * The literal 1 is TYPE_GROUP.
		 */
		@Override public boolean isHeader(int position) {
			return items.get(position).type == 1;
		}

		@Override public int getHeaderLayoutId(int position) {
			return R.layout.cst_elem_parentlist_abc;
		}

		@Override public void onHeaderTapped() {

		}

		/**
		 * Uses the same labelling as bindGroup, applied to the floating sticky header view.
		 */
		@Override public void bindHeaderView(View view, int position) {
			GroupViewHolder holder = new GroupViewHolder(view);
			long timestamp = items.get(position).timestamp;
			if (timestamp == todayMillis) {
				holder.label.setText(R.string.lbl_period_today);
			} else if (timestamp == yesterdayMillis) {
				holder.label.setText(R.string.lbl_period_yesterday);
			} else {
				holder.label.setText(dateFormat.format(timestamp));
			}
		}

		/**
		 * Walks back to the nearest header row, stopping at 0. With rows [H, S, S, H, S], position
		 * 4 gives 3 and position 2 gives 0.
		 */
		@Override
		public int getHeaderPositionForItem(int i) {
			int headerPosition = i;
			while (!this.isHeader(headerPosition)) {
				headerPosition--;
				if (headerPosition < 0) {
					headerPosition = 0;
					break;
				}
			}
			return headerPosition;
		}

		private class GroupViewHolder extends ProgressViewHolder {
			public TextView label;

			public GroupViewHolder(View view) {
				super(view);
				label = view.findViewById(R.id.tv_name);
			}

			@Override
			public void bind() {
				ShiftAdapter.this.bindGroup(this, ShiftAdapter.this.items.get(getAdapterPosition()));
			}
		}

		/**
		 * Timestamps are day ends, so equality with today's or yesterday's day end picks the
		 * special labels; any other day is shown in full date format.
		 */
		private void bindGroup(GroupViewHolder holder, AdapterItem item) {
			Log.d("ProgressRecyclerAdapter", "onBindGroup: ");
			long timestamp = item.timestamp;
			if (timestamp == this.todayMillis) {
				holder.label.setText(R.string.lbl_period_today);
			} else if (timestamp == this.yesterdayMillis) {
				holder.label.setText(R.string.lbl_period_yesterday);
			} else {
				holder.label.setText(this.dateFormat.format(timestamp));
			}
		}

		/**
		 * Header rows carry a null shift; both row kinds carry the day-end timestamp of their
		 * group.
		 */
		private class AdapterItem {
			public int type;
			public CstObjShift shift;
			public long timestamp;

			public AdapterItem(int type, long timestamp, CstObjShift shift) {
				this.type = type;
				this.timestamp = timestamp;
				this.shift = shift;
			}
		}

		private LayoutInflater inflater;
		private DateFormat dateFormat;
		private DateFormat dateTimeFormat;
		private IntrOnRecyclerItemClickListener clickListener;
		/**
		 * Captured once when the adapter is built and compared with day ends computed by
		 * UtilsTimeProvider.getDayEndOf.
		 */
		private final long todayMillis;
		private final long yesterdayMillis;

		public ShiftAdapter(Context context, ArrayList items, IntrOnRecyclerItemClickListener listener) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
			dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
			clickListener = listener;
			todayMillis = UtilsTimeProvider.getDayEnd();
			yesterdayMillis = UtilsTimeProvider.getDayEndAt(-1);
			selectedColor = ContextCompat.getColor(context, R.color.clBackgroundLightSelect);
			baseColor = ContextCompat.getColor(context, R.color.clBackgroundLightBase);
			// items must exist before setItems, which clears it first. update is false because no
			// view observes the adapter yet.
			this.items = new ArrayList<>();
			setItems(items, false);
		}

		@Override
		public ProgressViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
			// TYPE_GROUP gives a header holder; every other view type gets a shift row.
			if (viewType != TYPE_GROUP) {
				ShiftViewHolder holder = new ShiftViewHolder(inflater.inflate(R.layout.cst_list_item_shift, parent, false));
				// Sets the same handler the holder constructor already attached to its root view.
				holder.setClickListener(itemClickHandler);
				return holder;
			} else return new GroupViewHolder(inflater.inflate(R.layout.cst_elem_parentlist_abc, parent, false));
		}

		@Override
		public void replaceItems(List list) {

		}

		@Override
		public int getDefaultItemViewType(int position) {
			return items.get(position).type;
		}

		class ShiftViewHolder extends ProgressViewHolder{
			private TextView storeView;
			private TextView cashierView;
			private TextView sumView;
			private TextView countView;
			private TextView nameView;
			private View root;

			ShiftViewHolder(View view) {
				super(view);
				root = view;
				// The tag lets itemClickHandler get back from the clicked view to its holder and
				// position.
				view.setTag(R.id.tag_holder, this);
				root.setOnClickListener(itemClickHandler);
				nameView = view.findViewById(R.id.tv_name);
				storeView = view.findViewById(R.id.tv_store);
				cashierView = view.findViewById(R.id.tv_cashier);
				sumView = view.findViewById(R.id.tv_sum);
				countView = view.findViewById(R.id.tv_count);
			}
			/**
			 * Holders are recycled, so bind clears every field first; otherwise text, icon,
			 * visibility or highlight from a previous shift would remain.
			 */
			public void resetViews(){
				nameView.setText(R.string.smb_em_dash);
				nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				storeView.setText(R.string.smb_em_dash);
				cashierView.setText(R.string.smb_em_dash);
				sumView.setText(R.string.smb_em_dash);
				countView.setText(R.string.smb_em_dash);

				countView.setVisibility(View.GONE);
				root.setBackgroundColor(baseColor);
			}
			@Override
			public void bind() {
				resetViews();
				CstObjShift shift = items.get(getAdapterPosition()).shift;
				if (shift != null) {
					storeView.setText(shift.getRegisterName() + "  /  " + shift.getStaffName());
					nameView.setText(App.getInstance().getString(R.string.fmt_shift_name, String.valueOf(shift.getNumber())));
					nameView.setCompoundDrawablePadding(10);
					// An open shift gets a check icon. A closed one is compared to two decimals:
					// opening 100.00 + debit 40.50 − credit 10.00 = 130.50, so closing 130.50
					// shows no icon and 130.00 shows the info icon.
					if (shift.getCloseTime() == null) {
						nameView.setCompoundDrawablesWithIntrinsicBounds(UtilsStatic.getGreenCheckIcon(), null, null, null);
					} else {
						// closing cash does not match opening cash plus movements
						if (UtilsConverter.round(shift.getOpenMoney().doubleValue() + shift.getDebitTotal() - shift.getCreditTotal(), 2) != UtilsConverter.round(shift.getCloseMoney().doubleValue(), 2)) {
							nameView.setCompoundDrawablesWithIntrinsicBounds(UtilsStatic.getInfoIcon(), null, null, null);
						} else {
							nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						}
					}
					sumView.setText(UtilsConverter.formatWithCurrencyCode(UtilsConverter.toAmount(shift.getNetSalesDiff()), 2, null));
					cashierView.setText(shift.formatPeriod(dateTimeFormat));
					// The selection is matched by id, so the highlight follows the shift when rows
					// are rebuilt or moved.
					if (TextUtils.equals(shift.getId(), selectedShiftId)) {
						root.setBackgroundColor(selectedColor);
					}
				}
			}
			public void setClickListener(View.OnClickListener listener){
				root.setOnClickListener(listener);
			}
		}

		/**
		 * Sorts the passed list in place with LibSort.shiftNameDescending, then groups by the day
		 * end of each open time (stored in seconds, hence × 1000). A header is added whenever that
		 * day changes: days A, A, B give [H(A), S, S, H(B), S]. The count shows shifts only, not
		 * headers.
		 */
		public void setItems(ArrayList list, boolean update) {
			items.clear();
			if (list != null && !list.isEmpty()) {
				if(FrgListShift.this.countView != null){
					FrgListShift.this.countView.setText(App.getInstance().getString(R.string.fmt_list_item_count, String.valueOf(list.size())));
				}
				Collections.sort(list, LibSort.shiftNameDescending);
				long lastTStamp = UtilsTimeProvider.getDayEndOf(((CstObjShift) list.get(0)).getOpenTime() * 1000L);
				items.add(new AdapterItem(TYPE_GROUP, lastTStamp, null));
				for (Object next : list) {
					CstObjShift shift = (CstObjShift) next;
					long tstamp = UtilsTimeProvider.getDayEndOf(shift.getOpenTime() * 1000L);
					if (tstamp != lastTStamp) {
						lastTStamp = tstamp;
						items.add(new AdapterItem(TYPE_GROUP, lastTStamp, null));
					}
					items.add(new AdapterItem(TYPE_SHIFT, lastTStamp, shift));
				}
			}else{
				if(FrgListShift.this.countView != null){
					FrgListShift.this.countView.setText(App.getInstance().getString(R.string.fmt_list_item_count, "0"));
				}
			}
			if (update) notifyDataSetChanged();
		}

		/**
		 * Finds the first row holding a shift with the same id and redraws only that row; if none
		 * exists yet, nothing happens.
		 */
		public void updateItem(CstObjShift shift) {
			int position = -1;
			for (int i = 0; i < items.size(); i++) {
				CstObjShift item = items.get(i).shift;
				if (item != null && TextUtils.equals(item.getId(), shift.getId())) {
					position = i;
					break;
				}
			}
			if (position != -1) notifyItemChanged(position);
		}

		private final ArrayList<AdapterItem> items;
		private String selectedShiftId;

		/**
		 * Checks the position, stores the selected id, redraws every row so the highlight moves,
		 * then reports the click.
		 */
		private View.OnClickListener itemClickHandler = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ShiftViewHolder holder = (ShiftViewHolder)view.getTag(R.id.tag_holder);
				if(clickListener != null){
					int position = holder.getAdapterPosition();
					if(position != RecyclerView.NO_POSITION && position >= 0 && position < items.size()){
						CstObjShift item = items.get(position).shift;
						selectedShiftId = item.getId();
						notifyDataSetChanged();
						clickListener.onItemClick(view, position, item);
					}
				}
			}
		};

		@Override
		public List getItems() {
			return items;
		}

		/**
		 * Also returned as the view type by getDefaultItemViewType, which routes header rows in
		 * createItemViewHolder.
		 */
		private static final int TYPE_GROUP = 1;
		private static final int TYPE_SHIFT = 2;
	}

}
