/*
 * Shows the logged-in account's non-deleted stores in a swipe-refreshable list, keeps one store
 * selected and reports selection changes to the parent's listener. onViewCreated builds the views,
 * restores the selection and checked keys from saved state or arguments, then calls reloadStores,
 * which fills the shared `stores` list. updateViews then sorts that list, redraws the adapter,
 * requests stock figures and makes sure a valid store is selected. A broadcast receiver registered
 * in onCreate patches the list in place from incoming intents. `stores` and `adapter` are created
 * in onViewCreated, so the methods that use them need that step to have run first.
 */
package com.mellelor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.AdapterStoreListNonSwipe;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.lib.LibErrors;
import com.mellelor.types.Enums.Selects;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;

public class FrgListStore extends FrgParent implements IntrOnRecyclerItemClickListener {
    /**
     * Used both as the request tag passed to getStock and as the log tag.
     */
    public static final String TAG = "FrgListStore";
    private View emptyLayout;
    private TextView emptyText;
    private ImageView emptyImage;
    private AdapterStoreListNonSwipe adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The same list instance is handed to the adapter, so it is changed in place and each change
     * must be followed by an adapter notify, usually through updateViews.
     */
    private ArrayList<CstObjStore> stores;
    /**
     * Restored from the saved state or arguments, passed to the adapter as its checked keys, and
     * saved back in onSaveInstanceState.
     */
    private HashSet containSet;

    /**
     * Holds the selected store; its name is compared with store ids to find the matching store.
     */
    protected TypeSelect selection = null;

    public static FrgListStore newInstance() {
        return new FrgListStore();
    }

