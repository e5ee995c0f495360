/*
 * Shows a searchable list of currencies from a remote request and returns the one the user taps to
 * the calling activity. loadCurrencies fills allItems with maps that hold "name", "symbol_native"
 * and "code". applyFilter copies into filteredItems those whose name or native symbol contains
 * searchQuery and refreshes BanksAdapter, which shows name and symbol on two lines. Search view
 * edits and closing go through setSearchQuery, and a tap on a row returns that filteredItems map
 * under "ARG.data" with RESULT_OK. Requests tagged with TAG are cancelled in onStop and started
 * again in onRestart while the list is still empty.
 */
package com.mellelor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.annimon.stream.Stream;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActSelectCurrency extends ActBase implements View.OnClickListener,
        SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    public static final String TAG = "ActSelectCurrency";

    private ProgressBar pbLoading;
    private Button btnRetry;
    private TextView tvMsg;
    private View llState;

    private RecyclerView rvList;
    private BanksAdapter adapter;
    /**
     * All fetched currencies as maps with keys "name", "symbol_native" and "code"; the list is
     * raw, so reads cast each entry back.
     */
    private ArrayList allItems;
    /**
     * The rows that are actually shown; adapter positions and tap positions both index this list.
     */
    private ArrayList filteredItems;

    protected SearchView searchView;
    protected String searchQuery = "";

    @Override
    public void onClick(View view) {
        // A null view gives id 0, which no resource id equals, so the retry branch is skipped.
        int id = view != null ? view.getId() : 0;
        if (id == R.id.btn_retry) {
            loadCurrencies();
        }
    }

    private void loadCurrencies() {
        // Emptied first so that a retry does not append a second copy; a list restored in onCreate
        // is replaced by this fetch as well.
        allItems.clear();

        // Remote currencies
        UtilsHttpHelper.getCurrencies(TAG, new UtilsHttpHelper.ResponseString() {
            @Override
            public void onError(String errorMessage) {
                // The spinner is hidden and the message and retry button shown; retry reaches
                // onClick and starts this method again.
                UtilsLog.error(TAG, errorMessage);
                // ERROR VIEW
                pbLoading.setVisibility(View.GONE);
                tvMsg.setVisibility(View.VISIBLE);
                tvMsg.setText(R.string.msg_can_not_load_countries);
                btnRetry.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String body) {
                UtilsLog.debug(TAG, "list currencies -> " + body);
                try {
                    // A body that isn't a JSON array throws and is handled in the catch below.
                    JSONArray jsonArrayResults = new JSONArray(body);
                    int count = jsonArrayResults.length();
                    for (int i = 0; i < count; i++) {
                        // Elements that aren't JSON objects come back as null and are skipped
                        // after toItemMap.
                        JSONObject jsonObject = jsonArrayResults.optJSONObject(i);

                        HashMap<String, String> oneItem = toItemMap(jsonObject);
                        if (oneItem != null && !oneItem.isEmpty()) {
                            allItems.add(oneItem);
                        }
                    }

                    applyFilter();
                } catch (JSONException e) {
                    UtilsLog.error(TAG, e.toString());
                    // ERROR VIEW
                    pbLoading.setVisibility(View.GONE);
                    tvMsg.setVisibility(View.VISIBLE);
                    tvMsg.setText(R.string.msg_no_find);
                    btnRetry.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Missing keys become "" through optString, so matchesQuery never lower-cases a null name or
     * symbol.
     */
    private HashMap<String, String> toItemMap(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        HashMap<String, String> oneItem = new HashMap<>();
        oneItem.put("name", jsonObject.optString("name"));
        oneItem.put("symbol_native", jsonObject.optString("symbol_native"));
        oneItem.put("code", jsonObject.optString("code"));
        return oneItem;
    }

    // For Filter
    private boolean matchesQuery(HashMap<String, String> data) {
        // A row matches if either the name or the native symbol contains the query, ignoring case;
        // for example "dol" matches the name "US Dollar", and "$" matches a row whose symbol is
        // "$".
        return data.get("name").toLowerCase(Locale.getDefault()).contains(searchQuery.toLowerCase(Locale.getDefault())) ||
                data.get("symbol_native").toLowerCase(Locale.getDefault()).contains(searchQuery.toLowerCase(Locale.getDefault()));
    }

    /**
     * filteredItems is refilled in place, keeping the adapter's list reference valid, and then the
     * whole list is redrawn.
     */
    private void applyFilter() {
        filteredItems.clear();
        filteredItems.addAll(
                Stream.of(allItems)
                        .filter(map -> matchesQuery((HashMap<String, String>) map))
                        .toList()
        );
        adapter.notifyDataSetChanged();
    }

    private void setSearchQuery(String query) {
        searchQuery = query;
        applyFilter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the country screen's layout, so the retry button, message, spinner and list ids
        // come from that layout.
        setContentView(R.layout.act_select_country);

        Toolbar toolBar = findViewById(R.id.toolbar);
        if (toolBar != null) {
            toolBar.setTitle(getString(R.string.title_activity_select_currency));
            setSupportActionBar(toolBar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        // Saved state is preferred; on first launch the intent extras can provide the list and the
        // starting query.
        Bundle data = savedInstanceState;
        if (data == null) {
            data = getIntent().getExtras();
        }

        if (data != null) {
            allItems = (ArrayList) data.getSerializable("ARG.list");
            searchQuery = data.getString("ARG.search_query", "");
        }

        // Ensures loadCurrencies can clear allItems without a null check.
        if (allItems == null) {
            allItems = new ArrayList();
        }
        filteredItems = new ArrayList();

        btnRetry = (Button) findViewById(R.id.btn_retry);
        btnRetry.setOnClickListener(this);

        tvMsg = (TextView) findViewById(R.id.tv_msg);
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);

        llState = findViewById(R.id.ll_state);
        llState.setVisibility(View.GONE);

        // Created before loadCurrencies, because applyFilter notifies this adapter.
        adapter = new BanksAdapter(this);

        rvList = (RecyclerView) findViewById(R.id.rv_list);
        rvList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvList.setHasFixedSize(true);
        rvList.setAdapter(adapter);
        rvList.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            // The detector returns true only for the up event of a single tap, so scrolling and
            // long presses don't select a row.
            private GestureDetector gestureDetector = new GestureDetector(ActSelectCurrency.this, new GestureDetector.SimpleOnGestureListener() {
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
                        final int position = rv.getChildAdapterPosition(childView);
                        if (position != RecyclerView.NO_POSITION) {
                            Intent returnIntent = new Intent();
                            // Uses filteredItems, the list the adapter shows, so the returned map
                            // matches the tapped row even while a filter is active.
                            returnIntent.putExtra("ARG.data", (Serializable) filteredItems.get(position));
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    }
                    // A tap is consumed even when it lands between rows.
                    return true;
                }
                return super.onInterceptTouchEvent(rv, e);
            }
        });

        loadCurrencies();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.m_list_search, menu);

        // Get the SearchView
        MenuItem searchItem = menu.findItem(R.id.ac_search);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);

                // A query restored in onCreate is put back into an expanded search view so the
                // text matches the filtered list.
                if (!TextUtils.isEmpty(searchQuery)) {
                    searchView.setIconified(false);
                    searchView.setActivated(true);
                    searchView.setQuery(searchQuery, false);
                }
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up navigation finishes with RESULT_CANCELED and no data.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // An empty list is not written; on recreation allItems then comes from the extras or
        // starts empty.
        if (allItems != null && !allItems.isEmpty()) {
            outState.putSerializable("ARG.list", allItems);
        }
        outState.putSerializable("ARG.search_query", searchQuery);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels any still-pending request started with TAG.
        UtilsHttpHelper.cancelRequests(TAG);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Empty here means the earlier load failed or was cancelled in onStop, so the currencies
        // are fetched again.
        if (allItems.isEmpty()) {
            loadCurrencies();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        setSearchQuery(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        setSearchQuery(query);
        return false;
    }

    @Override
    public boolean onClose() {
        // Resets the query so that all currencies show again after the search is closed.
        setSearchQuery("");
        return false;
    }

    /**
     * Binds each filteredItems entry to a two-line row: name on top, native symbol below.
     */
    private class BanksAdapter extends RecyclerView.Adapter<BanksAdapter.ItemViewHolder> {
        private LayoutInflater inflater = null;

        public BanksAdapter(Context context) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(inflater.inflate(R.layout.cst_list_item_lines, parent, false));
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            HashMap<String, String> data = (HashMap<String, String>) filteredItems.get(position);
            holder.setName(data.get("name"));
            holder.setSymbol(data.get("symbol_native"));
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return filteredItems.size();
        }

        // Provide a reference to the views for each data item
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;
            private TextView symbolView;

            public ItemViewHolder(View view) {
                super(view);
                // cst_list_item_lines must contain views with the platform ids text1 and text2.
                nameView = (TextView) view.findViewById(android.R.id.text1);
                symbolView = (TextView) view.findViewById(android.R.id.text2);
            }

            public void setName(String name) {
                nameView.setText(name);
            }

            public void setSymbol(String symbol) {
                symbolView.setText(symbol);
            }
        }
    }
}
