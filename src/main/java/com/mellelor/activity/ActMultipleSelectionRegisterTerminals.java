/*
 * Shows a pull-to-refresh checklist of active accounts and returns the ones the user ticked.
 * onCreate builds the list once. It uses saved state or launch extras when present, and otherwise
 * the preselected accounts passed in plus the active accounts cached in UtilsNetwork. It fetches
 * from the server only when that list is empty or the user pulls to refresh. The accounts list and
 * the selectionState map, keyed by account id, are shared by the activity, the loader and the
 * adapter's rows. Rows read and flip the map, and the toolbar's home button turns the ticked
 * entries into the result.
 */
package com.mellelor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.lib.LibErrors;
import com.mellelor.lib.LibSort;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsStatic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActMultipleSelectionRegisterTerminals extends ActBase {
    // ╞══════════════════════════════════════════════════════════════════╡
    // ║ Private Variables                                                ║
    // ╞══════════════════════════════════════════════════════════════════╡
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds no copy of its own; it reads accounts and selectionState from the activity, so it must
     * be notified whenever accounts changes.
     */
    private TerminalsAdapter adapter;
    private RecyclerView list;
    private LinearLayoutManager layoutManager;

    //-> Accounts
    private ArrayList accounts;
    /**
     * Maps account id to checked state. An account in accounts whose id is absent here counts as
     * unchecked everywhere it is read.
     */
    private HashMap selectionState;

    // ╞══════════════════════════════════════════════════════════════════╡
    // ║ Overridden Methods                                               ║
    // ╞══════════════════════════════════════════════════════════════════╡
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_multi_select);

        setupToolbar();
        // Saved state wins over the launch extras, so after recreation the saved list and ticks
        // are used instead of the caller's original selection.
        Bundle args = (savedInstanceState != null) ? savedInstanceState : getIntent().getExtras();
        ArrayList selectedAccounts = null;
        if (args != null) {
            accounts = (ArrayList)args.getSerializable("ARG.accounts");
            selectedAccounts = (ArrayList)args.getSerializable("ARG.selected_accounts");
            selectionState = (HashMap<String, Boolean>)args.getSerializable("ARG.state");
        }

        // Null means no list was passed or restored, so it is built here with a fresh map.
        // Preselected accounts come first, marked true, then each other active cached account,
        // marked false. Example: selected [A], cache holds A and B active and C inactive; the
        // result is list A, B with state {A=true, B=false}.
        if (accounts == null) {
            accounts = new ArrayList<>();
            selectionState = new HashMap<>();
            if (selectedAccounts != null && !selectedAccounts.isEmpty()) {
                for (Object o : selectedAccounts) {
                    CstObjAccount a = (CstObjAccount)o;
                    // Null entries in the passed selection are skipped rather than becoming rows.
                    if (a == null) continue;
                    accounts.add(a);
                    selectionState.put(a.getId(), true);
                }
            }

            //-> Configuring Accounts
            for (Map.Entry<String, CstObjAccount> a : UtilsNetwork.getAccounts().entrySet()) {
                // Skipping ids already in the map keeps a preselected account from appearing
                // twice. The isActive filter applies only to cached accounts, so preselected ones
                // stay listed either way.
                if (!selectionState.containsKey(a.getKey()) && a.getValue().isActive()) {
                    accounts.add(a.getValue());
                    selectionState.put(a.getKey(), false);
                }
            }

            // Sorting after both passes puts selected and unselected accounts into one name order
            // instead of leaving the selected ones on top.
            Collections.sort(accounts, LibSort.accountNameAscending);
        }

        //-> Refresh Layout
        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() { loadAccounts(); }
        });

        //-> Load Accounts
        if (accounts.isEmpty()) loadAccounts();

        //-> Adapter
        adapter = new TerminalsAdapter(this);

        //-> Layout Manager
        layoutManager = new LinearLayoutManager(
                this,
                LinearLayoutManager.VERTICAL, false
        );

        //-> List View
        list = findViewById(R.id.list);
        list.setLayoutManager(layoutManager);
        list.setHasFixedSize(true);
        list.setAdapter(adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the built list and the ticks are saved. Their presence on recreation is what makes
        // onCreate skip the rebuild.
        outState.putSerializable("ARG.accounts", accounts);
        outState.putSerializable("ARG.state", selectionState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item maps to id 0, which matches no case and falls through to the base class.
        int id = item != null ? item.getItemId() : 0;

        switch(id) {
            // The toolbar's up arrow confirms the choice. Accounts whose id maps to true are
            // collected in the list's current name order and returned with RESULT_OK under
            // ARG.select. With nothing ticked, an empty list is returned.
            case android.R.id.home: {
                //-> Selected Accounts
                ArrayList selected = new ArrayList<>();
                for (Object o : accounts) {
                    CstObjAccount a = (CstObjAccount)o;
                    // containsKey is tested first so that a missing id is never unboxed from null.
                    if (selectionState.containsKey(a.getId()) && (boolean)selectionState.get(a.getId()))
                        selected.add(a);
                }

                setResult(RESULT_OK, new Intent().putExtra("ARG.select", selected));
                finish();

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    // ╞══════════════════════════════════════════════════════════════════╡
    // ║ Private Methods                                                  ║
    // ╞══════════════════════════════════════════════════════════════════╡
    private void loadAccounts() {
        // Both callbacks stop the refresh spinner. On an error the message is shown and logged,
        // and the current list is left untouched.
        UtilsHttpHelper.getAccounts("ActMultipleSelectionRegTerm", new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                LibErrors.dispatchErrorMessage(error, null);
                UtilsLog.logError("ActMultipleSelectionRegTerm", error);
                setRefreshing(false);
            }

            @Override
            public void onSuccess(JSONObject data) {
                setRefreshing(false);
                // A null response or a missing or false status counts as failure. The error code
                // defaults to 0 when absent and is handed to LibErrors for display.
                boolean status = (data != null) ? data.optBoolean("status", false) : false;
                if (!status) {
                    int error = data != null ? data.optInt("error", 0) : 0;
                    LibErrors.dispatchError(error, null);
                    return;
                }

                //-> Loading Accounts
                JSONArray r = (data != null) ? data.optJSONArray("data") : null;
                if (r != null) {
                    // The list is replaced only when the response carries a data array; without
                    // one the old rows stay.
                    accounts.clear();
                    for (int i = 0, ix = r.length(); i < ix; i++) {
                        CstObjAccount a = CstObjAccount.fromJson(r.optJSONObject(i));
                        // Unparsable or inactive entries are dropped, the same active filter
                        // onCreate applies to cached accounts.
                        if (a == null || !a.isActive())
                            continue;
                        accounts.add(a);

                        // Existing entries are kept, so ticks survive a refresh. Ids of accounts
                        // the server no longer returns stay in the map but never reach the result,
                        // which is built by walking accounts.
                        if (!selectionState.containsKey(a.getId())) {
                            selectionState.put(a.getId() ,false);
                        }
                    }

                    Collections.sort(accounts, LibSort.accountNameAscending);
                    // Needed because the adapter reads the activity's list directly and has no
                    // other way to learn that every row may have changed.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void setRefreshing(final boolean refresh) {
        if (refreshLayout != null)
            refreshLayout.setRefreshing(refresh);
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        final ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow whose click is handled as the home case in onOptionsItemSelected.
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Binds one CheckedTextView row per entry of the activity's accounts list. Each row gets an
     * icon chosen by account type and a tick read from selectionState.
     */
    private class TerminalsAdapter extends RecyclerView.Adapter<TerminalsAdapter.ItemViewHolder> {
        // ╞══════════════════════════════════════════════════════════════════╡
        // ║ Private Variables                                                ║
        // ╞══════════════════════════════════════════════════════════════════╡
        private LayoutInflater inflater;

        /**
         * Each drawable is created once in the constructor, and the same instance is set on every
         * row of its type.
         */
        private Drawable bankDrawable, cardDrawable, cashDrawable, shopDrawable, cashboxDrawable;

        // ╞══════════════════════════════════════════════════════════════════╡
        // ║ Constructors                                                     ║
        // ╞══════════════════════════════════════════════════════════════════╡
        public TerminalsAdapter(final Context context) {
            super();

            //-> Layout Inflater
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //-> Drawables
            bankDrawable = DrawableCompat.wrap(UtilsStatic.getVectorDrawable(context, R.drawable.ic_acc_bank));
            cardDrawable = DrawableCompat.wrap(UtilsStatic.getVectorDrawable(context, R.drawable.ic_acc_card));
            cashDrawable = DrawableCompat.wrap(UtilsStatic.getVectorDrawable(context, R.drawable.ic_acc_cash));
            shopDrawable = DrawableCompat.wrap(UtilsStatic.getVectorDrawable(context, R.drawable.nd_shop_new));
            cashboxDrawable = DrawableCompat.wrap(UtilsStatic.getVectorDrawable(context, R.drawable.ic_acc_cashbox));
        }

        // ╞══════════════════════════════════════════════════════════════════╡
        // ║ Overridden Methods                                               ║
        // ╞══════════════════════════════════════════════════════════════════╡
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(inflater.inflate(R.layout.cst_list_item_multi_select, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Rows are bound by index, so on-screen order is the sorted order of accounts.
            holder.bind((CstObjAccount) accounts.get(position));
        }

        /**
         * Reports 0 while accounts is null.
         */
        @Override
        public int getItemCount() { return accounts != null ? accounts.size() : 0; }

        // ╞══════════════════════════════════════════════════════════════════╡
        // ║ Nested Class :: Item ViewHolder                                  ║
        // ╞══════════════════════════════════════════════════════════════════╡
        class ItemViewHolder extends RecyclerView.ViewHolder {
            // ╞══════════════════════════════════════════════════════════════════╡
            // ║ Private Variables                                                ║
            // ╞══════════════════════════════════════════════════════════════════╡
            private View rowView;
            /**
             * Its check mark is the only visible form of the row's selectionState entry.
             */
            private CheckedTextView nameView;

            // ╞══════════════════════════════════════════════════════════════════╡
            // ║ Constructors                                                     ║
            // ╞══════════════════════════════════════════════════════════════════╡
            ItemViewHolder(View itemView) {
                super(itemView);

                //-> Row View
                rowView = itemView;
                // The listener is set once per holder, so it finds the account from the holder's
                // adapter position at click time rather than keeping the bound item.
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int position = getAdapterPosition();
                        // Ignores clicks on a row with no adapter position, or whose position no
                        // longer fits the current list after a refresh replaced accounts.
                        if (position == RecyclerView.NO_POSITION || position < 0 || position >= accounts.size())
                            return;
                        CstObjAccount a = (CstObjAccount)accounts.get(position);

                        // Seeding false lets the toggle below unbox safely, so the first click on
                        // an unmapped account marks it true.
                        if (!selectionState.containsKey(a.getId())) {
                            selectionState.put(a.getId(), false);
                        }

                        selectionState.put(a.getId(), !(boolean)selectionState.get(a.getId()));
                        // Only this row's check mark is updated, with no rebind, so it shows the
                        // new map value directly.
                        nameView.setChecked((boolean)selectionState.get(a.getId()));
                    }
                });

                //-> Name View
                nameView = rowView.findViewById(R.id.tv_name);
            }

            // ╞══════════════════════════════════════════════════════════════════╡
            // ║ Public Methods                                                   ║
            // ╞══════════════════════════════════════════════════════════════════╡
            public void reset() {
                // Clears the icon, shows a dash and unticks, so a recycled row keeps nothing from
                // the account it held before.
                setNameDrawables(null, null, null, null);
                nameView.setText(R.string.smb_em_dash);
                nameView.setChecked(false);
            }

            public void setNameDrawables(final Drawable start, final Drawable top, final Drawable end, final Drawable bottom) {
                nameView.setCompoundDrawablesWithIntrinsicBounds(start, top, end, bottom);
            }

            /**
             * Starting from reset means a null item leaves the dash placeholder, and an account
             * type with no case below gets no icon.
             */
            public void bind(CstObjAccount item) {
                reset();

                if (item != null) {
                    // Cashbox accounts get the shop icon and register accounts the cashbox icon.
                    // Wallet, bank account and bank card get the cash, bank and card icons.
                    switch (item.getAccountType().getType()) {
                        case CASHBOX:       setNameDrawables(shopDrawable, null, null, null);       break;
                        case WALLET:        setNameDrawables(cashDrawable, null, null, null);       break;
                        case BANK_ACCOUNT:  setNameDrawables(bankDrawable, null, null, null);       break;
                        case BANK_CARD:     setNameDrawables(cardDrawable, null, null, null);       break;
                        case REGISTER:      setNameDrawables(cashboxDrawable, null, null, null);    break;
                    }

                    nameView.setText(item.getName());

                    // An id absent from the map shows unchecked, the same reading that the click
                    // handler and the result use.
                    if (selectionState.containsKey(item.getId())) {
                        nameView.setChecked((boolean) selectionState.get(item.getId()));
                    } else {
                        nameView.setChecked(false);
                    }
                }
            }
        }
    }
}
