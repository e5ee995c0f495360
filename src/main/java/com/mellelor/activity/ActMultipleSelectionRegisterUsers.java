/*
 * Lets the user tick staff members in a pull-to-refresh list and returns the ticked ones. onCreate
 * builds the staff list once. It uses saved state or launch extras when present, and otherwise the
 * staff passed as preselected plus the non-stopped staff cached in UtilsNetwork. It fetches from
 * the server when that list is empty or on pull to refresh. The staffs list and selectionState, a
 * map from staff id to checked state, are shared by the activity, the loader and the adapter's
 * rows. Rows flip entries, and the toolbar's home button turns the ticked entries into the result.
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

import com.mellelor.cstobj.CstObjStaff;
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

public class ActMultipleSelectionRegisterUsers extends ActBase {
    // ╞══════════════════════════════════════════════════════════════════╡
    // ║ Private Variables                                                ║
    // ╞══════════════════════════════════════════════════════════════════╡
    private SwipeRefreshLayout refreshLayout;
    /**
     * Reads staffs and selectionState from the activity instead of holding a copy, so it must be
     * notified whenever staffs changes.
     */
    private StaffsAdapter adapter;
    private RecyclerView list;
    private LinearLayoutManager layoutManager;

    /**
     * Holds CstObjStaff entries, saved and restored under the key ARG.accounts;
     * onSaveInstanceState and onCreate must keep using the same key.
     */
    private ArrayList staffs;
    /**
     * Maps staff id to checked state. A staff member whose id is absent counts as unchecked
     * wherever it is read.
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
        // replace the caller's original selection.
        Bundle args = (savedInstanceState != null) ? savedInstanceState : getIntent().getExtras();
        ArrayList selectedStaffs = null;
        if (args != null) {
            staffs = (ArrayList)args.getSerializable("ARG.accounts");
            selectedStaffs = (ArrayList)args.getSerializable("ARG.selected_staffs");
            selectionState = (HashMap<String, Boolean>)args.getSerializable("ARG.state");
        }

        // Null means no list was passed or restored, so it is built here with a fresh map.
        // Example: preselected [S1], cache holds S1 and S2 working and S3 stopped; the result is
        // list S1, S2 with state {S1=true, S2=false}.
        if (staffs == null) {
            staffs = new ArrayList<>();
            selectionState = new HashMap<>();
            if (selectedStaffs != null && !selectedStaffs.isEmpty()) {
                // Each preselected entry becomes a row marked true; the stopped filter below
                // applies only to cached staff.
                for (Object o : selectedStaffs) {
                    CstObjStaff s = (CstObjStaff)o;
                    staffs.add(s);
                    selectionState.put(s.getId(), true);
                }
            }

            //-> Configuring Staffs
            for (Map.Entry<String, CstObjStaff> s : UtilsNetwork.getStaffs().entrySet()) {
                // Skipping ids already in the map keeps a preselected staff member from appearing
                // twice.
                if (!selectionState.containsKey(s.getKey()) && !s.getValue().isStopped()) {
                    staffs.add(s.getValue());
                    selectionState.put(s.getKey(), false);
                }
            }

            // Sorting after both passes mixes selected and unselected staff into one name order.
            Collections.sort(staffs, LibSort.staffNameAscending);
        }

        //-> Refresh Layout
        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() { loadStaffs(); }
        });

        //-> Load Staffs
        if (staffs.isEmpty()) loadStaffs();

        //-> Adapter
        adapter = new StaffsAdapter(this);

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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the list is what lets onCreate skip the rebuild on recreation; the ticks travel
        // with it.
        outState.putSerializable("ARG.accounts", staffs);
        outState.putSerializable("ARG.state", selectionState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item maps to id 0, which matches no case and falls through to the base class.
        int id = item != null ? item.getItemId() : 0;

        switch(id) {
            // The toolbar's up arrow confirms the choice. Staff whose id maps to true are returned
            // in list order with RESULT_OK under ARG.select. With nothing ticked, an empty list is
            // returned.
            case android.R.id.home: {
                //-> Selected Staffs
                ArrayList selected = new ArrayList<>();
                for (Object o : staffs) {
                    CstObjStaff s = (CstObjStaff)o;
                    // containsKey is tested first so a missing id is never unboxed from null.
                    if (selectionState.containsKey(s.getId()) && (boolean)selectionState.get(s.getId()))
                        selected.add(s);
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
    private void loadStaffs() {
        // Both callbacks stop the refresh spinner. On an error the message is shown and logged,
        // and the current list stays as it was.
        UtilsHttpHelper.getStaffs("ActMultipleSelectionRegisterUsers", new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                LibErrors.dispatchErrorMessage(error, null);
                UtilsLog.logError("ActMultipleSelectionRegisterUsers", error);
                setRefreshing(false);
            }

            @Override
            public void onSuccess(JSONObject data) {
                setRefreshing(false);
                // A null response or a missing or false status counts as failure, with error code
                // 0 used when none is given.
                boolean status = (data != null) ? data.optBoolean("status", false) : false;
                if (!status) {
                    int error = data != null ? data.optInt("error", 0) : 0;
                    LibErrors.dispatchError(error, null);
                    return;
                }

                //-> Loading Staffs
                JSONArray r = (data != null) ? data.optJSONArray("data") : null;
                if (r != null) {
                    // The list is replaced only when a data array is present; otherwise the old
                    // rows remain.
                    staffs.clear();
                    for (int i = 0, ix = r.length(); i < ix; i++) {
                        CstObjStaff s = CstObjStaff.fromJson(r.optJSONObject(i));
                        // Unparsable and stopped staff are dropped, the same filter onCreate
                        // applies to cached staff.
                        if (s == null || s.isStopped())
                            continue;
                        staffs.add(s);

                        // Existing entries are kept so ticks survive a refresh. Ids no longer
                        // returned linger in the map but cannot reach the result, which walks
                        // staffs.
                        if (!selectionState.containsKey(s.getId())) {
                            selectionState.put(s.getId() ,false);
                        }
                    }

                    Collections.sort(staffs, LibSort.staffNameAscending);
                    // Required because the adapter reads the activity's list directly and cannot
                    // otherwise see that rows changed.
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
        // Shows the up arrow handled as the home case in onOptionsItemSelected.
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Binds one CheckedTextView row per entry of the activity's staffs list, with a fixed icon and
     * a tick read from selectionState.
     */
    private class StaffsAdapter extends RecyclerView.Adapter<StaffsAdapter.ItemViewHolder> {
        // ╞══════════════════════════════════════════════════════════════════╡
        // ║ Private Variables                                                ║
        // ╞══════════════════════════════════════════════════════════════════╡
        private LayoutInflater inflater;
        /**
         * Created once and set on every row, since all staff share this icon.
         */
        private Drawable staffDrawable;

        // ╞══════════════════════════════════════════════════════════════════╡
        // ║ Constructors                                                     ║
        // ╞══════════════════════════════════════════════════════════════════╡
        public StaffsAdapter(final Context context) {
            super();

            //-> Layout Inflater
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //-> Drawables
            staffDrawable = DrawableCompat.wrap(UtilsStatic.getVectorDrawable(context, R.drawable.nd_worker_new));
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
            // Rows are bound by index, so on-screen order is the sorted order of staffs.
            holder.bind((CstObjStaff) staffs.get(position));
        }

        @Override
        public int getItemCount() { return staffs != null ? staffs.size() : 0; }

        // ╞══════════════════════════════════════════════════════════════════╡
        // ║ Nested Class :: Item ViewHolder                                  ║
        // ╞══════════════════════════════════════════════════════════════════╡
        class ItemViewHolder extends RecyclerView.ViewHolder {
            // ╞══════════════════════════════════════════════════════════════════╡
            // ║ Private Variables                                                ║
            // ╞══════════════════════════════════════════════════════════════════╡
            private View rowView;
            private CheckedTextView nameView;

            // ╞══════════════════════════════════════════════════════════════════╡
            // ║ Constructors                                                     ║
            // ╞══════════════════════════════════════════════════════════════════╡
            ItemViewHolder(View itemView) {
                super(itemView);

                //-> Row View
                rowView = itemView;
                // The listener is set once per holder, so it finds the staff member from the
                // holder's adapter position at click time.
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int position = getAdapterPosition();
                        // Ignores clicks on a row without an adapter position, or past the end of
                        // a list that a refresh just replaced.
                        if (position == RecyclerView.NO_POSITION || position < 0 || position >= staffs.size())
                            return;
                        CstObjStaff s = (CstObjStaff)staffs.get(position);

                        // Seeding false lets the toggle below unbox safely, so a first click on an
                        // unmapped id marks it true.
                        if (!selectionState.containsKey(s.getId())) {
                            selectionState.put(s.getId(), false);
                        }

                        selectionState.put(s.getId(), !(boolean)selectionState.get(s.getId()));
                        // Only this row's check mark is refreshed; the row is not rebound.
                        nameView.setChecked((boolean)selectionState.get(s.getId()));
                    }
                });

                //-> Name View
                nameView = rowView.findViewById(R.id.tv_name);
            }

            // ╞══════════════════════════════════════════════════════════════════╡
            // ║ Public Methods                                                   ║
            // ╞══════════════════════════════════════════════════════════════════╡
            public void reset() {
                // Clears the icon, shows a dash and unticks, so a recycled row shows nothing from
                // its previous staff member.
                setNameDrawables(null, null, null, null);
                nameView.setText(R.string.smb_em_dash);
                nameView.setChecked(false);
            }

            public void setNameDrawables(final Drawable start, final Drawable top, final Drawable end, final Drawable bottom) {
                nameView.setCompoundDrawablesWithIntrinsicBounds(start, top, end, bottom);
            }

            /**
             * Starting from reset means a null item keeps the dash placeholder and no icon.
             */
            public void bind(CstObjStaff item) {
                reset();

                if (item != null) {
                    setNameDrawables(staffDrawable, null, null, null);
                    nameView.setText(item.getName());

                    // An absent id shows unchecked, matching how the click handler and the result
                    // read the map.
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
