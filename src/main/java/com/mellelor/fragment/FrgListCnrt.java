/*
 * Shows a searchable, selectable list of suppliers, clients, accounts, staff, stores and
 * registers, picked by integer type codes, and reports a tapped item to the host listener.
 * loadObjects rebuilds list and typeMap from UtilsNetwork for every requested code. filterList
 * then refills filteredList, which the adapter shares by reference, so each reload is followed by
 * filterList. A broadcast receiver, setType/setTypes and first view creation all run that same
 * reload-then-filter pair. Swipe-to-refresh only starts background jobs.
 */
package com.mellelor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.AdapterCntrListSelect;
import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjRegister;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.lib.LibSort;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsNetwork;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FrgListCnrt extends com.mellelor.fragment.FrgParent {

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;

    private AdapterCntrListSelect adapter;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Every object loaded for the current codes. Each code's batch is sorted on its own and
     * appended in the order of types.
     */
    private ArrayList list;
    private ArrayList filteredList; // Danh sách hiển thị (có thể là list hoặc list đã đc lọc)
    /**
     * Kept so that reloads from setType, the receiver or the view reapply the last search.
     */
    private String searchQuery = "";

    /**
     * Integer type codes. Each one picks a branch in loadObjects and a job in onRefresh; codes
     * with no branch add nothing.
     */
    protected ArrayList types;
    /**
     * Maps each loaded object to the code it was loaded under. The adapter receives it, and the
     * tap handler reads it to fill "ARG.type".
     */
    protected HashMap typeMap;
    /**
     * When non-empty, limits code 4 accounts to those linked to the register with this id.
     */
    private String registerId;


    /**
     * Scrolls to the top because filterList moves selected items to index 0. That move only
     * happens on the next filterList call, not here.
     */
    public void scrollAndSelect(CstObjParrent cstObjParrent) {
        recyclerView.scrollToPosition(0);
        adapter.addSelected(cstObjParrent);
    }

    /**
     * Case-insensitive match on the name; a client whose name misses can still match through
     * matchesSearch. Example: query "An" becomes "an", so "Bank" matches because "bank" contains
     * "an".
     */
    public void filterList(String query) {
        searchQuery = query;
        filteredList.clear();

        if (TextUtils.isEmpty(query)) {
            // An empty or null query shows every loaded entry, including entries with no name,
            // which the non-empty branch drops.
            filteredList.addAll(list);
        } else {
            // Locale.US is used on both sides so matching does not depend on the device language's
            // case rules.
            String filterPattern = query.toLowerCase(Locale.US);

            for (Object obj : list) {
                CstObjParrent item = (CstObjParrent) obj;
                if (item != null && !TextUtils.isEmpty(item.getName())) {
                    boolean matches = false;

                    // Kiểm tra matching cơ bản với tên
                    if (item.getName().toLowerCase(Locale.US).contains(filterPattern)) {
                        matches = true;
                    }

                    // Kiểm tra mở rộng cho CstObjClient
                    if (!matches && item instanceof CstObjClient) {
                        // Reached only after the name check failed; it gets the already
                        // lower-cased pattern.
                        CstObjClient client = (CstObjClient) item;
                        if (client.matchesSearch(filterPattern)) {
                            matches = true;
                        }
                    }

                    if (matches) {
                        filteredList.add(item);
                    }
                }
            }
        }

        // Đưa đối tượng được chọn lên trên cùng, không thêm vào csdl
        Youter:
        for (CstObjParrent cstObjParrent : (List<CstObjParrent>) adapter.getSelected()) {
            // The first filtered entry with an equal name moves to index 0 and leaves the
            // adapter's selection. The labelled continue then stops scanning the changed
            // filteredList. With selections A then B both found, B ends on top.
            for (CstObjParrent parrent : (ArrayList<CstObjParrent>) filteredList) {
                if (parrent.getName().equals(cstObjParrent.getName())) {
                    filteredList.remove(parrent);
                    filteredList.add(0, parrent); // Add to the top
                    adapter.getSelected().remove(cstObjParrent);
                    continue Youter;
                }
            }
            // Reached only when no filtered entry matched by name. The object stays selected and
            // is recorded under type 0.
            typeMap.put(cstObjParrent, 0);
        }

        // Redraws in place: the adapter holds this same filteredList object.
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces all codes with one and reloads from the cache (online false), keeping the current
     * query.
     */
    public void setType(int type) {
        types.clear();
        types.add(type);
        loadObjects(false);
        filterList(searchQuery);
    }

    /**
     * The codes are copied into the existing types list, so later changes to tTypes do not reach
     * this fragment.
     */
    public void setTypes(ArrayList tTypes) {
        types.clear();
        types.addAll(tTypes);
        loadObjects(false);
        filterList(searchQuery);
    }


    /**
     * Clears list and typeMap, then fetches each code's objects with the given online flag. For
     * example, types [2, 1] yields name-sorted clients followed by name-sorted suppliers. It does
     * not touch filteredList or the adapter, so callers must run filterList next.
     */
    private void loadObjects(boolean online) {

        list.clear();
        typeMap.clear();

        ArrayList tmpList = new ArrayList();
        for (int type : (ArrayList<Integer>) types) {
            // One scratch list is reused, so it is emptied before each code.
            tmpList.clear();
            switch (type) {
                case 1:
                    for (CstObjSupplier obj : (Collection<CstObjSupplier>) UtilsNetwork.getSuppliers(online).values()) {
                        tmpList.add(obj);
                        typeMap.put(obj, type);
                    }
                    Collections.sort(tmpList, LibSort.parentNameAscending);
                    list.addAll(tmpList);
                    break;
                case 2:
                    for (CstObjClient obj : (Collection<CstObjClient>) UtilsNetwork.getClients(online).values()) {
                        tmpList.add(obj);
                        typeMap.put(obj, type);
                    }
                    Collections.sort(tmpList, LibSort.parentNameAscending);
                    list.addAll(tmpList);
                    break;
                case 4:
                    // tài khoản las tài khoản thanh toán cho quầy hiện tại
                    Set accountIds = new HashSet<>();
                    // With a register id, the account set is that register's main account plus its
                    // account-map keys. Registers are always read with online true here, whatever
                    // the argument.
                    if (!registerId.isEmpty()) {
                        for (CstObjRegister register : (Collection<CstObjRegister>) UtilsNetwork.getRegisters(true).values()) {
                            if (register.getId().equals(registerId)) {
                                accountIds.add(register.getAccount());
                                accountIds.addAll(register.getAccountMap().keySet());
                            }
                        }
                    }

                    for (CstObjAccount obj : (Collection<CstObjAccount>) UtilsNetwork.getAccounts(online).values()) {
                        if (!registerId.isEmpty()) {
                            if (accountIds.contains(obj.getId())) {
                                tmpList.add(obj);
                                typeMap.put(obj, type);
                            }
                        } else {
                            // Without a register id, every account except REGISTER accounts is
                            // kept.
                            if (obj.getAccountType().getType() != Enums.Accounts.REGISTER) {
                                tmpList.add(obj);
                                typeMap.put(obj, type);
                            }
                        }
                    }
                    // Uses the accounts' natural ordering, not the name comparator used for the
                    // other codes.
                    Collections.sort(tmpList);
                    list.addAll(tmpList);
                    break;
                case 32:
                    for (CstObjAccount obj : (Collection<CstObjAccount>) UtilsNetwork.getAccounts(online).values()) {
                        // Only BANK_ACCOUNT accounts. If codes 4 and 32 both load the same
                        // account, it is listed twice and typeMap keeps the later code.
                        if (obj.getAccountType().getType() == Enums.Accounts.BANK_ACCOUNT) {
                            tmpList.add(obj);
                            typeMap.put(obj, type);
                        }
                    }
                    Collections.sort(tmpList);
                    list.addAll(tmpList);
                    break;
                case 8:
                    for (CstObjStaff obj : (Collection<CstObjStaff>) UtilsNetwork.getStaffs(online).values()) {
                        // Stopped staff are left out.
                        if (!obj.isStopped()) {
                            tmpList.add(obj);
                            typeMap.put(obj, type);
                        }
                    }
                    Collections.sort(tmpList, LibSort.parentNameAscending);
                    list.addAll(tmpList);
                    break;
                case 16:
                    for (CstObjStore obj : (Collection<CstObjStore>) UtilsNetwork.getStores(online).values()) {
                        tmpList.add(obj);
                        typeMap.put(obj, type);
                    }
                    Collections.sort(tmpList, LibSort.parentNameAscending);
                    list.addAll(tmpList);
                    break;
                case 64:
                    for (CstObjRegister obj : (Collection<CstObjRegister>) UtilsNetwork.getRegisters(online).values()) {
                        tmpList.add(obj);
                        typeMap.put(obj, type);
                    }
                    Collections.sort(tmpList, LibSort.parentNameAscending);
                    list.addAll(tmpList);
                    break;

            }
        }
        // Stops the spinner that onRefresh turned on.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Wraps the single code in a list so both factories store "ARG.type" as an ArrayList, which
     * restoreState reads.
     */
    public static FrgListCnrt newInstanceForType(int type, String registerId) {
        FrgListCnrt frg = new FrgListCnrt();
        Bundle bundle = new Bundle();
        ArrayList list = new ArrayList();
        list.add(type);
        bundle.putSerializable("ARG.type", list);
        bundle.putSerializable("ARG.registerId", registerId);
        frg.setArguments(bundle);
        return frg;
    }

    /**
     * The given list goes into the bundle unchanged.
     */
    public static FrgListCnrt newInstanceForTypes(ArrayList types, String registerId) {
        FrgListCnrt frg = new FrgListCnrt();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARG.type", types);
        bundle.putSerializable("ARG.registerId", registerId);
        frg.setArguments(bundle);
        return frg;
    }

    /**
     * Arguments carry only "ARG.type" and "ARG.registerId", so on a first start list, filteredList
     * and typeMap begin empty. Null fields become empty containers, so later clear/add calls need
     * no null checks.
     */
    protected void restoreState(Bundle bundle) {

        if (bundle != null) {
            list = (ArrayList) bundle.getSerializable("ARG.list");
            filteredList = (ArrayList) bundle.getSerializable("ARG.list_filtered");
            searchQuery = bundle.getString("ARG.search_query", "");
            types = (ArrayList) bundle.getSerializable("ARG.type");
            typeMap = (HashMap) bundle.getSerializable("com.mellelor.activity.ActSelect.KEY_OBJECT_TYPE_MAP");
            registerId = bundle.getString("ARG.registerId", "");
        } else {
            list = null;
            filteredList = null;
            searchQuery = "";
            types = null;
            typeMap = null;
        }
        if (list == null) {
            list = new ArrayList();
        }
        if (filteredList == null) {
            filteredList = new ArrayList();
        }
        if (typeMap == null) {
            typeMap = new HashMap();
        }
        if (types == null) {
            types = new ArrayList();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments when both exist.
        restoreState(savedInstanceState != null ? savedInstanceState : getArguments());

        // Maps the broadcast's "key_type" to this fragment's codes and reloads only when that code
        // is displayed; otherwise type stays 0. Example: key_type 11 maps to 32, so a bank-account
        // list reloads. The "com.mellelor.jobs" action loads with online true; the other action
        // uses the cache.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int acType = intent.getIntExtra("key_type", 0);
                int status = intent.getIntExtra("key_status", 0);
                int action = intent.getIntExtra("key_action", 0);

                int type = 0;
                switch (acType) {
                    case 1:
                        type = 4;
                        break;
                    case 2:
                        type = 2;
                        break;
                    case 6:
                        type = 16;
                        break;
                    case 7:
                        type = 1;
                        break;
                    case 8:
                        type = 8;
                        break;
                    case 11:
                        type = 32;
                        break;
                    case 12:
                        type = 64;
                        break;
                }
                if (types.contains(type)) {
                    loadObjects(intent.getAction().equals("com.mellelor.jobs"));
                    filterList(searchQuery);
                }
            }
        };
        // One receiver serves both actions; onReceive tells them apart by getAction.
        IntentFilter onlineFilter = new IntentFilter("com.mellelor.jobs");
        IntentFilter offlineFilter = new IntentFilter("com.mellelor.utils");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().registerReceiver(receiver, onlineFilter, Context.RECEIVER_NOT_EXPORTED);
            getContext().registerReceiver(receiver, offlineFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, onlineFilter);
            getContext().registerReceiver(receiver, offlineFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_list_cntr, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the view was never created.
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
        }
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
     * The lists are not saved. After recreation list is empty, so onViewCreated loads again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (types != null) outState.putSerializable("ARG.type", types);
        if (typeMap != null)
            outState.putSerializable("com.mellelor.activity.ActSelect.KEY_OBJECT_TYPE_MAP", typeMap);
        outState.putSerializable("ARG.search_query", searchQuery);
        outState.putString("ARG.registerId", registerId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.list);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setRefreshing(false);
        // Starts one job per requested code, with 4 and 32 sharing a job. When no code has a job,
        // the spinner is switched off at once; otherwise it stays on until loadObjects runs.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                boolean jobStarted = false;
                for (int type : (ArrayList<Integer>) types) {
                    switch (type) {
                        case 2:
                            App.startJob(402);
                            break;
                        case 8:
                            App.startJob(702);
                            break;
                        case 16:
                            App.startJob(502);
                            break;
                        case 4:
                        case 32:
                            App.startJob(602);
                            break;
                        case 1:
                            App.startJob(302);
                            break;
                        default:
                            continue;
                    }
                    // Skipped by the default continue, so unknown codes do not count as a started
                    // job.
                    jobStarted = true;
                }
                if (!jobStarted) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        // filteredList and typeMap are passed by reference, which is why filterList only mutates
        // filteredList and never reassigns it.
        adapter = new AdapterCntrListSelect(getContext(), filteredList, typeMap);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The detector returns true only on a single tap-up, so taps are intercepted while scrolls
        // pass through. Returning true consumes the tap.
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e != null && gestureDetector.onTouchEvent(e)) {
                    View childView = rv.findChildViewUnder(e.getX(), e.getY());
                    if (childView != null) {
                        int position = rv.getChildAdapterPosition(childView);
                        if (position != RecyclerView.NO_POSITION) {
                            CstObjParrent cstObjParrent = adapter.getParrentAt(position);
                            Bundle bundle = new Bundle();
                            // Sends the item's code from typeMap, a client's discount, and the
                            // item itself, with result code 105.
                            bundle.putInt("ARG.type", (Integer) typeMap.get(cstObjParrent));
                            if (cstObjParrent instanceof CstObjClient) {
                                bundle.putDouble("ARG.discount", ((CstObjClient) cstObjParrent).getDiscount());
                            }
                            bundle.putSerializable("ARG.select", cstObjParrent);
                            if (listener != null) {
                                listener.onFragmentResult(105, bundle);
                            }
                        }
                    }
                    return true;
                }
                return super.onInterceptTouchEvent(rv, e);
            }
        });

        // Load the data the first time the view is created
        if (list.isEmpty()) {
            // Runs when list is empty, both on first creation and after recreation, since the
            // lists are not saved; this first load uses online true.
            loadObjects(true);
            filterList(searchQuery);
        }
    }
}
