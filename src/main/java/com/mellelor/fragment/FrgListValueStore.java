/*
 * Shows stock quantity, sale value and cost totals for a set of product ids, first summed over all
 * stores and then broken down store by store. newInstance packs the ids and a subgroup flag into
 * arguments, and onViewCreated reads them back, preferring saved state. It then builds the adapter
 * over items and calls reloadItems, which recomputes every row from UtilsNetwork data;
 * swipe-to-refresh repeats that call.
 */
package com.mellelor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.AdapterValueStoreList;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstobj.CstObjValueStore;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.UtilsNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class FrgListValueStore extends FrgParent implements IntrOnRecyclerItemClickListener {

    /* ToolBar */
    private Toolbar toolbar;
    /* Listas */
    private ArrayList items;
    /**
     * Product ids used as keys into UtilsNetwork.getProducts(); reloadItems calls methods on each
     * lookup result, so every id must resolve to a product.
     */
    private HashSet selectedIds;
    /**
     * Passed to the adapter through setShowSubgroup, then saved and restored together with the
     * ids.
     */
    private boolean showSubgroup = false;
    /* Layout */
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView.LayoutManager layoutManager;
    /* Adapters */
    private AdapterValueStoreList adapter;

    /**
     * Both values go into arguments under the same keys that onSaveInstanceState writes, so
     * onViewCreated reads them the same way from either source.
     */
    public static FrgListValueStore newInstance(HashSet data, boolean subgroup) {

        FrgListValueStore fragment = new FrgListValueStore();

        Bundle args = new Bundle();
        args.putSerializable("ARG.data", data);
        args.putSerializable("info_subgroup", subgroup);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Redraws every row; reloadItems calls it after rebuilding items in place.
     */
    public void refreshAdapter() {

        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds items in place: row 0 holds only the count of selected ids in its limit, row 1 the
     * totals over all stores, then one row per non-deleted store from getStoreMapLogged(api).
     * Example: one product with store total 4, price 2.5 and cost 1.5 gives row 1 a limit of 4,
     * value 10 and cost 6.
     */
    public void reloadItems(boolean api) {

        items.clear();
        CstObjValueStore subtotalTitle = new CstObjValueStore();
        subtotalTitle.setLimit((double) selectedIds.size());
        items.add(subtotalTitle);
        CstObjValueStore subtotal = new CstObjValueStore();
        Double totalLimit = 0d;
        Double value = 0d;
        Double cost = 0d;

        for (Iterator iterator = selectedIds.iterator(); iterator.hasNext(); ) {

            String selected = (String) iterator.next();
            CstObjProduct entry = (CstObjProduct) UtilsNetwork.getProducts().get(selected);
            totalLimit += entry.getStoreTotal();
            value += (entry.getStoreTotal() * entry.getPrice());
            cost += (entry.getStoreTotal() * entry.getCost());
        }

        subtotal.setLimit(totalLimit);
        subtotal.setValue(value);
        subtotal.setCost(cost);

        items.add(subtotal);

        for (Object o : UtilsNetwork.getStoreMapLogged(api).values()) {

            CstObjStore item = (CstObjStore) o;

            if (item.isDeleted()) {

                continue;
            }

            CstObjValueStore store = new CstObjValueStore();
            store.setName(item.getName());

            Double totalLimitS = 0d;
            Double valueS = 0d;
            Double costS = 0d;

            for (Iterator iterator = selectedIds.iterator(); iterator.hasNext(); ) {

                String selected = (String) iterator.next();
                CstObjProduct entry = (CstObjProduct) UtilsNetwork.getProducts().get(selected);

                // Store rows use that store's stock and its store-specific price, while cost uses
                // the product's single cost for every store.
                totalLimitS += entry.getStockFor(item.getId());
                valueS += (entry.getStockFor(item.getId()) * entry.getStorePrice(item.getId()));
                costS += (entry.getStockFor(item.getId()) * entry.getCost());
            }

            store.setLimit(totalLimitS);
            store.setValue(valueS);
            store.setCost(costS);

            items.add(store);
        }

        if (swipeRefresh != null) {

            swipeRefresh.setRefreshing(false);
        }
        refreshAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frg_list_value_store, container, false);
        return view;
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

    /**
     * Writes the ids and the flag under the argument keys, so a recreated view reads the same
     * values whichever source it uses.
     */
    @Override
    public void onSaveInstanceState(Bundle oBundle) {

        oBundle.putSerializable("ARG.data", selectedIds);
        oBundle.putBoolean("info_subgroup", showSubgroup);
        super.onSaveInstanceState(oBundle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // When the layout has its own toolbar, it becomes the activity's action bar, with an up
        // arrow and the value-store title.
        toolbar = (Toolbar) view.findViewById(R.id.toolbar_detail);

        if (toolbar != null) {

            AppCompatActivity oActivity = (AppCompatActivity) getActivity();
            oActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = oActivity.getSupportActionBar();
            if (actionBar != null) {

                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.title_act_value_store);
            }
        }

        Bundle args = savedInstanceState;

        if (args == null) {

            args = getArguments();
        }

        if (args != null) {

            selectedIds = (HashSet) args.getSerializable("ARG.data");
            showSubgroup = args.getBoolean("info_subgroup");
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(App.getAppContext());
        recyclerView.setLayoutManager(layoutManager);

        items = new ArrayList();

        adapter = new AdapterValueStoreList(items, this);
        adapter.setShowSubgroup(showSubgroup);
        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // Refresh rebuilds all rows with the api flag off, the same call as the first load
                // below.
                reloadItems(false);
            }
        });

        reloadItems(false);
    }

    /**
     * Only a null item leads to an action: the listener gets code 107 with an empty STORE
     * selection.
     */
    @Override
    public void onItemClick(View view, int position, Object o) {

        if (o instanceof CstObjStore) {

        }

        if (o == null) {

            if (listener != null) {

                listener.onTypeSelected(107, new
                        TypeSelect(Enums.Selects.STORE, null));
            }
        }
    }
}
