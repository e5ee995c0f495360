/*
 * Shows a filterable, searchable and paged list of orders fetched with
 * UtilsHttpHelper.searchMoney, and reports the chosen order to the hosting listener. The filter
 * objects and the search text are turned into one JSON request object by applyFilters, and every
 * later page, refresh or sync reload reuses that object. Each response is merged into the single
 * orders list that the adapter also holds, and updateList then pushes it to the screen. Broadcasts
 * and activity results change single items in that list by id. onCreate must build orders and the
 * adapter before onViewCreated binds the views and starts the first load.
 */
package com.mellelor.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.RFAdapterOrderList;
import com.mellelor.adapters.RFHeaderItemDecoration;
import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.cstobj.CstObjFilterDAccounts;
import com.mellelor.cstobj.CstObjFilterDAuthor;
import com.mellelor.cstobj.CstObjFilterDContragent;
import com.mellelor.cstobj.CstObjFilterDDate;
import com.mellelor.cstobj.CstObjFilterDOrderType;
import com.mellelor.cstobj.CstObjFilterDSource;
import com.mellelor.cstobj.CstObjFilterDStatus;
import com.mellelor.cstobj.CstObjFilterParent;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.interfaces.IntrActionFromFrg;
import com.mellelor.interfaces.IntrFilters;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.jobs.SaveOrderJob;
import com.mellelor.lib.LibCons;
import com.mellelor.lib.LibErrors;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeOrder;
import com.mellelor.types.TypeOrderSource;
import com.mellelor.types.TypeSelect;
import com.mellelor.types.TypeStatus;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsTimeProvider;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrgListOrder extends FrgDialogListener
        implements IntrFilters, IntrOnRecyclerItemClickListener<CstObjOrder>, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    public static final String TAG = FrgListOrder.class.getSimpleName();
    /**
     * Replaced as a whole by applyFilters and read by every requestOrders call, so paging,
     * pull-to-refresh and sync reloads all keep the current filters and search text.
     */
    private JSONObject requestParams = new JSONObject();
    /**
     * When true, the next successful response clears orders before merging. Fresh loads from
     * applyFilters and pull-to-refresh set it true; paging and the sync reload set it false so new
     * rows are added to the ones already shown.
     */
    private boolean resetList = true;
    private SwipeRefreshLayout swipeRefresh;
    private View emptyLayout;
    private ImageView emptyImage;
    private TextView emptyText;
    /**
     * Last result of canScrollVertically(1), written and read only by the scroll listener in
     * onViewCreated.
     */
    private boolean canScrollDown = true;
    /**
     * The same list instance is handed to the adapter in onCreate, so every change here must be
     * followed by updateList for the adapter to rebind.
     */
    private ArrayList<CstObjOrder> orders;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Read from the arguments or saved state in onCreate; when true, onViewCreated hides the FAB
     * instead of giving it a click handler.
     */
    private boolean hideFab;
    // Filters
    private TypeSelect selected;
    /**
     * Restored from saved state or arguments in onViewCreated, or filled with defaults there;
     * applyFilters replaces it only when given a non-null list.
     */
    private ArrayList<CstObjFilterParent> filters;
    private TextView countView;
    private ImageView filterButton;
    // Search
    private SearchView searchView;
    /**
     * Starts empty and becomes null when the search view closes; applyFilters checks it with
     * TextUtils.isEmpty, so both cases leave "search_text" out of the request.
     */
    private String searchQuery = "";
    // Adapter
    private RFAdapterOrderList adapter;

    /**
     * The three order actions pass their view id to the listener; a null view maps to 0, which
     * matches no case. The dialog is dismissed on every path.
     */
    private void onSheetItemClick(BottomSheetDialog dialog, View v) {
        switch (v != null ? v.getId() : 0) {
            case R.id.ll_bsOrderCredit:
            case R.id.ll_bsOrderDebit:
            case R.id.ll_bsOrderMove:
                if (listener != null)
                    listener.onFragmentAction(v.getId());
                break;
        }
        dialog.dismiss();
    }

    /**
     * On tablets the sheet window gets content width and full height; on phones the default layout
     * is kept.
     */
    private static void onSheetShow(BottomSheetDialog dialog, DialogInterface dialogInterface) {
        if (App.isTablet()) {
            Window w = dialog.getWindow();
            if (w != null)
                w.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * An empty bundle makes onCreate fall back to an empty query and a visible FAB.
     */
    public static FrgListOrder newInstance() {
        Bundle args = new Bundle();
        return newInstance(args);
    }

    /**
     * onCreate and onViewCreated read "ARG.search_query", "ARG.hide_fab", "ARG.select" and the
     * filters key from these arguments when there is no saved state.
     */
    public static FrgListOrder newInstance(Bundle args) {
        FrgListOrder fragment = new FrgListOrder();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null-guarded so callers can use it whether or not onViewCreated has bound the refresh
     * layout.
     */
    private void setListRefreshing(boolean refresh) {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(refresh);
    }

    /**
     * Only R.id.ll_bs_list_orders builds a layout; any other id leaves view null and nothing is
     * shown. The peek height is the full display height, so the sheet opens fully expanded. The
     * method returns at once if the fragment has no activity.
     */
    private void showBottomSheet(int viewId) {
        final Activity context = getActivity();
        if (context == null) {
            return;
        }
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        final View.OnClickListener dialogListener = v -> onSheetItemClick(dialog, v);
        final DisplayMetrics display = App.getDisplayMetrics();
        View view = null;
        int peekHeight = 0;
        boolean hideable = true;
        switch (viewId) {
            case R.id.ll_bs_list_orders:
                view = getLayoutInflater().inflate(R.layout.bottom_sheet_list_orders, null, false);
                view.findViewById(R.id.ll_bsOrderDebit).setOnClickListener(dialogListener);
                view.findViewById(R.id.ll_bsOrderCredit).setOnClickListener(dialogListener);
                view.findViewById(R.id.ll_bsOrderMove).setOnClickListener(dialogListener);
                peekHeight = display.heightPixels;
                break;
        }
        if (view != null) {
            dialog.setContentView(view);
            // The parent of the content view is the sheet container that the behavior is attached
            // to, so this only works after setContentView.
            BottomSheetBehavior.from((View) view.getParent()).setHideable(hideable);
            BottomSheetBehavior.from((View) view.getParent()).setPeekHeight(peekHeight);
            dialog.setOnShowListener(d -> onSheetShow(dialog, d));
            // design_bottom_sheet is the Material container id; making it transparent lets the
            // inflated layout's own background show.
            View bottomSheet = dialog.getWindow().findViewById(R.id.design_bottom_sheet);
            bottomSheet.setBackgroundResource(android.R.color.transparent);
            dialog.show();
        }
    }

    /**
     * A null argument keeps the current filters. The icon is reset to the plain one and switched
     * to the active one as soon as one filter is enabled. The request is then rebuilt and the list
     * reloaded from the first item with reset on.
     */
    @Override
    public void applyFilters(ArrayList filters) {
        if (filters != null)
            this.filters = filters;
        if (filterButton != null) {
            filterButton.setImageResource(R.drawable.filter);
            if (this.filters != null) {
                for (CstObjFilterParent filter : this.filters) {
                    if (filter.isEnabled()) {
                        filterButton.setImageResource(R.drawable.filter_active);
                        break;
                    }
                }
            }
        }
        // A new object each time, so a key set by a filter that is now disabled does not linger in
        // later requests.
        requestParams = new JSONObject();
        try {
            if (!TextUtils.isEmpty(searchQuery))
                requestParams.put("search_text", searchQuery);
            // Cashiers are always limited to their own user id; the AUTHOR case below is skipped
            // for them, so this value is not overwritten.
            if (UtilsStatic.isCashier()) {
                try {
                    requestParams.put("user", App.getPreference("user_id"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            // With no filter objects at all, the request uses a fixed start of 3 and the end of
            // the current day, divided by 1000 like the date filter values.
            if (this.filters.isEmpty()) {
                requestParams.put("start", 3L);
                requestParams.put("end", UtilsTimeProvider.getDayEnd() / 1000L);
            } else {
                for (CstObjFilterParent filterParent : this.filters) {
                    // Each filter type writes its own key. A disabled filter leaves its key out,
                    // except the date filter, which falls back to the default range. FISCAL has no
                    // case here, so it never affects the request.
                    switch (filterParent.getFilter().getType()) {
                        case DIAP_DATE:
                            if (filterParent.isEnabled()) {
                                requestParams.put("start", ((CstObjFilterDDate) filterParent).getStartDate() / 1000L);
                                requestParams.put("end", ((CstObjFilterDDate) filterParent).getEndDate() / 1000L);
                            } else {
                                requestParams.put("start", 3L);
                                requestParams.put("end", UtilsTimeProvider.getDayEnd() / 1000L);
                            }
                            break;
                        case STATUS:
                            if (filterParent.isEnabled()) {
                                JSONArray statusArray = new JSONArray();
                                CstObjFilterDStatus status = (CstObjFilterDStatus) filterParent;
                                // Only entries mapped to true are sent; for example {A=true,
                                // B=false} gives [code of A]. If the filter is enabled but every
                                // entry is false, an empty array is still sent.
                                for (Map.Entry<TypeStatus, Boolean> entry : ((Map<TypeStatus, Boolean>) status.getMap()).entrySet()) {
                                    if (entry.getValue())
                                        statusArray.put(entry.getKey().getCode());
                                }
                                requestParams.put("status", statusArray);
                            }
                            break;
                        case AUTHOR:
                            // For non-cashiers this replaces nothing, since "user" is only set
                            // earlier for cashiers.
                            if (filterParent.isEnabled() && !UtilsStatic.isCashier()) {
                                JSONArray userArray = new JSONArray();
                                CstObjFilterDAuthor author = (CstObjFilterDAuthor) filterParent;
                                for (Map.Entry<CstObjStaff, Boolean> entry : ((Map<CstObjStaff, Boolean>) author.getAuthors()).entrySet()) {
                                    if (entry.getValue())
                                        userArray.put(entry.getKey().getId());
                                }
                                requestParams.put("user", userArray);
                            }
                            break;
                        case ACCOUNT:
                            if (filterParent.isEnabled()) {
                                JSONArray accArray = new JSONArray();
                                CstObjFilterDAccounts accounts = (CstObjFilterDAccounts) filterParent;
                                for (Map.Entry<CstObjAccount, Boolean> entry : ((Map<CstObjAccount, Boolean>) accounts.getAccounts()).entrySet()) {
                                    if (entry.getValue())
                                        accArray.put(entry.getKey().getId());
                                }
                                requestParams.put("store", accArray);
                            }
                            break;
                        case ORDER:
                            if (filterParent.isEnabled()) {
                                JSONArray orderArray = new JSONArray();
                                CstObjFilterDOrderType order = (CstObjFilterDOrderType) filterParent;
                                // Order types are sent by getKey, while statuses use getCode and
                                // sources use getNumber.
                                for (Map.Entry<TypeOrder, Boolean> entry : ((Map<TypeOrder, Boolean>) order.getOrderTypes()).entrySet()) {
                                    if (entry.getValue())
                                        orderArray.put(entry.getKey().getKey());
                                }
                                requestParams.put("type", orderArray);
                            }
                            break;
                        case SOURCE:
                            if (filterParent.isEnabled()) {
                                JSONArray sourceArray = new JSONArray();
                                CstObjFilterDSource source = (CstObjFilterDSource) filterParent;
                                for (Map.Entry<TypeOrderSource, Boolean> entry : ((Map<TypeOrderSource, Boolean>) source.getMap()).entrySet()) {
                                    if (entry.getValue())
                                        sourceArray.put(entry.getKey().getNumber());
                                }
                                requestParams.put("source", sourceArray);
                            }
                            break;
                        case CONTRAGENT:
                            // The single chosen value is sent as a one-element array; an enabled
                            // filter with no value sends an empty array.
                            if (filterParent.isEnabled()) {
                                JSONArray orderSArray = new JSONArray();
                                CstObjFilterDContragent order = (CstObjFilterDContragent) filterParent;
                                CstObjParrent value = order.getContragent();
                                if (value != null) {
                                    orderSArray.put(value.getId());
                                }
                                requestParams.put("contragent", orderSArray);
                            }
                            break;
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        UtilsLog.logDebug(TAG, "Filter Request: " + requestParams);

        // Reset is set before loading so the reply replaces the list rather than being appended to
        // it.
        resetList = true;
        setListRefreshing(true);
        loadOrders(0);
    }

    /**
     * Clears the selection if it is this order, removes the first row with the same id, and then
     * marks the order deleted and saves it through SaveOrderJob even when no row matched. With
     * selected cleared, updateList picks the new first row as the selection.
     */
    public void deleteOrder(CstObjOrder order) {
        if (selected != null && TextUtils.equals(((CstObjOrder) selected.getValue()).getId(), order.getId())) {
            selected = null;
        }
        for (int i = 0; i < orders.size(); i++) {
            if (TextUtils.equals(order.getId(), orders.get(i).getId())) {
                orders.remove(i);
                updateList();
                break;
            }
        }
        order.setDeleted(true);
        new SaveOrderJob(getContext(), order).save();
    }

    /**
     * Pages are 20 items; skip is the number of orders already loaded.
     */
    public void loadOrders(int skip) {
        requestOrders(skip, 20);
    }

    /**
     * Requests are tagged with TAG so onStop can cancel them. Both callbacks hide the progress
     * bar, which the scroll listener treats as the sign that no page is loading.
     */
    public void requestOrders(int skip, int limit) {
        UtilsHttpHelper.searchMoney(TAG, requestParams, skip, limit, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String message) {
                //Stop Progress
                progressBar.setVisibility(View.GONE);
                setListRefreshing(false);
                //Send error message
                UtilsLog.logError(TAG, message);
                LibErrors.dispatchErrorMessage(message, null);
            }

            @Override
            public void onSuccess(JSONObject data) {
                //Stop Progress
                progressBar.setVisibility(View.GONE);
                setListRefreshing(false);
                // A missing body or a false "status" sends the "error" code to LibErrors (0 when
                // there is no body) and leaves the list unchanged.
                if (data != null && data.optBoolean("status", false)) {
                    // init returned list
                    if (resetList)
                        orders.clear();
                    ArrayList<CstObjOrder> list = new ArrayList<>();
                    JSONArray jArray = data.optJSONArray("data");
                    if (jArray != null) {
                        int size = jArray.length();
                        for (int i = 0; i < size; i++) {
                            CstObjOrder order = CstObjOrder.fromJson(jArray.optJSONObject(i));
                            // Rows that fail to parse or have a date of 0 are dropped.
                            if (order != null && order.getDate() != 0)
                                list.add(order);
                        }
                    }
                    // Merges by id: a row whose id is already in orders is skipped and the
                    // existing instance is kept. For example, with ids 1–20 loaded and a page of
                    // 19–38, only 21–38 are added.
                    for (CstObjOrder order : list) {
                        boolean newItem = true;
                        for (CstObjOrder savedOrder : orders) {
                            if (savedOrder != null && TextUtils.equals(order.getId(), savedOrder.getId())) {
                                newItem = false;
                                break;
                            }
                        }
                        if (newItem)
                            orders.add(order);
                    }
                    updateList();
                } else {
                    LibErrors.dispatchError(data != null ? data.optInt("error", 0) : 0, null);

                }
            }
        });
    }

    /**************************************/
    /* Item click listener                */
    /**************************************/
    @Override
    public void onItemClick(View v, int position, CstObjOrder order) {
        // The selection holds a copy of the clicked order. The adapter highlights it by id, and a
        // full rebind redraws the old and the new highlight.
        selected = new TypeSelect(Enums.Selects.ORDER, new CstObjOrder(order));
        if (listener != null) {
            listener.onTypeSelected(105, selected);
        }
        adapter.setSelectedOrderId(order.getId());
        adapter.notifyDataSetChanged();
    }

    /*****************************/
    /* FrgList LifeCycle section */
    /*****************************/
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes coming back from other screens change single rows by id, without a new
        // request.
        super.onActivityResult(requestCode, resultCode, data);
        UtilsLog.logDebug(TAG, "onActivityResult: " + requestCode + " " + resultCode + " " + data);

        final CstObjOrder order;
        CstObjOrder message;
        CstObjOrder oldObj;
        switch (requestCode) {
            case 103:
            case 115:
                // When the "ARG.contain" flag is set, the order is taken from the shared
                // LibCons.DATA_TRANSFER bundle; otherwise it comes from the "ARG.data" extra.
                Object o = data != null ?
                        data.getBooleanExtra("ARG.contain", false) ?
                                LibCons.DATA_TRANSFER.bundle.getSerializable("ARG.contain") : data.getSerializableExtra("ARG.data")
                        : null;
                if (o != null && o instanceof CstObjOrder) {
                    message = (CstObjOrder) o;
                    switch (resultCode) {
                        // Result 117 deletes the order through deleteOrder, which also saves it as
                        // deleted; any other result replaces the matching row and the selection
                        // with the returned order.
                        case 117:
                            deleteOrder(message);
                            break;
                        default:
                            if (selected != null && TextUtils.equals(((CstObjOrder) selected.getValue()).getId(), message.getId())) {
                                selected = new TypeSelect(selected.getType(), message);
                            }
                            for (int i = 0; i < orders.size(); i++) {
                                oldObj = orders.get(i);
                                if (TextUtils.equals(message.getId(), oldObj.getId())) {
                                    orders.set(i, message);
                                    updateList();
                                    break;
                                }
                            }
                    }
                }
                break;
            // The returned order is appended and made the selection without checking for an id
            // that is already listed.
            case 109:
                if (data != null) {
                    message = (CstObjOrder) data.getSerializableExtra("ARG.data");
                    selected = new TypeSelect(Enums.Selects.ORDER, message);
                    orders.add(message);
                    updateList();
                }
                break;
            // Removes the row and clears a matching selection only locally; unlike deleteOrder,
            // nothing is saved.
            case 117:
                if (data != null) {
                    order = (CstObjOrder) data.getSerializableExtra("ARG.data");
                    if (selected != null && TextUtils.equals(((CstObjOrder) selected.getValue()).getId(), order.getId())) {
                        selected = null;
                    }
                    for (int i = 0; i < orders.size(); i++) {
                        oldObj = orders.get(i);
                        if (TextUtils.equals(order.getId(), oldObj.getId())) {
                            orders.remove(i);
                            updateList();
                            break;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Init arguments
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            searchQuery = args.getString("ARG.search_query", "");
            hideFab = args.getBoolean("ARG.hide_fab", false);
        }
        // Title
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null)
            supportActionBar.setTitle(R.string.mi_motion_money);
        // Async listener
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int type = intent.getIntExtra("key_type", 0);
                int status = intent.getIntExtra("key_status", 0);
                int action = intent.getIntExtra("key_action", 0);
                switch (type) {
                    case 4:
                        CstObjOrder order = null;
                        try {
                            order = (CstObjOrder) intent.getSerializableExtra("key_object");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (order == null)
                            return;
                        if (status == 2) {
                            if (action == 2) {
                                // updated order
                                for (int i = 0; i < orders.size(); i++) {
                                    if (orders.get(i).getId().equals(order.getId())) {
                                        orders.set(i, order);
                                        updateList();
                                        break;
                                    }
                                }
                            } else if (action == 1) {
                                // inserted order
                                orders.add(order);
                                updateList();
                            } else if (action == 4) {
                                // synchronized: reload the visible part of the list
                                resetList = false;
                                requestOrders(0, orders.size() + 5);
                            }
                        }
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.mellelor.jobs");
        // The three-argument overload is used from API 26, with a flag that keeps broadcasts from
        // other apps out.
        if (Build.VERSION.SDK_INT >= 26)
            getContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            getContext().registerReceiver(receiver, intentFilter);
        // Init data
        if (orders == null)
            orders = new ArrayList<>();
        // Init adapter
        adapter = new RFAdapterOrderList(getContext(), orders);
        adapter.setItemClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.frg_list_order, menu);
        MenuItem search = menu.findItem(R.id.ac_search);
        if (search != null) {
            //Set SearchView
            searchView = (SearchView) search.getActionView();
            if (searchView != null) {
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
                if (!TextUtils.isEmpty(searchQuery)) {
                    setSearchQuery(searchQuery, false);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_list_order, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the infinite-scroll listener added in onViewCreated.
        if (recyclerView != null)
            recyclerView.clearOnScrollListeners();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match the ones read in onCreate and onViewCreated, so recreation restores the
        // query, the selection, the FAB flag and the filters.
        outState.putSerializable("ARG.search_query", searchQuery);
        outState.putSerializable("ARG.select", selected);
        outState.putBoolean("ARG.hide_fab", hideFab);
        outState.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS", filters);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels pending searches started under this fragment's tag.
        UtilsHttpHelper.cancelRequests(TAG);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restore
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            // Selection and filters are restored here rather than in onCreate; the arguments are
            // used on first creation.
            selected = (TypeSelect) args.getSerializable("ARG.select");
            filters = (ArrayList<CstObjFilterParent>) args.getSerializable("com.mellelor.activity.ActFilter.KEY_FILTERS");
        }
        // Set default filters if not restored
        if (filters == null) {
            filters = new ArrayList<>();
            filters.add(new CstObjFilterDAccounts());
            filters.add(new CstObjFilterDOrderType());
            filters.add(new CstObjFilterDDate());
            filters.add(new CstObjFilterDStatus());
            filters.add(new CstObjFilterDAuthor());
            filters.add(new CstObjFilterDSource());
            filters.add(new CstObjFilterDContragent(11));
        }
        // Tell parents what order selected
        if (selected != null && listener != null)
            listener.onTypeSelected(107, selected);
        //FAB
        if (hideFab)
            view.findViewById(R.id.fab).setVisibility(View.GONE);
        else
            view.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the sheet with the three order actions.
                    showBottomSheet(R.id.ll_bs_list_orders);
                }
            });
        // Count view
        countView = view.findViewById(R.id.tv_count);
        // Uses the size of the list built in onCreate, which may already hold rows if the instance
        // was retained.
        countView.setText(App.getAppContext().getString(R.string.fmt_list_item_count, String.valueOf(orders.size())));
        // Progress
        progressBar = view.findViewById(R.id.pb_load);
        progressBar.setVisibility(View.GONE);
        // Empty layout
        emptyLayout = view.findViewById(R.id.lay_empty);
        if (emptyLayout != null) {
            emptyText = emptyLayout.findViewById(R.id.tv_empty);
            if (emptyText != null)
                emptyText.setText(R.string.title_empty_list);
            emptyImage = emptyLayout.findViewById(R.id.iv_empty);
            if (emptyImage != null)
                emptyImage.setImageResource(R.drawable.nd_motion_money);
            // Shown until the first updateList decides between the list and the empty state.
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // Recycler
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // Loads the next page when the list cannot scroll further down, is not empty, no page is
        // loading, and the user has dragged since the last page. userScrolled is reset on each
        // load, so one drag requests at most one page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean userScrolled = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    userScrolled = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //check whether the list can scroll further down
                canScrollDown = recyclerView.canScrollVertically(1);
                if (!canScrollDown && !orders.isEmpty() && progressBar.getVisibility() == View.GONE && userScrolled) {
                    //Start Progress
                    progressBar.setVisibility(View.VISIBLE);
                    resetList = false;
                    userScrolled = false;
                    // skip equals the loaded count; for example, 20 rows request skip 20 and limit
                    // 20.
                    loadOrders(orders.size());
                }
            }
        });
        // Pseudo Sticky
        recyclerView.addItemDecoration(new RFHeaderItemDecoration(recyclerView, adapter));
        //Swipe refresh
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh reloads from the first item with reset, keeping the current filters and
        // search text.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(true);
            resetList = true;
            loadOrders(0);
        });
        //Filter button
        filterButton = view.findViewById(R.id.iv_filter);
        // Each filter is put into the bundle under the key for its type, and the bundle goes to
        // the listener with code 104.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    Bundle bundle = new Bundle();
                    for (CstObjFilterParent filterParent : filters) {
                        switch (filterParent.getFilter().getType()) {
                            case DIAP_DATE:
                                bundle.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_DATE", filterParent);
                                break;
                            case ORDER:
                                bundle.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_ORDER_TYPE", filterParent);
                                break;
                            case STATUS:
                                bundle.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_STATUS", filterParent);
                                break;
                            case FISCAL:
                                bundle.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_FISCAL", filterParent);
                                break;
                            case AUTHOR:
                                bundle.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_AUTHOR", filterParent);
                                break;
                            case ACCOUNT:
                                bundle.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_ACCOUNTS", filterParent);
                                break;
                            case SOURCE:
                                bundle.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_SOURCE", filterParent);
                                break;
                            case CONTRAGENT:
                                bundle.putSerializable("com.mellelor.activity.ActFilter.KEY_FILTER_CONTRAGENT", filterParent);
                                break;
                        }
                    }
                    listener.onFragmentResult(104, bundle);
                }
            }
        });
        // Load data
        applyFilters(filters);
    }

    /********************************/
    /* FrgList Method  section       */
    /********************************/
    public void updateList() {
        if (selected == null && !orders.isEmpty()) {
            selected = new TypeSelect(Enums.Selects.ORDER, new CstObjOrder(orders.get(0)));
            if (listener != null)
                listener.onTypeSelected(107, selected);
        }
        adapter.setItems(orders, true);
        if (countView != null)
            countView.setText(App.getAppContext().getString(R.string.fmt_list_item_count, String.valueOf(orders.size())));
        //Set empty text if empty
        if (orders.isEmpty()) {
            // Decides whether an empty list means "no orders" or "no results for these filters".
            boolean noFilters = true;
            if (filters != null) {
                for (CstObjFilterParent filter : filters)
                    if (filter.isEnabled()) {
                        noFilters = false;
                        break;
                    }
            }
            recyclerView.setVisibility(View.GONE);
            if (emptyLayout != null) {
                if (emptyText != null)
                    emptyText.setText(noFilters ? R.string.title_empty_list : R.string.empty_result);
                if (emptyImage != null)
                    emptyImage.setImageResource(noFilters ? R.drawable.nd_motion_money : R.drawable.mpt_results);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            if (emptyLayout != null)
                emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the query and expands the search view with it; submit is passed through to setQuery.
     */
    public void setSearchQuery(String query, boolean submit) {
        searchQuery = query;
        if (searchView != null) {
            searchView.setIconified(false);
            searchView.setActivated(true);
            searchView.setQuery(query, submit);
        }
    }

    /**
     * Every search change rebuilds the request and reloads from the first item with reset.
     */
    protected void applySearch(String query) {
        searchQuery = query;
        applyFilters(filters);
    }

    /********************************/
    /* SearchView Listener section  */
    /********************************/

    @Override
    public boolean onQueryTextSubmit(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        applySearch(query);
        return false;
    }

    @Override
    public boolean onClose() {
        applySearch(null);
        return false;
    }
}