    /**
     * Sorting comes before ensureSelection, so a missing selection falls back to the first store
     * in sorted order.
     */
    public void updateViews() {
        Collections.sort(stores);
        adapter.notifyDataSetChanged();
        // Stock figures are requested only when there is at least one store to attach them to.
        if (stores.size() > 0) loadStoreStats();
        ensureSelection();
        if (stores.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            if (emptyLayout != null) {
                if (emptyText != null) {
                    emptyText.setText(stores.isEmpty() ? R.string.title_empty_list_store : R.string.empty_result);
                }
                if (emptyImage != null) {
                    emptyImage.setImageResource(stores.isEmpty() ? R.drawable.nd_shop_new : R.drawable.mpt_results);
                }
                emptyLayout.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            if (emptyLayout != null) emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The reload flag goes straight to getStoreMapLogged; true is used for the first load and for
     * pull-to-refresh, false for the broadcast-driven refresh.
     */
    public void reloadStores(boolean reload) {
        stores.clear();
        for (CstObjStore store : UtilsNetwork.getStoreMapLogged(reload).values()) {
            // Stores flagged as deleted are skipped, so they never reach the adapter.
            if (!store.isDeleted()) stores.add(store);
        }
        if (refreshLayout != null) refreshLayout.setRefreshing(false);
        // While the adapter holds a selected item the list data is already replaced but the views
        // are not refreshed.
        if (!adapter.hasSelection()) updateViews();
    }

    /**
     * Fetches per-store figures and writes them onto the cached store objects, then redraws the
     * list; the stores are not re-sorted here.
     */
    public void loadStoreStats() {
        UtilsHttpHelper.ResponseJSON response = new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onSuccess(JSONObject result) {
                if (result != null && result.optBoolean("status", false)) {
                    JSONObject stats = result.optJSONObject("data");
                    if (stats == null) return;
                    for (CstObjStore store : stores) {
                        if (store == null) continue;
                        // Figures are keyed by store id inside the data object.
                        JSONObject stat = stats.optJSONObject(store.getId());
                        // Stores with no entry are reset to zero, so figures from an earlier
                        // response do not remain on screen.
                        if (stat == null) {
                            store.setOpeningBalance(0.0);
                            store.setClosingBalance(0.0);
                            store.setMinBalance(0.0);
                        } else {
                            // count fills the opening balance, cost the closing balance and price
                            // the minimum balance, each defaulting to 0 when absent.
                            store.setOpeningBalance(stat.optDouble("count", 0));
                            store.setClosingBalance(stat.optDouble("cost", 0));
                            store.setMinBalance(stat.optDouble("price", 0));
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // A null result is reported with error code 0.
                    LibErrors.dispatchError(result != null ? result.optInt("error", 0) : 0, null);
                }
            }

            @Override
            public void onError(String innerException) {
                UtilsLog.logError(TAG, innerException);
                LibErrors.dispatchErrorMessage(innerException, null);
            }
        };
        UtilsHttpHelper.getStock(TAG, response);
    }

    /**
     * When the incoming store is marked default, the default flag is cleared on every cached
     * store, so after it is added or swapped in it is the only default.
     */
    public void clearOtherSelections(CstObjStore selection) {
        if (selection.isDefault()) {
            for (CstObjStore store : stores) {
                store.setDefault(false);
            }
        }
    }

    /**
     * Example: selection name "s2" with stores s1 and s3 loaded finds no match, clears the
     * selection, then selects s1 and reports it with code 107. If the list is empty, an empty
     * STORE selection is reported instead.
     */
    public void ensureSelection() {
        if (selection != null) {
            boolean selected = false;
            for (CstObjStore store : stores) {
                if (store.getId().equals(selection.getName())) {
                    selected = true;
                    break;
                }
            }
            if (!selected) selection = null;
        }
        if (selection == null) {
            if (!stores.isEmpty()) {
                // The selection wraps a new CstObjStore built from the first store rather than the
                // list entry itself.
                selection = new TypeSelect(Selects.STORE, new CstObjStore(stores.get(0)));
                adapter.setSelectedId(selection.getName());
                if (listener != null) listener.onTypeSelected(107, selection);
            } else {
                if (listener != null) listener.onTypeSelected(107, new TypeSelect(Selects.STORE, null));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(R.string.mi_store);
        // Reacts only to intents whose key_type is 6; the utils action reloads the whole list, and
        // any other action edits one store in place.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int type = intent.getIntExtra("key_type", 0);
                int status = intent.getIntExtra("key_status", 0);
                int action = intent.getIntExtra("key_action", 0);
                if (type != 6) return;
                String intentName = intent.getAction();
                // A reload with false takes the store map without forcing a fresh load.
                if (intentName.equals("com.mellelor.utils")) {
                    reloadStores(false);
                    return;
                }
                CstObjStore store = null;
                try {
                    // A missing or mistyped extra leaves store null, and the intent is then
                    // ignored.
                    store = (CstObjStore) intent.getSerializableExtra("key_object");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (store == null) return;
                // Only status 2 is acted on; other status values are ignored.
                if (status == 2) {
                    clearOtherSelections(store);
                    // Action 2 replaces the store with the same id; when no id matches, nothing
                    // changes.
                    if (action == 2) {
                        for (int i = 0; i < stores.size(); i++) {
                            if (stores.get(i).getId().equals(store.getId())) {
                                stores.set(i, store);
                                updateViews();
                                break;
                            }
                        }
                    } else if (action == 1) {
                        // Action 1 appends the store, lets updateViews sort it into place, then
                        // forces a fresh load of the store map without using its result.
                        stores.add(store);
                        updateViews();
                        UtilsNetwork.getStoreMapLogged(true);
                    } else if (action == 3) {
                        // Action 3 removes only the first store with a matching id and returns
                        // straight away.
                        UtilsNetwork.getStoreMapLogged(true);
                        for (int i = 0; i < stores.size(); i++) {
                            if (stores.get(i).getId().equals(store.getId())) {
                                stores.remove(i);
                                if (!adapter.hasSelection()) updateViews();
                                return;
                            }
                        }
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.mellelor.jobs");
        IntentFilter dataFilter = new IntentFilter("com.mellelor.utils");

        // From API 26 the flags overload is used so the receiver is registered as not exported;
        // the same receiver serves both filters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            getContext().registerReceiver(receiver, dataFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, intentFilter);
            getContext().registerReceiver(receiver, dataFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_list_with_add, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v("AAA", "onPause()>>");
        // Leaving the screen clears any item selection held by the adapter.
        if (recyclerView != null && adapter.hasSelection()) {
            adapter.removeSelected();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle savedState) {
        savedState.putSerializable("ARG.select", selection);
        savedState.putSerializable("ARG.contain", containSet);
        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // On first creation there is no saved state, so the fragment arguments supply the
        // selection and checked keys.
        if (savedInstanceState == null) savedInstanceState = getArguments();
        if (savedInstanceState != null) {
            selection = (TypeSelect) savedInstanceState.getSerializable("ARG.select");
            containSet = (HashSet) savedInstanceState.getSerializable("ARG.contain");
        }
        root.findViewById(R.id.fab)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            Bundle extras = new Bundle();
                            // The add button sends code 112 with an empty bundle.
                            listener.onFragmentResult(112, extras);
                        }
                    }
                });
        emptyLayout = root.findViewById(R.id.lay_empty);
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.GONE);
            emptyText = emptyLayout.findViewById(R.id.tv_empty);
            emptyImage = emptyLayout.findViewById(R.id.iv_empty);
        }
        recyclerView = root.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(App.getAppContext());
        recyclerView.setLayoutManager(layoutManager);

        stores = new ArrayList<>();
        // The fragment is the adapter's click listener, so taps come back through onItemClick.
        adapter = new AdapterStoreListNonSwipe(stores, this);

        adapter.setCheckedKeys(containSet);
        recyclerView.setAdapter(adapter);

        //add listener handle removing selection
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                adapter.removeSelected();
            }
        });

        recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (recyclerView != null && adapter.hasSelection()) {
                    adapter.removeSelected();
                }
            }
        });

        // A restored selection is reported and highlighted before the stores load; ensureSelection
        // checks it against the loaded list later.
        if (selection != null) {
            if (listener != null) {
                listener.onTypeSelected(107, selection);
            }
            adapter.setSelectedId(selection.getName());
        } else if (listener != null) {
            listener.onTypeSelected(107, new TypeSelect(Selects.STORE, null));
        }

        refreshLayout = root.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadStores(true);
            }
        });

        // The first load always forces a fresh store map.
        reloadStores(true);
    }

    @Override
    public void onItemClick(View view, int position, Object object) {
        if (object instanceof CstObjStore) {
            if (position < 0) {
                if(selection != null && (selection.getName().equals(((CstObjStore) object).getId()))){
                    selection = null;
                    if (listener != null) {
                        listener.onTypeSelected(107, new TypeSelect(Selects.STORE, null));
                    }
                }
            } else if (position == 0) {
                if (selection == null) {
                    this.selection = new TypeSelect(Selects.STORE, (CstObjStore) object);
                    adapter.setSelectedId(selection.getName());
                    if (listener != null) {
                        listener.onTypeSelected(107, selection);
                    }
                }
            } else {
                this.selection = new TypeSelect(Selects.STORE, (CstObjStore) object);
                if (listener != null) {
                    listener.onTypeSelected(105, selection);
                }
            }
        }
        // A null item reports an empty STORE selection with code 107.
        if (object == null) {
            if (listener != null) {
                listener.onTypeSelected(107, new TypeSelect(Selects.STORE, null));
            }
        }
    }

}
