/*
 * Shows a swipeable list of the registers that are not deleted, each filled in with its store,
 * accounts and staff before it is displayed. loadRegisters rebuilds the shared registers list from
 * UtilsNetwork and calls loadStore, loadAccounts and loadStaff for each register. The store and
 * account lookups may start HTTP requests. Their callbacks update the same register object later
 * and refresh its row by looking it up again in registers. A broadcast receiver registered in
 * onCreate reloads, replaces, inserts or removes registers for type 12 intents, and
 * pull-to-refresh forces a reload. onCreate builds the adapter and list that onViewCreated then
 * attaches to the RecyclerView.
 */
package com.mellelor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.posservice.app.R;

import com.mellelor.adapters.AdapterRegisterListSwipe;
import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjRegister;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.lib.LibErrors;
import com.mellelor.lib.LibSort;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FrgListRegister extends FrgParent {
    /**
     * Used as the log tag and as the request tag, so that onStop can cancel every request started
     * by loadStore and loadAccounts.
     */
    public static final String TAG;
    private AdapterRegisterListSwipe adapter;
    private LinearLayoutManager layoutManager;
    /**
     * The same list object is handed to the adapter in onCreate, and afterwards it is only changed
     * in place (cleared, added to, set, removed from), never reassigned.
     */
    private ArrayList registers;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    public static FrgListRegister newInstance() {
        return newInstance(null);
    }

    /**
     * A null bundle becomes an empty one, so getArguments is never null in onCreate; callers can
     * put a serializable list under "ARG.registers" to prefill the list.
     */
    public static FrgListRegister newInstance(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        FrgListRegister frgListRegister = new FrgListRegister();
        frgListRegister.setArguments(bundle);
        return frgListRegister;
    }

    /**
     * Guarded because loadRegisters can run from the broadcast receiver before onViewCreated has
     * set refreshLayout.
     */
    private void setRefreshing(boolean refreshing) {
        SwipeRefreshLayout swipeRefreshLayout = this.refreshLayout;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    /**
     * Rebuilds the register's account map with only its existing keys, taking values from the
     * cached accounts, so an uncached id maps to null. Example: keys A and B with only A cached
     * gives {A: accA, B: null}, and one getAccounts request is then issued to fill B.
     */
    private void loadAccounts(final CstObjRegister cstObjRegister) {
        HashMap cachedAccounts = UtilsNetwork.getCachedAccounts();
        final HashMap accountMap = new HashMap();
        for (String accountId : (Set<String>) cstObjRegister.getAccountMap().keySet()) {
            accountMap.put(accountId, (CstObjAccount) cachedAccounts.get(accountId));
        }
        cstObjRegister.setAccountMap(accountMap);
        if (this.adapter != null) {
            // The guard skips the notify when the register is not in the list, which is the case
            // on the loadRegisters path because that method adds the register to a just-cleared
            // list only after this call.
            int indexOf = this.registers.indexOf(cstObjRegister);
            if (indexOf >= 0) {
                this.adapter.notifyItemChanged(indexOf);
            }
        }
        // Fetch the accounts from the server once if any of them is missing locally
        for (Map.Entry entry : (Set<Map.Entry>) accountMap.entrySet()) {
            // An account with an empty id counts as missing, the same as one absent from the
            // cache.
            if (entry.getValue() == null || TextUtils.isEmpty(((CstObjAccount) entry.getValue()).getId())) {
                UtilsHttpHelper.getAccounts(TAG, new UtilsHttpHelper.ResponseJSON() {

                    @Override // com.mellelor.utils.UtilsHttpHelper.ResponseJSON
                    public void onError(String str) {
                        UtilsLog.logError(FrgListRegister.TAG, str);
                        LibErrors.dispatchErrorMessage(str, null);
                    }

                    @Override // com.mellelor.utils.UtilsHttpHelper.ResponseJSON
                    public void onSuccess(JSONObject jSONObject) {
                        Log.d(FrgListRegister.TAG, "onResponseJSON: getAccounts" + jSONObject);
                        // A null response or a false "status" is dispatched as an error code,
                        // using 0 when there is no object to read "error" from.
                        if (jSONObject == null || !jSONObject.optBoolean("status", false)) {
                            LibErrors.dispatchError(jSONObject != null ? jSONObject.optInt("error", 0) : 0, null);
                            return;
                        }
                        JSONArray optJSONArray = jSONObject.optJSONArray("data");
                        if (optJSONArray != null) {
                            int length = optJSONArray.length();
                            for (int i = 0; i < length; i++) {
                                CstObjParrent cstObjAccount = CstObjAccount.fromJson(optJSONArray.optJSONObject(i));
                                // Only keys already in the map are replaced, so accounts in the
                                // response that belong to other registers are ignored.
                                if (cstObjAccount != null && accountMap.containsKey(cstObjAccount.getId())) {
                                    accountMap.put(cstObjAccount.getId(), cstObjAccount);
                                }
                            }
                            cstObjRegister.setAccountMap(accountMap);
                            // The position is looked up again because by the time the response
                            // arrives the list may have been rebuilt or the register removed.
                            if (FrgListRegister.this.adapter != null) {
                                int indexOf = FrgListRegister.this.registers.indexOf(cstObjRegister);
                                if (indexOf >= 0) {
                                    FrgListRegister.this.adapter.notifyItemChanged(indexOf);
                                }
                            }
                        }
                    }
                });
                // Only one request is made per register, however many accounts are missing,
                // because the callback scans the whole returned array and fills every matching
                // key.
                break;
            }
        }
    }

    /**
     * Clears and refills the given list, which callers always pass as registers, with the
     * non-deleted registers from UtilsNetwork. reload is passed straight through to getRegisters.
     * The list is then sorted by ascending register number and the spinner is stopped.
     */
    private void loadRegisters(ArrayList arrayList, AdapterRegisterListSwipe adapterRegisterListSwipe, boolean reload) {
        arrayList.clear();
        for (CstObjRegister cstObjRegister : (Collection<CstObjRegister>) UtilsNetwork.getRegisters(reload).values()) {
            if (!cstObjRegister.isDeleted()) {
                loadStore(cstObjRegister);
                loadAccounts(cstObjRegister);
                loadStaff(cstObjRegister);
                arrayList.add(cstObjRegister);
            }
        }
        adapterRegisterListSwipe.sortItems(LibSort.registerNumberAscending);
        setRefreshing(false);
    }

    /**
     * A register without a store id is left untouched. Otherwise the cached store is set first,
     * which may be null, and the register's needsStore decides whether a network fetch follows.
     */
    private void loadStore(final CstObjRegister cstObjRegister) {
        String storeId = cstObjRegister.getStoreId();
        if (!TextUtils.isEmpty(storeId)) {
            cstObjRegister.setStore((CstObjStore) UtilsNetwork.getStores().get(storeId));
            if (cstObjRegister.needsStore()) {
                UtilsHttpHelper.getStore(TAG, storeId, new UtilsHttpHelper.ResponseJSON() {

                    @Override // com.mellelor.utils.UtilsHttpHelper.ResponseJSON
                    public void onError(String str) {
                        UtilsLog.logError(FrgListRegister.TAG, str);
                        LibErrors.dispatchErrorMessage(str, null);
                    }

                    @Override // com.mellelor.utils.UtilsHttpHelper.ResponseJSON
                    public void onSuccess(JSONObject jSONObject) {
                        UtilsLog.logDebug(FrgListRegister.TAG, "getStore: " + jSONObject);
                        if (jSONObject == null || !jSONObject.optBoolean("status", false)) {
                            LibErrors.dispatchError(jSONObject != null ? jSONObject.optInt("error", 0) : 0, null);
                            return;
                        }
                        // The store is replaced only when "data" is present; a successful response
                        // without it leaves the cached value in place.
                        JSONObject optJSONObject = jSONObject.optJSONObject("data");
                        if (optJSONObject != null) {
                            cstObjRegister.setStore(CstObjStore.fromJson(optJSONObject));
                            if (FrgListRegister.this.adapter != null) {
                                int indexOf = FrgListRegister.this.registers.indexOf(cstObjRegister);
                                if (indexOf >= 0) {
                                    FrgListRegister.this.adapter.notifyItemChanged(indexOf);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs synchronously: each user entry whose key is found in the static staff JSON is replaced
     * by the parsed staff, and entries that parse to null keep their old value. Replacing values
     * of existing keys is not a structural change to the HashMap, so the iteration can continue.
     */
    private void loadStaff(CstObjRegister cstObjRegister) {
        JSONObject jSONObject = UtilsStatic.getStaff();
        if (jSONObject != null) {
            HashMap map = cstObjRegister.getUserMap();
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                CstObjStaff cstObjStaff = CstObjStaff.fromJson(jSONObject.optJSONObject((String) entry.getKey()));
                if (cstObjStaff != null) {
                    map.put((String) entry.getKey(), cstObjStaff);
                }
            }
            cstObjRegister.setUserMap(map);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Saved instance state takes precedence over the arguments, and an empty list is used when
        // neither holds "ARG.registers".
        if (bundle == null) {
            bundle = getArguments();
        }
        if (bundle != null) {
            this.registers = (ArrayList) bundle.getSerializable("ARG.registers");
        }
        if (this.registers == null) {
            this.registers = new ArrayList();
        }
        this.adapter = new AdapterRegisterListSwipe(this.registers, new IntrOnRecyclerItemClickListener<CstObjRegister>() {

            @Override
            public void onItemClick(View view, int i, CstObjRegister cstObjRegister) {
                // A negative position is ignored, so no selection is reported for it.
                if (FrgListRegister.this.listener != null && i >= 0) {
                    FrgListRegister.this.listener.onTypeSelected(105, new TypeSelect(Enums.Selects.REGISTER, cstObjRegister));
                }
            }
        });
        // 1 is LinearLayoutManager's vertical orientation, not reversed.
        this.layoutManager = new LinearLayoutManager(getContext(), 1, false);
        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                CstObjRegister cstObjRegister;
                int typeId = intent.getIntExtra("key_type", 0);
                int status = intent.getIntExtra("key_status", 0);
                int action = intent.getIntExtra("key_action", 0);
                // Intents of any other type are ignored. Because one receiver serves both actions,
                // the action string decides whether to reload or to apply a single-register
                // change.
                if (typeId == 12) {
                    // A utils broadcast reloads from the cache without forcing a network fetch.
                    if (intent.getAction().equals("com.mellelor.utils")) {
                        FrgListRegister frgListRegister = FrgListRegister.this;
                        frgListRegister.loadRegisters(frgListRegister.registers, FrgListRegister.this.adapter, false);
                        return;
                    }
                    // A failed deserialization is treated like a missing object, so nothing
                    // changes.
                    try {
                        cstObjRegister = (CstObjRegister) intent.getSerializableExtra("key_object");
                    } catch (Exception e) {
                        e.printStackTrace();
                        cstObjRegister = null;
                    }
                    // Only status 2 is acted on. Action 2 replaces the first register with the
                    // same id and refreshes its row, and when no id matches nothing happens.
                    if (cstObjRegister != null && status == 2) {
                        if (action == 2) {
                            int size = FrgListRegister.this.registers.size();
                            int i = 0;
                            while (true) {
                                if (i < size) {
                                    if (((CstObjRegister) FrgListRegister.this.registers.get(i)).getId().equals(cstObjRegister.getId())) {
                                        FrgListRegister.this.registers.set(i, cstObjRegister);
                                        FrgListRegister.this.adapter.notifyItemChanged(i);
                                        return;
                                    } else {
                                        i++;
                                    }
                                } else {
                                    return;
                                }
                            }
                        } else if (action == 1) {
                            // A new register is inserted at the top unsorted, and
                            // getRegisters(true) is called with its result discarded.
                            FrgListRegister.this.registers.add(0, cstObjRegister);
                            FrgListRegister.this.adapter.notifyItemInserted(0);
                            UtilsNetwork.getRegisters(true);
                        } else if (action == 3) {
                            // The cache reload is requested before the first register with a
                            // matching id is removed from the list.
                            UtilsNetwork.getRegisters(true);
                            int size = FrgListRegister.this.registers.size();
                            int i = 0;
                            while (true) {
                                if (i < size) {
                                    if (((CstObjRegister) FrgListRegister.this.registers.get(i)).getId().equals(cstObjRegister.getId())) {
                                        FrgListRegister.this.registers.remove(i);
                                        FrgListRegister.this.adapter.notifyItemRemoved(i);
                                        return;
                                    } else {
                                        i++;
                                    }
                                } else {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        };
        IntentFilter jobsFilter = new IntentFilter("com.mellelor.jobs");
        IntentFilter utilsFilter = new IntentFilter("com.mellelor.utils");
        // On API 26 and later the overload that takes flags is used. The return skips the
        // registration without flags below, so each action is registered only once.
        if (Build.VERSION.SDK_INT >= 26) {
            getContext().registerReceiver(this.receiver, jobsFilter, Context.RECEIVER_NOT_EXPORTED);
            getContext().registerReceiver(this.receiver, utilsFilter, Context.RECEIVER_NOT_EXPORTED);
            return;
        }
        getContext().registerReceiver(this.receiver, jobsFilter);
        getContext().registerReceiver(this.receiver, utilsFilter);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.frg_list_register, viewGroup, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onStop() {
        super.onStop();
        // Pending HTTP requests tagged with TAG are cancelled, and any swipe selection left in the
        // adapter is resolved through deleteSelected, as also happens on scroll and on focus
        // change.
        UtilsHttpHelper.cancelRequests(TAG);
        AdapterRegisterListSwipe adapterRegisterListSwipe = this.adapter;
        if (adapterRegisterListSwipe != null && adapterRegisterListSwipe.hasSelection()) {
            this.adapter.deleteSelected();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                FrgListRegister frgListRegister = FrgListRegister.this;
                frgListRegister.loadRegisters(frgListRegister.registers, FrgListRegister.this.adapter, true);
            }
        });
        this.recyclerView = (RecyclerView) view.findViewById(R.id.list);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // setHasFixedSize(true) lets RecyclerView skip re-measuring itself when its items change.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override // androidx.recyclerview.widget.RecyclerView.OnScrollListener
            public void onScrollStateChanged(RecyclerView recyclerView, int i) {
                if (FrgListRegister.this.adapter != null && FrgListRegister.this.adapter.hasSelection()) {
                    FrgListRegister.this.adapter.deleteSelected();
                }
            }
        });
        this.recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean z) {
                if (FrgListRegister.this.adapter != null && FrgListRegister.this.adapter.hasSelection()) {
                    FrgListRegister.this.adapter.deleteSelected();
                }
            }
        });
        // Loading only when the list is empty keeps a list passed in the arguments or restored
        // from saved state.
        if (this.registers.isEmpty()) {
            loadRegisters(this.registers, this.adapter, false);
        }
        // The floating button reports result 128 with an empty bundle to the host listener.
        view.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (FrgListRegister.this.listener != null) {
                    FrgListRegister.this.listener.onFragmentResult(128, new Bundle());
                }
            }
        });
    }

    static {
        // TAG is assigned in the static initializer, so it is set before any instance or callback
        // uses it.
        TAG = "FrgListRegister";
    }
}
