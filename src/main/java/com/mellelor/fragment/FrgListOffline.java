/*
 * Shows locally stored CstObjLocal records in a swipeable list, keeps one as the current
 * selection, and reports selection changes to the host listener as TypeSelect values.
 * loadLocalList refills localList from UtilsNetwork.getLocals. refreshEmptyState then sorts, picks
 * a default selection and toggles between the list and the empty view. A broadcast receiver
 * applies single-record add, update and delete events in place, or reloads everything. The menu
 * and swipe-to-refresh clear the adapter and start background jobs. localList is created in
 * onViewCreated, so the receiver and menu paths expect the view to exist.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.mellelor.adapters.AdapterLocalListSwipe;
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.UtilsNetwork;

import java.util.ArrayList;
import java.util.Collection;

public class FrgListOffline extends com.mellelor.fragment.FrgParent implements IntrOnRecyclerItemClickListener {

    public static final String TAG = "FrgListOffline";
    private RecyclerView.LayoutManager layoutManager;

    private RecyclerView recyclerView;
    private AdapterLocalListSwipe adapter;
    /**
     * The same object the adapter displays, so every change made here is seen by the adapter.
     */
    private ArrayList localList;
    private SwipeRefreshLayout refreshLayout;
    //=========================================================
    /**
     * Empty view
     */
    private View emptyView;
    private TextView emptyText;
    private ImageView emptyImage;
    //=========================================================

    protected TypeSelect selected = null;

    /**
     * Sets no arguments, so onViewCreated starts with no selection unless saved state holds one.
     */
    public static FrgListOffline newInstance() {
        return new FrgListOffline();
    }

    //=========================================================

    public void refreshEmptyState() {
        // Runs after every change to localList: sorts through the adapter, lets notifySelection
        // choose a default, then shows either the list or the empty view.
        adapter.sortItems();
        notifySelection();
        if (localList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);

            // The empty view and its text and image are optional in the layout, so each is
            // null-checked.
            if (emptyView != null) {
                if (emptyText != null)
                    emptyText.setText(R.string.title_empty_list);
                if (emptyImage != null)
                    emptyImage.setImageResource(R.drawable.nd_motion_product);

                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);

            if (emptyView != null)
                emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Refills the existing list rather than assigning a new one, because the adapter holds this
     * reference. onViewCreated passes true and the receiver passes false.
     */
    public void loadLocalList(boolean clear) {
        localList.clear();
        for (CstObjLocal cstObjLocal : (Collection<CstObjLocal>) UtilsNetwork.getLocals(clear).values())
            localList.add(cstObjLocal);
        // Null until onViewCreated assigns it.
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
        refreshEmptyState();
    }

    /**
     * Does nothing once a selection exists. Otherwise it selects a new CstObjLocal built from the
     * first entry, filters the adapter by its name and reports 107; with an empty list it reports
     * 107 with a null object.
     */
    public void notifySelection() {
        //Chon phan tu dau tien tren danh sach, neu chua co ban hang nao duoc thuc hien
        if (selected == null) {
            if (!localList.isEmpty()) {
                selected = new TypeSelect(Enums.Selects.LOCAL, new CstObjLocal((CstObjLocal) localList.get(0)));
                adapter.setFilter(selected.getName());
                if (listener != null) {
                    listener.onTypeSelected(107, selected);
                }
            } else {
                if (listener != null) {
                    listener.onTypeSelected(107, new TypeSelect(Enums.Selects.LOCAL, null));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();

        // The cast requires the host to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.mi_offline);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int acType = intent.getIntExtra("key_type", 0);
                int status = intent.getIntExtra("key_status", 0);
                int action = intent.getIntExtra("key_action", 0);

                // Only events with key_type 10 concern this list.
                if (acType != 10) {
                    return;
                }

                // The "com.mellelor.utils" action means a full reload; any other action carries a
                // single record in "key_object".
                if (intent.getAction().equals("com.mellelor.utils")) {
                    loadLocalList(false);
                } else {
                    CstObjLocal cstObjLocal = null;
                    try {
                        cstObjLocal = (CstObjLocal) intent.getSerializableExtra("key_object");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (cstObjLocal == null)
                        return;

                    // Single-record events are applied only when status is 2: action 2 replaces, 1
                    // appends, 3 removes, each matched by object id.
                    if (status == 2) {
                        if (action == 2) {
                            // Replaces the entry with the same id. An update whose id is not in
                            // the list is dropped, not appended.
                            for (int i = 0; i < localList.size(); i++) {
                                if (((CstObjLocal) localList.get(i)).getObjectId().equals(cstObjLocal.getObjectId())) {
                                    // Cập nhật phần tử đã tồn tại
                                    localList.set(i, cstObjLocal);
                                    refreshEmptyState();
                                    return;
                                }
                            }
                        } else if (action == 1) {
                            // Appended without a duplicate check.
                            localList.add(cstObjLocal);
                            refreshEmptyState();
                        } else if (action == 3) {
                            for (int i = 0; i < localList.size(); i++) {
                                if (((CstObjLocal) localList.get(i)).getObjectId().equals(cstObjLocal.getObjectId())) {
                                    localList.remove(i);
                                    // While the adapter has a selected row, the refresh after
                                    // removal is skipped.
                                    if (!adapter.hasSelected())
                                        refreshEmptyState();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        };
        // Both actions go to the same receiver.
        IntentFilter localFilter = new IntentFilter("com.mellelor.jobs");
        IntentFilter offlineFilter = new IntentFilter("com.mellelor.utils");
        // Đăng ký receivers
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Đăng ký với tham số exported=false
            getContext().registerReceiver(receiver, localFilter, Context.RECEIVER_NOT_EXPORTED);
            getContext().registerReceiver(receiver, offlineFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Đăng ký thường cho các phiên bản Android thấp hơn
            getContext().registerReceiver(receiver, localFilter);
            getContext().registerReceiver(receiver, offlineFilter);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.m_offline, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_list_offline, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recyclerView != null)
            recyclerView.clearOnScrollListeners();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v("AAA", "onOptionsItemSelected>>" + item.getItemId());
        switch (item.getItemId()) {
            // Clears the adapter and starts job 803; the return of true marks the item handled.
            case R.id.ac_clear_all:
                adapter.clearItems();
                App.startJob(803);
                break;
            case R.id.ac_sync:
                // Sync runs only when there are records. It turns the spinner on; a later
                // loadLocalList turns it off.
                if (!localList.isEmpty()) {
                    adapter.clearItems();
                    App.startJob(804);
                    if (refreshLayout != null)
                        refreshLayout.setRefreshing(true);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v("AAA", "onPause()>>");
        // Drops any row selection when leaving the screen.
        if (recyclerView != null && adapter.hasSelected()) {
            adapter.removeSelected();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("AAA", "onResume()>>");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that onViewCreated can restore the selection and report it again.
        outState.putSerializable("ARG.select", selected);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Falls back to arguments, which newInstance never sets, so a first start has no
        // selection.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            selected = (TypeSelect) savedInstanceState.getSerializable("ARG.select");
        }
        // Gán empty view
        emptyView = view.findViewById(R.id.lay_empty);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
            emptyText = emptyView.findViewById(R.id.tv_empty);
            emptyImage = emptyView.findViewById(R.id.iv_empty);
        }

        recyclerView = view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(App.getAppContext());
        recyclerView.setLayoutManager(layoutManager);
        // The list is created here and handed to the adapter in the same expression.
        adapter = new AdapterLocalListSwipe(localList = new ArrayList(), this);
        recyclerView.setAdapter(adapter);

        // Any scroll state change clears the adapter's selected row.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                adapter.removeSelected();
            }

        });
        // Losing or gaining focus also clears a selected row.
        recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (recyclerView != null && adapter.hasSelected()) {
                    adapter.removeSelected();
                }
            }
        });

        // Reports a restored selection again with 107 and reapplies its filter; otherwise reports
        // an empty selection.
        if (selected != null) {
            if (listener != null) {
                listener.onTypeSelected(107, selected);
            }
            adapter.setFilter(selected.getName());
        } else {
            if (listener != null) {
                listener.onTypeSelected(107, new TypeSelect(Enums.Selects.LOCAL, null));
            }
        }

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // With records, clears the adapter, starts job 804 and leaves the spinner on. With none,
        // it reloads from storage and stops the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!localList.isEmpty()) {
                    adapter.clearItems();
                    App.startJob(804);
                } else {
                    loadLocalList(true);
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        //Load danh sach offline
        loadLocalList(true);
    }

    /**
     * The position sign carries the meaning. Negative deselects, but only when the record's id
     * equals the current selection's name. Zero selects only when nothing is selected, filters the
     * adapter and reports 107. Positive always replaces the selection and reports 105, without
     * filtering.
     */
    @Override
    public void onItemClick(View view, int position, Object object) {
        if (object instanceof CstObjLocal) {
            if (position < 0) {
                // bỏ chọn ban hàng hiện tại nếu có
                if (selected != null && selected.getName().equals(((CstObjLocal) object).getObjectId())) {
                    selected = null;
                    if (listener != null) {
                        listener.onTypeSelected(107, new TypeSelect(Enums.Selects.LOCAL, null));
                    }
                }
            } else if (position == 0) {
                if (selected == null) {
                    selected = new TypeSelect(Enums.Selects.LOCAL, (CstObjLocal) object);
                    adapter.setFilter(selected.getName());
                    if (listener != null) {
                        listener.onTypeSelected(107, selected);
                    }
                }
            } else {
                // chọn ban hàng
                selected = new TypeSelect(Enums.Selects.LOCAL, (CstObjLocal) object);
                if (listener != null) {
                    listener.onTypeSelected(105, selected);
                }
            }
        }
        // A null object skips the branch above and only reports an empty 107 selection.
        if (object == null) {
            if (listener != null) {
                listener.onTypeSelected(107, new TypeSelect(Enums.Selects.LOCAL, null));
            }
        }
    }
}
