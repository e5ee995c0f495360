/*
 * Shows a per-product report for one shift, listing either sales or returns as the settings
 * choose. The screen has a refreshable list, a search filter, two sort tabs, a bottom sheet to
 * pick the shown index (Count, Revenue or Profit) and a barcode scan shortcut. loadData fetches
 * the shift's statistics through UtilsHttpHelper and hands the parsed items to setItems, which
 * fills mItems and its filtered copy mItemsFiltered; the adapter, the totals and the sort all read
 * that copy. Search, sort and index changes refill or reorder mItemsFiltered in place and then
 * refresh the footer texts and the adapter. The settings object travels through arguments and
 * saved state, and tapping a row passes it with the item to ActDetailReport.
 */
package com.mellelor.fragment;

import android.Manifest;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActBarcode;
import com.mellelor.activity.ActBase;
import com.mellelor.activity.ActDetailReport;
import com.mellelor.activity.ActHmsBCIntoPref;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjReportSettingsShiftProduct;
import com.mellelor.cstobj.CstObjReportShiftProduct;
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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.livefront.bridge.Bridge;

import icepick.State;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class FrgReportShiftProduct extends FrgReportBase implements View.OnClickListener {

    /**
     * Tag used both for logging and for the HTTP requests loadData starts, so onStop can cancel
     * those requests by the same value.
     */
    public static final String TAG9 = FrgReportShiftProduct.class.getSimpleName();

    /**
     * Report type sent as the "ARG.type" extra when a row opens ActDetailReport.
     */
    public static final TypeReport reportType = new TypeReport(Enums.Reports.SHIFT_PRODUCT);

    /**
     * Report options: which shift, whether sales or returns are listed, and which index is shown,
     * summed and sorted on; never null once onCreate has run.
     */
    private CstObjReportSettingsShiftProduct settings;

    /**
     * All items of the last load, kept across state saves by Bridge and non-null once onCreate has
     * run; this list is never sorted.
     */
    @State
    ArrayList<CstObjReportShiftProduct> mItems;
    /**
     * Subset of mItems matching the search query, in the current sort order; it is cleared and
     * refilled in place rather than replaced, because the adapter, totals and sort all read this
     * same instance.
     */
    @State
    ArrayList<CstObjReportShiftProduct> mItemsFiltered;

    private SwipeRefreshLayout swipeRefresh;
    private TextView reportIndexText;
    private TextView totalValueText;
    private TextView countText;

    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Adapter and layout manager are built once in onCreate and reattached in onViewCreated, so
     * they outlive a recreated view.
     */
    private ReportAdapter adapter;
    private View sortNameIcon;
    private View sortIndexIcon;
    private TabLayout sortTabs;
    /**
     * Index picker sheet while it is open, null otherwise; onClick and the dismiss and cancel
     * listeners reset it to null.
     */
    private BottomSheetDialog bottomSheet;

    public FrgReportShiftProduct() {
    }

    /**
     * Factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param args Bundle of arguments passed into this Fragment.
     * @return A new instance of fragment FrgReportShiftProduct.
     */
    public static FrgReportShiftProduct newInstance(Bundle args) {
        FrgReportShiftProduct fragment = new FrgReportShiftProduct();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the settings under "ARG.settings", the key onCreate reads back.
     */
    public static FrgReportShiftProduct newInstanceWithSettings(CstObjReportSettingsShiftProduct settings) {
        Bundle args = new Bundle();
        args.putSerializable("ARG.settings", settings);
        return FrgReportShiftProduct.newInstance(args);
    }

    /**
     * Passed as the permission-cancel callback in checkCameraAndScan, so declining the camera
     * permission has no effect.
     */
    private static void doNothing() {
        // do nothing
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Saved state takes precedence over arguments, so settings changed at runtime, such as the
        // chosen report index, survive recreation instead of reverting to the ones the fragment
        // was created with.
        Bundle args = null;
        if (savedInstanceState != null) {
            args = savedInstanceState;
        } else if (getArguments() != null) {
            args = getArguments();
        }

        if (args != null) {
            settings = (CstObjReportSettingsShiftProduct) args.getSerializable("ARG.settings");
            mItems = (ArrayList<CstObjReportShiftProduct>) args.getSerializable("ARG.list");
            mItemsFiltered = (ArrayList<CstObjReportShiftProduct>) args.getSerializable("ARG.list_filtered");
        }

        // A default settings object keeps later calls to getReportList, getReportIndex and
        // getShift from running on null.
        if (settings == null) {
            settings = new CstObjReportSettingsShiftProduct();
        }

        // Restores the @State lists written by Bridge.saveInstanceState in onSaveInstanceState.
        Bridge.restoreInstanceState(this, savedInstanceState);
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        // A new filtered list starts as a copy of all items, meaning no search is applied.
        if (mItemsFiltered == null) {
            mItemsFiltered = new ArrayList<>(mItems);
        }

        // getContext() is available here because onCreate runs while the fragment is attached.
        adapter = new ReportAdapter(getContext());
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.frg_list_report_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_report_shift_product, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // The barcode action scans a code to use as a search query; onStart picks up the
            // scanned value.
            case R.id.ac_bc:
                checkCameraAndScan();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (settings != null) {
            outState.putSerializable("ARG.settings", settings);
        }

        super.onSaveInstanceState(outState);
        // Bridge saves the @State fields mItems and mItemsFiltered next to the settings written
        // above.
        Bridge.saveInstanceState(this, outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences pref = App.getPreferences();
        if (pref != null) {
            // The key matches the "ARG.data" value given to the scanner activities in
            // startBarcodeScan; a non-empty value is applied as the search query.
            String query = pref.getString("scan_search", "");
            if (!query.isEmpty()) {
                showSearchQuery(query, true);

                // Clearing the key stops the same query from being applied again on every later
                // start.
                pref.edit().putString("scan_search", "").apply();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels HTTP requests tagged TAG9, the tag loadData uses.
        UtilsHttpHelper.cancelRequests(TAG9);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The host must be an AppCompatActivity; the cast throws otherwise.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            // The title follows the listed kind, returns or sales.
            ab.setTitle(settings.getReportList() == CstObjReportSettingsShiftProduct.ReportList.Return ?
                    R.string.title_report_shift_returns : R.string.title_report_shift_sales);
        }

        sortNameIcon = view.findViewById(R.id.iv_sortNameDirection);
        sortIndexIcon = view.findViewById(R.id.iv_sortIndexDirection);

        TextView sortNameLabel = view.findViewById(R.id.tv_sortName);
        sortNameLabel.setText(R.string.title_sort_name);
        TextView sortIndexLabel = view.findViewById(R.id.tv_sortIndex);
        sortIndexLabel.setText(R.string.lbl_report_index);

        sortTabs = view.findViewById(R.id.tab_sort);
        // Tab 0 sorts by name and tab 1 by index. Each select or reselect flips between the tab's
        // two directions, starting from NameAZ or Index09 when the current sort belongs to the
        // other tab.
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

            // Reselection is handled like selection, so tapping the active tab reverses the order.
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

        // The index row opens the picker sheet through onClick.
        view.findViewById(R.id.ll_reportIndex).setOnClickListener(this);
        totalValueText = view.findViewById(R.id.tv_totalValue);
        reportIndexText = view.findViewById(R.id.tv_reportIndex);
        countText = view.findViewById(R.id.tv_count);

        recyclerView = view.findViewById(R.id.rv_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh reloads the whole list from the server.
        swipeRefresh.setOnRefreshListener(this::loadData);

        // Loads only when no items are held, so a recreation that restored items does not fetch
        // again.
        if (mItems.isEmpty()) {
            loadData();
        }

        // Applies the default name sort and fills the footer texts; this needs the adapter and
        // lists that onCreate set up.
        resetSortTab();
        updateTotalValue();
        updateReportIndexLabel();
    }

    private void loadData() {
        setRefreshing(true);

        // The shift's id selects whose product statistics are fetched.
        final CstObjParrent parrent = settings.getShift();
        UtilsHttpHelper.getShiftProductsStatistic(TAG9, parrent.getId(), new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String message) {

                // On error the message is logged and shown, and the current items stay as they
                // are.
                UtilsLog.logError(TAG9, message);
                LibErrors.dispatchErrorMessage(message, null);

                setRefreshing(false);
            }

            @Override
            public void onSuccess(JSONObject json) {

                setRefreshing(false);

                ArrayList<CstObjReportShiftProduct> result = new ArrayList<>();

                // A response counts only when "status" is true; the product array is read from
                // "return_sales" or "sales" under "data", depending on the report list. Example:
                // {"status":true,"data":{"sales":[a,b,c]}} where fromJson returns null for c
                // yields two items.
                if (json != null && json.optBoolean("status", false)) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        JSONArray products = data.optJSONArray(settings.getReportList() ==
                                CstObjReportSettingsShiftProduct.ReportList.Return ? "return_sales" : "sales");
                        if (products != null) {
                            for (int i = 0; i < products.length(); i++) {
                                CstObjReportShiftProduct item = CstObjReportShiftProduct.fromJson(products.optJSONObject(i));

                                if (item != null) {
                                    result.add(item);
                                }
                            }
                        }
                    }
                } else {
                    // With no JSON body the error code passed on is 0.
                    LibErrors.dispatchError(json != null ? json.optInt("error", 0) : 0, null);
                }

                // Runs on every success path, so a failed or empty response clears the displayed
                // list.
                setItems(result);
            }
        });
    }

    /**
     * Refills both lists in place, then reapplies the sort and any active search and recomputes
     * the totals.
     */
    private void setItems(final ArrayList<CstObjReportShiftProduct> items) {
        mItems.clear();
        mItemsFiltered.clear();

        if (items != null && !items.isEmpty()) {
            mItems.addAll(items);
        }
        // Filled from mItems even when items is null or empty, which leaves both lists empty.
        mItemsFiltered.addAll(mItems);

        resetSortTab();

        // A search entered before the reload is run again against the new items.
        if (!TextUtils.isEmpty(getSearchQuery())) {
            showSearchQuery(getSearchQuery(), true);
        }

        updateTotalValue();
    }

    /**
     * Selecting the name tab lets its listener set the sort; when that tab is absent, NameAZ is
     * set directly.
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

    @Override
    public void setSearchQuery(@Nullable String query) {

        super.setSearchQuery(query);

        // Filtering rebuilds from mItems each time, so both narrowing and widening a query work.
        mItemsFiltered.clear();
        if (TextUtils.isEmpty(query)) {
            mItemsFiltered.addAll(mItems);
        } else {
            // The query is split by LibCons.SEPARATOR_PATTERN and the word array is matched
            // through CstObjProduct.matchesSearch; items without a product never match.
            String[] querySplit = LibCons.SEPARATOR_PATTERN.split(query);
            for (CstObjReportShiftProduct item : mItems) {

                if (item == null) {
                    continue;
                }

                CstObjProduct product = item.getProduct();
                if ((product != null) && product.matchesSearch(querySplit)) {
                    mItemsFiltered.add(item);
                }
            }
        }

        // The rebuilt list comes out in load order, since mItems is never sorted, so the current
        // sort is reapplied. A non-null sortNameIcon shows the view exists, which setSortType
        // needs because it updates the arrow icons.
        if ((getSortType() != null) && (sortNameIcon != null)) {
            setSortType(getSortType());
        }

        updateTotalValue();

        adapter.notifyDataSetChanged();
    }

    @Override
    public void setSortType(SortType type) {

        super.setSortType(type);

        // Each case shows one direction arrow, rotated 0 or 180 degrees, and sorts mItemsFiltered
        // in place.
        switch (type) {
            case NameAZ:
                sortNameIcon.setVisibility(View.VISIBLE);
                sortIndexIcon.setVisibility(View.GONE);

                ViewCompat.animate(sortNameIcon).rotation(0);

                Collections.sort(mItemsFiltered, LibSort.reportShiftProductNameAscending);
                break;
            case NameZA:
                sortNameIcon.setVisibility(View.VISIBLE);
                sortIndexIcon.setVisibility(View.GONE);

                ViewCompat.animate(sortNameIcon).rotation(180);

                Collections.sort(mItemsFiltered, LibSort.reportShiftProductNameDescending);
                break;
            case Index09:
                sortNameIcon.setVisibility(View.GONE);
                sortIndexIcon.setVisibility(View.VISIBLE);

                ViewCompat.animate(sortIndexIcon).rotation(0);

                // Index sorts use the comparator for the field the current report index shows;
                // Index09 and Index90 use opposite comparators for the same field.
                switch (settings.getReportIndex()) {
                    case Count:
                        Collections.sort(mItemsFiltered, LibSort.reportShiftProductBValueDescending);
                        break;
                    case Profit:
                        Collections.sort(mItemsFiltered, LibSort.reportShiftProductFValueDescending);
                        break;
                    case Revenue:
                        Collections.sort(mItemsFiltered, LibSort.reportShiftProductGValueDescending);
                        break;
                    default:
                        UtilsLog.logError(TAG9, "default: " + settings.getReportIndex());
                        break;
                }
                break;
            case Index90:
                sortNameIcon.setVisibility(View.GONE);
                sortIndexIcon.setVisibility(View.VISIBLE);

                ViewCompat.animate(sortIndexIcon).rotation(180);

                switch (settings.getReportIndex()) {
                    case Count:
                        Collections.sort(mItemsFiltered, LibSort.reportShiftProductBValueAscending);
                        break;
                    case Profit:
                        Collections.sort(mItemsFiltered, LibSort.reportShiftProductFValueAscending);
                        break;
                    case Revenue:
                        Collections.sort(mItemsFiltered, LibSort.reportShiftProductGValueAscending);
                        break;
                    default:
                        UtilsLog.logError(TAG9, "default: " + settings.getReportIndex());
                        break;
                }
                break;
            default:
                UtilsLog.logError(TAG9, "default: " + type);
                break;
        }

        adapter.notifyDataSetChanged();
        // Scrolls back to the top so the first row of the new order is visible.
        layoutManager.scrollToPosition(0);
    }

    @Override
    public void onClick(View v) {

        // A null view maps to 0, which matches no case.
        int i = v != null ? v.getId() : 0;

        switch (i) {
            case R.id.ll_reportIndex:
                showReportIndexSheet();
                break;
            case R.id.ll_salesPcs:
            case R.id.ll_revenue:
            case R.id.ll_profit:

                // The sheet is closed and cleared before the choice is applied.
                if (bottomSheet != null) {
                    bottomSheet.dismiss();
                    bottomSheet = null;
                }

                // The sort, the filtered list, the totals and the label all depend on the index,
                // so after the change the name sort is reset, the search rerun and the footer
                // updated.
                selectReportIndex(i);
                resetSortTab();

                if (!TextUtils.isEmpty(getSearchQuery())) {
                    showSearchQuery(getSearchQuery(), true);
                }

                updateTotalValue();
                updateReportIndexLabel();

                break;
        }
    }

    /**
     * Maps a picker row id to a report index; any other id leaves the settings unchanged.
     */
    private void selectReportIndex(int reportIndexId) {
        switch (reportIndexId) {
            case R.id.ll_salesPcs:
                settings.setReportIndex(CstObjReportSettingsShiftProduct.ReportIndex.Count);
                break;
            case R.id.ll_revenue:
                settings.setReportIndex(CstObjReportSettingsShiftProduct.ReportIndex.Revenue);
                break;
            case R.id.ll_profit:
                settings.setReportIndex(CstObjReportSettingsShiftProduct.ReportIndex.Profit);
                break;
        }
    }

    /**
     * Totals cover only mItemsFiltered, so they follow the search. Example: with Count selected
     * and filtered counts of 2 and 1.5, sum is 3.5, formatted with the unit string; Profit and
     * Revenue sums are formatted as currency.
     */
    private void updateTotalValue() {
        Resources resources = App.getAppResources();
        double sum = 0.0;

        // The item count shows the filtered size, not the loaded size.
        countText.setText(getString(R.string.fmt_list_item_count, String.valueOf(mItemsFiltered.size())));

        switch (settings.getReportIndex()) {
            case Count:
                for (CstObjReportShiftProduct item : mItemsFiltered) {
                    sum += item.getCount();
                }
                totalValueText.setText(UtilsConverter.formatNumberWithUnit(sum, 3, resources.getString(R.string.unit_unit)));
                break;
            case Profit:
                for (CstObjReportShiftProduct item : mItemsFiltered) {
                    sum += item.getProfit();
                }
                totalValueText.setText(UtilsConverter.formatCurrency(sum));
                break;
            case Revenue:
                for (CstObjReportShiftProduct item : mItemsFiltered) {
                    sum += item.getRevenue();
                }
                totalValueText.setText(UtilsConverter.formatCurrency(sum));
                break;
            default:
                UtilsLog.logError(TAG9, "default: " + settings.getReportIndex());
                totalValueText.setText(R.string.smb_em_dash);
                break;
        }
    }

    /**
     * Checks for null so it can be called before onViewCreated has set swipeRefresh.
     */
    private void setRefreshing(boolean isRefreshing) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(isRefreshing);
        }
    }

    /**
     * The Revenue label depends on whether returns or sales are listed; Count and Profit use fixed
     * labels.
     */
    private void updateReportIndexLabel() {
        switch (settings.getReportIndex()) {
            case Count:
                reportIndexText.setText(R.string.report_index_qty);
                break;
            case Revenue:
                reportIndexText.setText(settings.getReportList() == CstObjReportSettingsShiftProduct.ReportList.Return ?
                        R.string.report_index_sum_returns : R.string.report_index_sum_sales);
                break;
            case Profit:
                reportIndexText.setText(R.string.report_index_profit_just);
                break;
        }
    }

    /**
     * Reads the outer mItemsFiltered and settings directly, so any change to that list needs a
     * notifyDataSetChanged afterwards.
     */
    private class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ItemViewHolder> {

        private Resources resources;
        private LayoutInflater inflater;

        public ReportAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resources = context.getResources();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(
                ViewGroup viewGroup, int viewType) {
            return new ItemViewHolder(inflater.inflate(R.layout.cst_list_item_report_detail, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ItemViewHolder viewHolder, int position) {
            viewHolder.bindItem(mItemsFiltered.get(position));
        }

        @Override
        public int getItemCount() {
            // Also covers the time before onCreate assigns the list.
            return mItemsFiltered != null ? mItemsFiltered.size() : 0;
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            private View rootView;
            private ImageView iconView;
            private TextView nameView;
            private TextView indexView;

            public ItemViewHolder(View view) {
                super(view);

                rootView = view;
                // The listener is set once per holder and reads its position at click time,
                // because a recycled holder shows different items over its life.
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // Bounds are checked again because mItemsFiltered may have changed
                            // since the row was laid out; rows without a product do not open
                            // details.
                            if ((position >= 0) && (position < mItemsFiltered.size()) &&
                                    (mItemsFiltered.get(position).getProduct() != null)) {

                                Intent intent = new Intent(getActivity(), ActDetailReport.class);
                                intent.putExtra("ARG.type", reportType);
                                intent.putExtra("ARG.data", mItemsFiltered.get(position));
                                intent.putExtra("ARG.settings", settings);
                                // Passes the row item, the report type and the current settings,
                                // so the detail screen uses the same index as the list.
                                ContextCompat.startActivity(getActivity(), intent, new Bundle());
                            }
                        }
                    }
                });

                iconView = view.findViewById(R.id.iv_icon);
                nameView = view.findViewById(R.id.tv_name);
                indexView = view.findViewById(R.id.tv_index);
            }

            public void bindItem(CstObjReportShiftProduct item) {
                // Views are reset first because a recycled holder still shows the previous item's
                // icon and texts.
                resetViews();

                if (item != null) {
                    CstObjProduct product = item.getProduct();

                    // The icon is shown only for products whose type is GROUP.
                    if ((product != null) && (product.getProductType().getType() == Enums.Products.GROUP)) {
                        iconView.setVisibility(View.VISIBLE);
                    }

                    nameView.setText(UtilsConverter.trimOrEmpty(item.getProductName()));

                    switch (settings.getReportIndex()) {
                        case Count:
                            indexView.setText(UtilsConverter.formatNumberWithUnit(item.getCount(), 3, resources.getString(R.string.unit_unit)));
                            break;
                        case Profit:
                            // SERVICE and SET items show a dash instead of profit.
                            if ((item.getProductType() != Enums.Products.SERVICE) && (item.getProductType() != Enums.Products.SET)) {
                                indexView.setText(UtilsConverter.formatCurrency(item.getProfit()));
                            } else {
                                indexView.setText(R.string.smb_em_dash);
                            }
                            break;
                        case Revenue:
                            indexView.setText(UtilsConverter.formatCurrency(item.getRevenue()));
                            break;
                    }
                }
            }

            public void resetViews() {
                iconView.setVisibility(View.GONE);

                nameView.setText(R.string.smb_em_dash);

                indexView.setText(R.string.smb_em_dash);
            }
        }
    }

    private void showReportIndexSheet() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Resources resources = activity.getResources();
            LayoutInflater inflater = activity.getLayoutInflater();

            // Returns and sales use different sheet layouts; the profit row gets a listener only
            // for sales, so it has none in the returns layout.
            View contentView = inflater.inflate(
                    settings.getReportList() == CstObjReportSettingsShiftProduct.ReportList.Return ?
                            R.layout.bottom_sheet_report_shift_returns_index :
                            R.layout.bottom_sheet_report_shift_sales_index, null, false);

            contentView.findViewById(R.id.ll_salesPcs).setOnClickListener(this);
            contentView.findViewById(R.id.ll_revenue).setOnClickListener(this);

            if (settings.getReportList() == CstObjReportSettingsShiftProduct.ReportList.Sale) {
                contentView.findViewById(R.id.ll_profit).setOnClickListener(this);
            }

            bottomSheet = new BottomSheetDialog(getContext());
            bottomSheet.setContentView(contentView);

            // The sheet's container is the parent of the content view; a peek height equal to the
            // screen height lets the sheet open showing as much as fits the screen.
            BottomSheetBehavior.from((View) contentView.getParent()).setHideable(true);
            BottomSheetBehavior.from((View) contentView.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);

            bottomSheet.setOnShowListener(this::onBottomSheetShow);
            bottomSheet.setOnDismissListener(this::onBottomSheetDismiss);
            bottomSheet.setOnCancelListener(this::onBottomSheetCancel);

            // A transparent container lets the content layout's own background show.
            bottomSheet.getWindow().findViewById(R.id.design_bottom_sheet)
                    .setBackgroundResource(android.R.color.transparent);
            bottomSheet.show();
        }
    }

    private void onBottomSheetShow(DialogInterface dialog) {
        // On tablets the sheet window wraps its width and fills the height.
        if (App.isTablet()) {
            Window window = bottomSheet.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Both dismiss and cancel clear the field, so onClick never dismisses a sheet that is already
     * closed.
     */
    private void onBottomSheetDismiss(DialogInterface dialog) {
        bottomSheet = null;
    }

    private void onBottomSheetCancel(DialogInterface dialog) {
        bottomSheet = null;
    }

    private void checkCameraAndScan() {
        // Needs an ActBase host, which holds the permission checker; the camera permission is
        // requested with code 114, and a device without a camera gets a snackbar instead.
        ActBase activity = getActivity() instanceof ActBase ? (ActBase) getActivity() : null;
        if (activity == null) {
            return;
        }

        if (UtilsStatic.hasCamera()) {
            activity.permissionChecker = UtilsPermissionChecker.createFor(activity);
            activity.permissionChecker.setPermissionCallback(this::startBarcodeScan);
            activity.permissionChecker.setPermissionCancel(FrgReportShiftProduct::doNothing);
            activity.permissionChecker.checkAndRequestPermissions(114, new String[]{Manifest.permission.CAMERA});
        } else {
            LibErrors.showSnackbarForResource(R.string.toast_not_found_camera_hardware_scan, recyclerView);
        }
    }

    private void startBarcodeScan(int requestCode) {
        // In GMS builds the scanner needs Play services to be available, otherwise the HMS scanner
        // activity is used; both get "scan_search" as their data, the preference key onStart
        // reads.
        if (UtilsStatic.isGmsLibrary()) {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            if (apiAvailability.isGooglePlayServicesAvailable(getContext()) != ConnectionResult.SUCCESS) {
                LibErrors.showSnackbarForResource(R.string.toast_not_found_google_services, recyclerView);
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
}
