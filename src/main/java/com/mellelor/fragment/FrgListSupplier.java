/*
 * Shows a searchable, swipeable list of suppliers and keeps one of them selected for the listener
 * inherited from FrgDialogListener. onViewCreated creates allSuppliers, filteredSuppliers and the
 * adapter, then loadSuppliers fills allSuppliers from UtilsNetwork.getSuppliers. refreshList
 * copies the entries matching searchQuery into filteredSuppliers, sorts them and switches between
 * the list and the empty view. ensureSelection then keeps selected pointing at a visible supplier
 * or reports an empty selection. A broadcast receiver registered in onCreate patches allSuppliers
 * for single-supplier changes, and the search view, swipe-to-refresh and bottom sheets all lead
 * back into the same load and filter path.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.AdapterSupplierListSwipe;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.lib.LibSort;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.UtilsNetwork;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashSet;

public class FrgListSupplier extends FrgDialogListener implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, IntrOnRecyclerItemClickListener {

    /**
     * Current selection, restored from "ARG.select" in onViewCreated and saved in
     * onSaveInstanceState; ensureSelection drops it when its name matches no filtered supplier's
     * id.
     */
    protected TypeSelect selected = null;
    protected SearchView searchView;
    /* Layout */
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView.LayoutManager layoutManager;
    /* Adapters */
    private AdapterSupplierListSwipe adapter;
    /* Listas */
    private ArrayList allSuppliers;
    /**
     * Subset of allSuppliers matching searchQuery, rebuilt by refreshList; this is the list handed
     * to the adapter, so both lists and the adapter must exist before the first load.
     */
    private ArrayList filteredSuppliers;

    /**
     * Filter text, restored from "ARG.search_query" in onCreate and saved in onSaveInstanceState.
     */
    private String searchQuery = "";
    /**
     * Keys passed to adapter.setCheckedKeys; this class only restores and saves them and never
     * changes the set itself.
     */
    private HashSet containSet;

    /*Empty View*/
    private View emptyLayout;
    private TextView emptyText;
    private ImageView emptyImage;
    /**
     * Switch inside the learning bottom sheet; assigned only when that sheet is inflated, so it
     * stays null until showBottomSheet(R.id.ll_bs_display_learn) has run.
     */
    SwitchCompat disableSwitch;

    /**
     * Handler for the floating add button set in onViewCreated; it sends the same action id as the
     * manual entry of the create-supplier sheet.
     */
    private void onAddClick(View view) {

        if (listener != null) {

            listener.onFragmentAction(R.id.ll_bsSupplierManual);
        }

    }

    /**
     * Used as the dialog's show listener: on large screens it narrows the window to its content
     * width while keeping full height, otherwise it keeps the default layout. The DialogInterface
     * argument is not used.
     */
    private static void fitDialogWindow(BottomSheetDialog dialog, DialogInterface ignore) {

        if (App.isLargeScreen()) {

            Window window = dialog.getWindow();

            if (window != null) {

                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
            }
        }
    }

    public static FrgListSupplier newInstance() {

        return new FrgListSupplier();
    }

    /**
     * Inflates one of two bottom-sheet layouts chosen by type and shows it in a new dialog; any
     * other type leaves sheetView null, so nothing is shown. Returns early when the fragment has
     * no activity.
     */
    private void showBottomSheet(int type) {

        final Activity activity = getActivity();

        if (activity == null) {

            return;
        }

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());
        // Shared click handler for both layouts: the two create entries forward their view id to
        // the listener and then dismiss the sheet, while the learning-switch entries write the
        // preference and return before the dismiss, which keeps the sheet open.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A null view maps to id 0, which matches no case, so the sheet is simply
                // dismissed.
                final int id = view != null ? view.getId() : 0;

                switch (id) {

                    case R.id.ll_bsSupplierManual:
                    case R.id.ll_bsSupplierDB:

                        if (listener != null) {

                            listener.onFragmentAction(id);
                        }

                        break;
                    case R.id.sw_disable:

                        disableSwitch.setChecked(!disableSwitch.isChecked());
                    case R.id.ll_disable:

                        boolean checked = disableSwitch.isChecked();
                        disableSwitch.setChecked(!checked);

                        App.getPreferences().edit().putBoolean("screen_learning_list_supplier", checked).apply();
                        return;
                }

                bottomSheetDialog.dismiss();
            }
        };
        LayoutInflater inflater = activity.getLayoutInflater();
        View sheetView = null;

        switch (type) {

            case R.id.ll_bs_create_supplier:

                sheetView = inflater.inflate(R.layout.bottom_sheet_create_supplier, null, false);

                sheetView.findViewById(R.id.ll_bsSupplierManual).setOnClickListener(clickListener);
                sheetView.findViewById(R.id.ll_bsSupplierDB).setOnClickListener(clickListener);

                break;
            case R.id.ll_bs_display_learn:

                sheetView = inflater.inflate(R.layout.bottom_sheet_display_learn, null, false);

                sheetView.findViewById(R.id.ll_disable).setOnClickListener(clickListener);

                // Starts unchecked every time the sheet is inflated, whatever the stored
                // preference holds.
                disableSwitch = sheetView.findViewById(R.id.sw_disable);
                disableSwitch.setChecked(false);
                disableSwitch.setOnClickListener(clickListener);

                break;
        }

        if (sheetView != null) {

            bottomSheetDialog.setContentView(sheetView);
            // The parent of the content view is the dialog's bottom-sheet container; making it
            // hideable lets the user swipe it away, and a peek height equal to the full display
            // height opens it fully instead of half-way.
            BottomSheetBehavior.from((View) sheetView.getParent()).setHideable(true);
            BottomSheetBehavior.from((View) sheetView.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);

            // Custom size menu
            bottomSheetDialog.setOnShowListener(dialog -> fitDialogWindow(bottomSheetDialog, dialog));

            // Makes the design_bottom_sheet container transparent so it draws no background of its
            // own behind the inflated layout.
            bottomSheetDialog.getWindow().findViewById(R.id.design_bottom_sheet)
                    .setBackgroundResource(android.R.color.transparent);

            bottomSheetDialog.show();
        }
    }

    /**
     * Rebuilds filteredSuppliers from allSuppliers with searchQuery, sorts it through the adapter
     * by ascending name, revalidates the selection and toggles the empty view. An active adapter
     * selection is removed first because the rows it refers to are about to change.
     */
    public void refreshList() {

        if (adapter.hasSelection()) {

            adapter.removeSelected();
        }

        filteredSuppliers.clear();

        // The raw list holds only CstObjSupplier entries, since every add in this class passes
        // one.
        for (CstObjSupplier item : (ArrayList<CstObjSupplier>) allSuppliers) {

            if (item.matchesQuery(searchQuery)) {

                filteredSuppliers.add(item);
            }
        }

        adapter.sortItems(LibSort.supplierNameAscending);

        // Runs after sorting so that, when the old selection has disappeared, the first supplier
        // in name order becomes the new one.
        ensureSelection();

        if (filteredSuppliers.isEmpty()) {

            recyclerView.setVisibility(View.GONE);

            if (emptyLayout != null) {

                if (emptyText != null) {

                    // Two empty cases: with nothing loaded at all the empty-list text and image
                    // appear, while suppliers that exist but all fail the query show the
                    // no-results pair.
                    emptyText.setText(allSuppliers.isEmpty() ? R.string.title_empty_list_supplier :
                            R.string.empty_result);
                }

                if (emptyImage != null) {

                    emptyImage.setImageResource(allSuppliers.isEmpty() ? R.drawable.nd_partners :
                            R.drawable.mpt_results);
                }

                emptyLayout.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);

            if (emptyLayout != null) {

                emptyLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the query first so it is kept even when the search view does not exist yet, then
     * opens the view and writes the text into it, passing submit through to setQuery.
     */
    public void expandSearch(String query, boolean submit) {

        searchQuery = query;

        if (searchView != null) {

            searchView.setIconified(false);
            searchView.setActivated(true);
            searchView.setQuery(query, submit);
        }
    }

    /**
     * Single entry point for query changes from the search view: it stores the new query and
     * refilters at once.
     */
    protected void filterByQuery(String searchQuery) {

        this.searchQuery = searchQuery;
        refreshList();
    }

    /**
     * Replaces allSuppliers with the non-deleted suppliers from UtilsNetwork.getSuppliers(api),
     * stops the swipe-refresh spinner and refilters. While the adapter has a selection the
     * refilter is skipped, so filteredSuppliers keeps its old contents until the next refreshList.
     */
    public void loadSuppliers(boolean api) {

        allSuppliers.clear();

        for (Object o : UtilsNetwork.getSuppliers(api).values()) {

            CstObjSupplier supplier = (CstObjSupplier) o;

            if (!supplier.isDeleted()) {

                allSuppliers.add(supplier);
            }
        }

        if (swipeRefresh != null) {

            swipeRefresh.setRefreshing(false);
        }

        if (!adapter.hasSelection()) {

            refreshList();
        }
    }

    /**
     * When the incoming supplier is flagged as default, clears the default flag on every supplier
     * in allSuppliers; the receiver calls this before it inserts or replaces the entry.
     */
    public void resetSelection(CstObjSupplier entry) {

        if (entry.isDefault()) {

            for (CstObjSupplier item : (ArrayList<CstObjSupplier>) allSuppliers) {

                item.setDefault(false);
            }
        }
    }

    /**
     * Keeps selected valid against the filtered list. A selection whose getName() matches no
     * filtered id is dropped; an empty selection is then replaced by a TypeSelect built from a new
     * CstObjSupplier made from the first filtered item, marked in the adapter and reported with
     * code 107. Example: a selection named "A" with filtered ids "B","C" becomes B. With nothing
     * filtered, code 107 is sent with an empty TypeSelect; a selection that is still present
     * causes no report.
     */
    public void ensureSelection() {

        if (selected != null) {

            boolean exists = false;

            for (CstObjSupplier supplier : (ArrayList<CstObjSupplier>) filteredSuppliers) {

                if (supplier.getId().equals(selected.getName())) {

                    exists = true;

                    break;
                }
            }

            if (!exists) {

                selected = null;
            }
        }

        if (selected == null) {

            if (!filteredSuppliers.isEmpty()) {

                CstObjSupplier supplier = (CstObjSupplier) filteredSuppliers.get(0);
                selected = new TypeSelect(Enums.Selects.SUPPLIER, new CstObjSupplier(supplier));

                adapter.setSelectedId(selected.getName());

                if (listener != null) {

                    listener.onTypeSelected(107, selected);
                }
            } else {
                // No suppliers to show
                if (listener != null) {

                    listener.onTypeSelected(107, new
                            TypeSelect(Enums.Selects.SUPPLIER, null));
                }
            }
        }
    }

    /**
     * Reads the saved query before the menu is built so onCreateOptionsMenu can reopen the search
     * with it; saved state wins over fragment arguments. The host must be an AppCompatActivity for
     * the title cast to work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle args = savedInstanceState;

        if (args == null) {

            args = getArguments();
        }

        if (args != null) {

            searchQuery = args.getString("ARG.search_query", "");
        }

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {

            actionBar.setTitle(R.string.mi_supplier);
        }

        // Handles only broadcasts whose key_type is 7. The utils action reloads with the api flag
        // off; otherwise a key_status of 2 with a supplier in key_object is applied by key_action:
        // 2 replaces the loaded supplier with the same id, 1 appends it, 3 removes it.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                int type = intent.getIntExtra("key_type", 0);
                int status = intent.getIntExtra("key_status", 0);
                int action = intent.getIntExtra("key_action", 0);

                if (type != 7) {

                    return;
                }

                if (intent.getAction().equals("com.mellelor.utils")) {

                    loadSuppliers(false);

                    return;
                }

                CstObjSupplier entry = null;
                // A missing extra, or one that is not a CstObjSupplier, is logged and leaves entry
                // null, which ends handling.
                try {

                    entry = (CstObjSupplier) intent.getSerializableExtra("key_object");
                } catch (Exception e) {

                    e.printStackTrace();
                }

                if (entry == null) {

                    return;
                }

                if (status == 2) {

                    resetSelection(entry);

                    if (action == 2) {

                        for (int i = 0; i < allSuppliers.size(); i++) {

                            CstObjSupplier item = (CstObjSupplier) allSuppliers.get(i);

                            if (item.getId().equals(entry.getId())) {

                                allSuppliers.set(i, entry);

                                refreshList();

                                break;
                            }
                        }
                    } else if (action == 1) {

                        allSuppliers.add(entry);

                        refreshList();
                        // After the local append, the supplier map is requested again with the api
                        // flag; its return value is not used here.
                        UtilsNetwork.getSuppliers(true);
                    } else if (action == 3) {

                        UtilsNetwork.getSuppliers(true);

                        for (int i = 0; i < allSuppliers.size(); i++) {

                            CstObjSupplier item = (CstObjSupplier) allSuppliers.get(i);

                            if (item.getId().equals(entry.getId())) {

                                allSuppliers.remove(i);

                                // As in loadSuppliers, the removal only reaches the screen when
                                // the adapter has no active selection.
                                if (!adapter.hasSelection()) {

                                    refreshList();
                                }

                                break;
                            }
                        }
                    }
                }
            }
        };

        IntentFilter filterJ = new IntentFilter("com.mellelor.jobs");
        IntentFilter filterU = new IntentFilter("com.mellelor.utils");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            getContext().registerReceiver(receiver, filterJ, Context.RECEIVER_NOT_EXPORTED);
            getContext().registerReceiver(receiver, filterU, Context.RECEIVER_NOT_EXPORTED);
        } else {

            getContext().registerReceiver(receiver, filterJ);
            getContext().registerReceiver(receiver, filterU);
        }
    }

    /**
     * Wires the search action view to this fragment and, if onCreate restored a query, reopens the
     * search with it without submitting.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.m_list_search, menu);
        MenuItem searchItem = menu.findItem(R.id.ac_search);

        if (searchItem != null) {

            searchView = (SearchView) searchItem.getActionView();

            if (searchView != null) {

                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);

                if (!TextUtils.isEmpty(searchQuery)) {

                    expandSearch(searchQuery, false);
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frg_list_with_add, container, false);
        return view;
    }

    /**
     * Removes the scroll listener added in onViewCreated.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        if (recyclerView != null) {

            recyclerView.clearOnScrollListeners();
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    /**
     * The ac_bc item is consumed without any action; every other item goes to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.v("AAA", "onOptionsItemSelected>>" + item.getItemId());

        switch (item.getItemId()) {

            case R.id.ac_bc:

                return true;
            default:

                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clears any adapter selection when the screen is left; the recyclerView check skips this if
     * the view was never created, since adapter is assigned in the same method.
     */
    @Override
    public void onPause() {

        super.onPause();

        Log.v("AAA", "onPause()>>");

        if (recyclerView != null && adapter.hasSelection()) {

            adapter.removeSelected();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        Log.v("AAA", "onResume()>>");
    }

    /**
     * Saves the three values that onCreate and onViewCreated read back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle oBundle) {

        oBundle.putSerializable("ARG.search_query", searchQuery);
        oBundle.putSerializable("ARG.select", selected);
        oBundle.putSerializable("ARG.contain", containSet);

        super.onSaveInstanceState(oBundle);
    }

    /**
     * Restores selection and checked keys (saved state first, then arguments), creates the lists
     * and adapter, reports the restored or empty selection, and only then loads suppliers, because
     * loadSuppliers and refreshList need allSuppliers, filteredSuppliers, adapter and recyclerView
     * to exist.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        Bundle args = savedInstanceState;

        if (args == null) {

            args = getArguments();
        }

        if (args != null) {

            selected = (TypeSelect) args.getSerializable("ARG.select");
            containSet = (HashSet) args.getSerializable("ARG.contain");
        }

        final FrgListSupplier oActivity = this;
        view.findViewById(R.id.fab).setOnClickListener(clickedView -> oActivity.onAddClick(clickedView));

        emptyLayout = view.findViewById(R.id.lay_empty);

        if (emptyLayout != null) {

            emptyLayout.setVisibility(View.GONE);
            emptyText = emptyLayout.findViewById(R.id.tv_empty);
            emptyImage = emptyLayout.findViewById(R.id.iv_empty);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(App.getAppContext());
        recyclerView.setLayoutManager(layoutManager);

        allSuppliers = new ArrayList();
        filteredSuppliers = new ArrayList();

        adapter = new AdapterSupplierListSwipe(filteredSuppliers, this);
        adapter.setCheckedKeys(containSet);
        recyclerView.setAdapter(adapter);

        // Any scroll state change clears the adapter selection; the focus listener below does the
        // same when a selection exists.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {

                adapter.removeSelected();
            }
        });

        recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focus) {

                if (recyclerView != null && adapter.hasSelection()) {

                    adapter.removeSelected();
                }
            }
        });

        // Reports the restored selection before loading, so the listener has it even if the load
        // later finds it gone and ensureSelection replaces it.
        if (selected != null) {

            if (listener != null) {

                listener.onTypeSelected(107, selected);
            }

            adapter.setSelectedId(selected.getName());
        } else {

            if (listener != null) {

                listener.onTypeSelected(107, new
                        TypeSelect(Enums.Selects.SUPPLIER, null));
            }
        }

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                loadSuppliers(true);
            }
        });

        loadSuppliers(true);

        // While the learning preference is true, the learning sheet opens every time the view is
        // created.
        if (App.getPreferences().getBoolean("screen_learning_list_supplier", false)) {

            showBottomSheet(R.id.ll_bs_display_learn);
        }
    }

    /**
     * Branches on position: a negative value clears the selection if it names this supplier and
     * reports code 107 with an empty TypeSelect; 0 selects the supplier only when nothing is
     * selected, marks it in the adapter and reports code 107; any other value replaces the
     * selection without touching the adapter and reports code 105. A null object reports an empty
     * selection with code 107.
     */
    @Override
    public void onItemClick(View view, int position, Object object) {

        if (object instanceof CstObjSupplier) {

            if (position < 0) {

                if (selected != null && selected.getName().equals(((CstObjSupplier) object)
                        .getId())) {

                    selected = null;

                    if (listener != null) {

                        listener.onTypeSelected(107, new
                                TypeSelect(Enums.Selects.SUPPLIER, null));
                    }
                }
            } else {

                if (position == 0) {
                    if (selected == null) {
                        // Not selected
                        selected = new TypeSelect(Enums.Selects.SUPPLIER,
                                (CstObjSupplier) object);

                        adapter.setSelectedId(selected.getName());

                        if (listener != null) {

                            listener.onTypeSelected(107,
                                    selected);
                        }
                    }
                } else {
                    selected = new TypeSelect(Enums.Selects.SUPPLIER, (CstObjSupplier) object);

                    if (listener != null) {

                        listener.onTypeSelected(105, selected);
                    }
                }
            }
        }

        if (object == null) {

            if (listener != null) {

                listener.onTypeSelected(107, new
                        TypeSelect(Enums.Selects.SUPPLIER, null));
            }
        }
    }

    /**
     * Returning false leaves the SearchView to perform its default action after the list is
     * filtered.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        filterByQuery(query);

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        filterByQuery(newText);

        return false;
    }

    /**
     * Clears the filter when the search closes; returning false lets the view clear its text and
     * collapse as usual.
     */
    @Override
    public boolean onClose() {

        filterByQuery("");

        return false;
    }
}
