/*
 * Lists the user's accounts, shows the sum of the balances that count toward the total, keeps one
 * account selected and reports selection changes to the inherited listener. onViewCreated creates
 * the list and adapter, restores the selection and the selected-id set, and calls loadAccounts.
 * loadAccounts refills the list from UtilsNetwork.getAccounts and, when the adapter has no
 * selection, calls updateViews. updateViews re-sorts, totals, calls ensureSelection and switches
 * between the list and the empty view. A receiver registered in onCreate reloads the list, or
 * adds, replaces or removes one account, when broadcasts arrive. The floating button opens a
 * bottom sheet whose rows forward their ids to the listener.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.AdapterAccountListSwipe;
import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.interfaces.IntrOnRecyclerItemClickListener;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeSelect;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsNetwork;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class FrgListAccount extends FrgDialogListener implements IntrOnRecyclerItemClickListener {

    /**
     * Created once in onViewCreated and handed to the adapter. After that it is never reassigned:
     * loadAccounts and the receiver only change its contents.
     */
    private ArrayList accounts;
    private AdapterAccountListSwipe adapter;
    /**
     * Read from "ARG.contain" and passed to the adapter; it can be null when no bundle held it.
     */
    private HashSet selectedAccountIds;
    /**
     * Null means no account is selected; ensureSelection replaces a null or stale value with the
     * first account when the list has one.
     */
    protected TypeSelect selection = null;
    private TextView balanceView;
    private View emptyView;
    private ImageView emptyImageView;
    private TextView emptyTextView;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Assigned only when the display-learn sheet is built; the sw_disable and ll_disable cases
     * read it, so they depend on that sheet having been shown.
     */
    SwitchCompat disableSwitch;

    private void onFabClick(View v) {
        showBottomSheet(R.id.ll_bs_create_account3);
    }

    /**
     * A null view leaves id at 0, which matches no case, so the sheet is simply dismissed.
     */
    private void onBottomSheetItemClick(BottomSheetDialog bs, View v) {
        int id = 0;
        if(v != null) {
            id = v.getId();
        }
        switch (id) {
            // The three account-type rows pass their own view id to the listener, then fall out of
            // the switch and dismiss the sheet.
            case R.id.ll_bsAccountBank:
            case R.id.ll_bsAccountCard:
            case R.id.ll_bsAccountWallet:
                if(listener != null) {
                    listener.onFragmentAction(id);
                }
                break;
            case R.id.sw_disable:
                // the switch has already toggled itself; reset it and handle it like the row
                disableSwitch.setChecked(!disableSwitch.isChecked());
            case R.id.ll_disable:
                // Stores the value read before this toggle and then returns, so the sheet stays
                // open. For example, if the switch was unchecked, false is stored and the switch
                // becomes checked.
                boolean isDisable = disableSwitch.isChecked();
                disableSwitch.setChecked(!isDisable);
                App.getPreferences().edit().putBoolean("screen_learning_list_client", isDisable).apply();
                return;
        }
        bs.dismiss();
    }

    /**
     * On tablets the window is set to -2 wide and -1 tall, the WRAP_CONTENT and MATCH_PARENT
     * layout constants.
     */
    private static void onBottomSheetShow(BottomSheetDialog bs, DialogInterface dialogInterface) {
        if (App.isTablet()) {
            Window window = bs.getWindow();
            if (window != null) {
                window.setLayout(-2, -1);
            }
        }

    }

    public static FrgListAccount newInstance() {
        FrgListAccount f = new FrgListAccount();
        return f;
    }

    /**
     * An id with no case leaves view null, so nothing is shown; the dialog is built only while the
     * fragment has an activity.
     */
    private void showBottomSheet(int bottomSheetId) {
        Activity activity = getActivity();
        if (activity != null) {
            BottomSheetDialog bs = new BottomSheetDialog(getContext());
            // One listener serves every row and captures bs, so the handler can dismiss the dialog
            // that was clicked.
            View.OnClickListener clickListener = v -> onBottomSheetItemClick(bs, v);

            View view = null;

            LayoutInflater layoutInflater = activity.getLayoutInflater();
            switch (bottomSheetId) {
                case R.id.ll_bs_create_account3:
                    view = layoutInflater.inflate(R.layout.bottom_sheet_create_account, null, false);
                    view.findViewById(R.id.ll_bsAccountBank).setOnClickListener(clickListener);
                    view.findViewById(R.id.ll_bsAccountCard).setOnClickListener(clickListener);
                    view.findViewById(R.id.ll_bsAccountWallet).setOnClickListener(clickListener);
                    break;

                case R.id.ll_bs_display_learn:
                    view = layoutInflater.inflate(R.layout.bottom_sheet_display_learn, null,
                            false);

                    view.findViewById(R.id.ll_disable).setOnClickListener(clickListener);
                    disableSwitch = view.findViewById(R.id.sw_disable);
                    // Always starts unchecked, whatever value the preference holds.
                    disableSwitch.setChecked(false);
                    disableSwitch.setOnClickListener(clickListener);

                    break;
            }

            if (view != null) {
                bs.setContentView(view);
                // The content's parent is the sheet container. Setting the peek height to the
                // display height lets the collapsed state already show up to the full screen.
                BottomSheetBehavior.from((View) view.getParent()).setHideable(true);
                BottomSheetBehavior.from((View) view.getParent()).setPeekHeight(App.getDisplayMetrics().heightPixels);
                bs.setOnShowListener(dialogInterface -> onBottomSheetShow(bs, dialogInterface));
                bs.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
                bs.show();
            }
        }
    }

    /**
     * Sorts before notifying, so rows are redrawn in the new order, and then totals only the
     * accounts marked as in-total. For example, balances 100.0 and 50.5 that are in the total plus
     * 30.0 that is not give 150.5.
     */
    public void updateViews() {
        adapter.sortAccounts();
        adapter.notifyDataSetChanged();
        double accTotal = 0.0D;
        Iterator iterator = accounts.iterator();

        while(iterator.hasNext()) {
            CstObjAccount obj = (CstObjAccount)iterator.next();
            if (obj.isInTotal()) {
                accTotal += obj.getBalance();
            }
        }

        if (balanceView != null) {
            balanceView.setText(UtilsConverter.formatCurrency(accTotal));
        }

        // Runs on every refresh, so a selection whose account disappeared is replaced. With an
        // empty list it reports a null selection.
        this.ensureSelection();
        if (accounts.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            if (emptyView != null) {
                if (emptyTextView != null) {
                    emptyTextView.setText(accounts.isEmpty() ? R.string.title_empty_list_account : R.string.empty_result);
                }

                if (emptyImageView != null) {
                    emptyImageView.setImageResource(accounts.isEmpty() ? R.drawable.nd_accounts : R.drawable.mpt_results);
                }

                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * useRefreshDate is passed on to UtilsNetwork.getAccounts, and deleted accounts are skipped.
     * The refresh spinner stops, but the views are redrawn only when the adapter holds no
     * selection.
     */
    public void loadAccounts(boolean useRefreshDate) {
        accounts.clear();

        CstObjParrent obj;
        for (Iterator iterator = UtilsNetwork.getAccounts(useRefreshDate).values().iterator(); iterator.hasNext(); ) {
            obj = (CstObjAccount) iterator.next();
            if (!obj.isDeleted()) {
                accounts.add(obj);
            }
        }

        if(swipeRefresh!= null) {
            swipeRefresh.setRefreshing(false);
        }

        if(!adapter.hasSelection()) {
            this.updateViews();
        }
    }

    /**
     * The do-while scans for the selected id. If the selection has id 7 and the list has ids 3 and
     * 7, the loop stops at 7 and the selection is kept. With ids 3 and 5 the iterator runs out,
     * the selection becomes null, and account 3 is then selected, set as the adapter filter and
     * reported with code 107.
     */
    public void ensureSelection() {
        if (selection != null) {
            Iterator iterator = accounts.iterator();

            CstObjAccount account;
            do {
                if (!iterator.hasNext()) {
                    selection = null;
                    break;
                }
                account = (CstObjAccount) iterator.next();
            } while (!account.getId().equals(selection.getSelectedId()));
        }

        if (selection == null) {
            if (!accounts.isEmpty()) {
                // Wraps the first account in a new CstObjAccount before building the selection.
                selection = new TypeSelect(Enums.Selects.ACCOUNT, new CstObjAccount((CstObjAccount) accounts.get(0)));
                adapter.setFilter(selection.getSelectedId());
                if (listener != null) {
                    listener.onTypeSelected(107, selection);
                }
            } else {
                if (listener != null) {
                    listener.onTypeSelected(107, new TypeSelect(Enums.Selects.ACCOUNT, null));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The cast requires an AppCompatActivity host; the title is set only when it has a support
        // action bar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) actionBar.setTitle(R.string.mi_account);

        // Assigned to the inherited receiver field and registered below for the
        // "com.mellelor.jobs" and "com.mellelor.utils" actions.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int type = intent.getIntExtra("key_type", 0);
                int status = intent.getIntExtra("key_status", 0);
                int action = intent.getIntExtra("key_action", 0);
                // Only type 1 is handled. The utils action triggers a full reload without the
                // refresh date; any other action changes one account, and only when status is 2.
                if (type == 1) {
                    if (intent.getAction().equals("com.mellelor.utils")) {
                        loadAccounts(false);
                    } else {
                        CstObjParrent object = null;

                        try {
                            // A failed cast or a missing extra leaves object null, and the
                            // broadcast is then ignored.
                            object = (CstObjAccount) intent.getSerializableExtra("key_object");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (object != null) {
                            if (status == 2) {
                                int i;
                                if (action == 2) {
                                    // Action 2 replaces the first account with the same id and
                                    // redraws; with no match nothing changes.
                                    for (i = 0; i < accounts.size(); i++) {
                                        if (((CstObjAccount) accounts.get(i)).getId().equals(object.getId())) {
                                            accounts.set(i, (CstObjAccount) object);
                                            updateViews();
                                            break;
                                        }
                                    }
                                } else if (action == 1) {
                                    // Action 1 appends and redraws, then calls getAccounts(true)
                                    // without using the map it returns.
                                    accounts.add((CstObjAccount) object);
                                    updateViews();
                                    UtilsNetwork.getAccounts(true);
                                } else if (action == 3) {
                                    UtilsNetwork.getAccounts(true);

                                    // Action 3 removes the first account with the same id; the
                                    // views are redrawn only when the adapter holds no selection.
                                    for (i = 0; i < accounts.size(); i++) {
                                        if (((CstObjAccount) accounts.get(i)).getId().equals(object.getId())) {
                                            accounts.remove(i);
                                            if (!adapter.hasSelection()) {
                                                updateViews();
                                            }
                                            break;
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        };
        IntentFilter jobsFilter = new IntentFilter("com.mellelor.jobs");
        IntentFilter utilsFilter = new IntentFilter("com.mellelor.utils");
        // From API 26 the overload that takes flags is used, with RECEIVER_NOT_EXPORTED; older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 26) {
            this.getContext().registerReceiver(receiver, jobsFilter, Context.RECEIVER_NOT_EXPORTED);
            this.getContext().registerReceiver(receiver, utilsFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.getContext().registerReceiver(receiver, jobsFilter);
            this.getContext().registerReceiver(receiver, utilsFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_list_account, container, false);
        return view;
    }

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

    @Override
    public void onPause() {
        super.onPause();
        // A pending adapter selection is cleared whenever the fragment pauses.
        if (this.recyclerView != null && this.adapter.hasSelection()) {
            this.adapter.removeSelected();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the keys that onViewCreated reads back, so the selection and the id set survive
        // recreation.
        outState.putSerializable("ARG.select", selection);
        outState.putSerializable("ARG.contain", selectedAccountIds);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved state wins over arguments. newInstance sets no arguments, so without saved state
        // both fields keep their current values.
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getArguments();
        }

        if (args != null) {
            selection = (TypeSelect) args.getSerializable("ARG.select");
            selectedAccountIds = (HashSet) args.getSerializable("ARG.contain");
        }


        view.findViewById(R.id.fab).setOnClickListener(v -> onFabClick(v));
        balanceView = (TextView) view.findViewById(R.id.tv_balance);
        emptyView = view.findViewById(R.id.lay_empty);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
            emptyTextView = emptyView.findViewById(R.id.tv_empty);
            emptyImageView = emptyView.findViewById(R.id.iv_empty);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(App.getAppContext());
        recyclerView.setLayoutManager((RecyclerView.LayoutManager) layoutManager);
        // The list and adapter must exist before loadAccounts runs below, because it clears this
        // list and calls into the adapter.
        accounts = new ArrayList<>();
        adapter = new AdapterAccountListSwipe(accounts, this);
        adapter.setSelectedIds(selectedAccountIds);
        recyclerView.setAdapter(adapter);
        // Any change in scroll state clears the adapter's selection.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView view, int recyclerViewState) {
                adapter.removeSelected();
            }
        });
        recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (recyclerView != null && adapter.hasSelection()) {
                    adapter.removeSelected();
                }

            }
        });
        // A restored selection is reported and applied as the adapter filter before the first
        // load; without one, an empty selection is reported.
        if (selection != null) {
            if (listener != null) {
                listener.onTypeSelected(107, selection);
            }

            adapter.setFilter(selection.getSelectedId());
        } else if (listener != null) {
            listener.onTypeSelected(107, new TypeSelect(Enums.Selects.ACCOUNT, null));
        }

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadAccounts(true);
            }
        });

        // The first load passes true, the same value as a pull-to-refresh.
        loadAccounts(true);
    }

    /**
     * The position argument selects the case. A negative position clears the selection only if
     * this account is the selected one. Position 0 selects the account only when nothing is
     * selected yet, and reports it with 107. A positive position always replaces the selection and
     * reports it with 105. A null obj reports an empty selection with 107.
     */
    @Override
    public void onItemClick(View view, int position, Object obj) {
        if (obj instanceof CstObjAccount) {
            if (position < 0) {
                if (selection != null && selection.getSelectedId().equals(((CstObjAccount) obj).getId())) {
                    selection = null;
                    if (listener != null) {
                        listener.onTypeSelected(107, new TypeSelect(Enums.Selects.ACCOUNT, null));
                    }
                }
            } else if (position == 0) {
                if (selection == null) {
                    selection = new TypeSelect(Enums.Selects.ACCOUNT, (CstObjAccount) obj);
                    adapter.setFilter(selection.getSelectedId());
                    if (listener != null) {
                        listener.onTypeSelected(107, selection);
                    }
                }
            } else {
                selection = new TypeSelect(Enums.Selects.ACCOUNT, (CstObjAccount) obj);
                if (listener != null) {
                    listener.onTypeSelected(105, selection);
                }
            }
        }

        if (obj == null && listener != null) {
            listener.onTypeSelected(107, new TypeSelect(Enums.Selects.ACCOUNT, null));
        }

    }
}
