/*
 * Shows staff from UtilsNetwork in a swipeable list and keeps one selected staff member that it
 * reports to the host listener. loadStaff refills the staffs list and calls refreshView.
 * refreshView sorts, picks the first staff when nothing is selected, rebinds the selection to the
 * matching list object by id, and switches between the list and the empty view. The selection and
 * the checked ids are written to saved state and read back in onViewCreated. A receiver created in
 * onCreate reloads on type 8 intents. onViewCreated creates staffs, adapter and recyclerView,
 * which refreshView and loadStaff use.
 */
package com.mellelor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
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
import com.mellelor.adapters.AdapterStaffListSwipe;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.interfaces.IntrActionFromFrg;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.UtilsNetwork;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class FrgListStaff extends FrgParent implements IntrOnRecyclerItemClickListener {
    private AdapterStaffListSwipe adapter;
    /**
     * Ids passed in as "ARG.contain" are handed to the adapter as checked ids; the set is null
     * when none were given.
     */
    private HashSet containIds;
    private View emptyView;
    private ImageView emptyImage;
    private TextView emptyText;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ArrayList staffs;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The selection, whose getName is compared with staff ids and passed to the adapter as the
     * selected id.
     */
    protected TypeSelect selected = null;

    public static FrgListStaff newInstance() {
        return newInstance(null);
    }

    /**
     * A null set leaves "ARG.contain" absent, so containIds is read back as null.
     */
    public static FrgListStaff newInstance(HashSet hashSet) {
        FrgListStaff frgListStaff = new FrgListStaff();
        Bundle bundle = new Bundle();
        if (hashSet != null) {
            bundle.putSerializable("ARG.contain", hashSet);
        }
        frgListStaff.setArguments(bundle);
        return frgListStaff;
    }

    public void refreshView() {
        this.adapter.sortItems();
        this.adapter.notifyDataSetChanged();
        // With no selection yet, the first item after sorting becomes the default, wrapped in a
        // new CstObjStaff built from it.
        if (this.selected == null && !this.staffs.isEmpty()) {
            ArrayList arrayList = this.staffs;
            this.selected = new TypeSelect(Enums.Selects.STAFF, new CstObjStaff((CstObjStaff) arrayList.get(0)));
        }
        if (this.selected != null) {
            // The loop has no break, so the last case-insensitive id match wins. Example: a
            // selection named "s1" rebinds to the list item with id "S1". With no match the old
            // selection is kept.
            Iterator it = this.staffs.iterator();
            while (it.hasNext()) {
                CstObjStaff cstObjStaff = (CstObjStaff) it.next();
                if (cstObjStaff.getId().equalsIgnoreCase(this.selected.getName())) {
                    this.selected = new TypeSelect(Enums.Selects.STAFF, cstObjStaff);
                }
            }
            this.adapter.setSelectedId(this.selected.getName());
            IntrActionFromFrg intrActionFromFrg = this.listener;
            if (intrActionFromFrg != null) {
                // The current selection is reported with code 107 on every refresh, not only when
                // it changes.
                intrActionFromFrg.onTypeSelected(107, this.selected);
            }
        }
        // An empty list hides the RecyclerView. The empty view, when the layout has one, gets its
        // text and image and is shown.
        if (this.staffs.isEmpty()) {
            this.recyclerView.setVisibility(View.GONE);
            View view = this.emptyView;
            if (view != null) {
                TextView textView = this.emptyText;
                if (textView != null) {
                    ArrayList staffList = this.staffs;
                    textView.setText(staffList.isEmpty() ? R.string.title_empty_list_staff : R.string.empty_result);
                }
                ImageView imageView = this.emptyImage;
                if (imageView != null) {
                    ArrayList staffList = this.staffs;
                    imageView.setImageResource(staffList.isEmpty() ? R.drawable.nd_worker_new : R.drawable.mpt_results);
                }
                this.emptyView.setVisibility(View.VISIBLE);
                return;
            }
            return;
        }
        this.recyclerView.setVisibility(View.VISIBLE);
        View emptyLayout = this.emptyView;
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The list is cleared and refilled from the values of the map returned by getStaffs, and
     * refreshView then sorts it.
     */
    public void loadStaff(boolean reload) {
        this.staffs.clear();
        for (CstObjStaff cstObjStaff : (Collection<CstObjStaff>) UtilsNetwork.getStaffs(reload).values()) {
            this.staffs.add(cstObjStaff);
        }
        SwipeRefreshLayout swipeRefreshLayout = this.refreshLayout;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        refreshView();
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        // The cast requires the host activity to be an AppCompatActivity.
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.mi_staff);
        }
        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                int typeId = intent.getIntExtra("key_type", 0);
                intent.getIntExtra("key_status", 0);
                intent.getIntExtra("key_action", 0);
                // Only type 8 intents are handled. A utils broadcast reloads from the cache, while
                // a jobs broadcast forces a reload.
                if (typeId != 8) {
                    return;
                }
                if (intent.getAction().equals("com.mellelor.utils")) {
                    FrgListStaff.this.loadStaff(false);
                } else if (intent.getAction().equals("com.mellelor.jobs")) {
                    FrgListStaff.this.loadStaff(true);
                }
            }
        };
        IntentFilter jobsFilter = new IntentFilter("com.mellelor.jobs");
        IntentFilter utilsFilter = new IntentFilter("com.mellelor.utils");
        // On API 26 and later the registration uses the overload with flags, and the return skips
        // the calls without flags.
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
        return layoutInflater.inflate(R.layout.frg_list_with_add, viewGroup, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onDetach() {
        super.onDetach();
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
    }

    @Override // androidx.fragment.app.Fragment
    public void onSaveInstanceState(Bundle bundle) {
        // These keys are read back in onViewCreated, where saved state takes precedence over the
        // arguments.
        bundle.putSerializable("ARG.select", this.selected);
        bundle.putSerializable("ARG.contain", this.containIds);
        super.onSaveInstanceState(bundle);
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        if (bundle == null) {
            bundle = getArguments();
        }
        if (bundle != null) {
            // newInstance never puts "ARG.select", so a fresh instance starts with no selection
            // and refreshView picks the first staff.
            this.selected = (TypeSelect) bundle.getSerializable("ARG.select");
            this.containIds = (HashSet) bundle.getSerializable("ARG.contain");
        }
        view.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (FrgListStaff.this.listener != null) {
                    FrgListStaff.this.listener.onFragmentResult(114, new Bundle());
                }
            }
        });
        this.emptyView = view.findViewById(R.id.lay_empty);
        View emptyLayout = this.emptyView;
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.GONE);
            this.emptyText = (TextView) this.emptyView.findViewById(R.id.tv_empty);
            this.emptyImage = (ImageView) this.emptyView.findViewById(R.id.iv_empty);
        }
        this.recyclerView = (RecyclerView) view.findViewById(R.id.list);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(App.getAppContext());
        this.recyclerView.setLayoutManager(this.layoutManager);
        // staffs and the adapter are created here, so loadStaff and refreshView depend on this
        // method having run.
        this.staffs = new ArrayList();
        this.adapter = new AdapterStaffListSwipe(this.staffs, this);
        this.adapter.setCheckedIds(this.containIds);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override // androidx.recyclerview.widget.RecyclerView.OnScrollListener
            public void onScrollStateChanged(RecyclerView recyclerView, int i) {
                // Any scroll state change resolves the adapter's swipe selection, without first
                // checking hasSelection.
                FrgListStaff.this.adapter.deleteSelected();
            }
        });
        // A restored selection is reported and highlighted before any data is loaded.
        if (this.selected != null && this.listener != null) {
            this.listener.onTypeSelected(107, this.selected);
            this.adapter.setSelectedId(this.selected.getName());
        }
        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                FrgListStaff.this.loadStaff(true);
            }
        });
        // The first load uses the cache, and pull-to-refresh forces a reload.
        loadStaff(false);
    }

    @Override // com.mellelor.interfaces.IntrOnRecyclerItemClickListener
    public void onItemClick(View view, int i, Object obj) {
        if (obj instanceof CstObjStaff) {
            this.selected = new TypeSelect(Enums.Selects.STAFF, (CstObjStaff) obj);
            IntrActionFromFrg intrActionFromFrg = this.listener;
            if (intrActionFromFrg != null) {
                intrActionFromFrg.onTypeSelected(105, this.selected);
            }
        }
    }
}
