/*
 * Shows a paged, searchable, multi-select list of deleted records of one kind, chosen by the int
 * type (0 products, 1 suppliers, 2 clients, 3 stores), and sends the checked ones back to the
 * server with deleted set to false. onCreate reads the type and time bounds from saved state or
 * the intent, builds ItemsAdapter over items and calls loadPage. Each page response appends
 * records whose id is not yet in items, copies items into the adapter and reruns its filter with
 * the search text. The filter's publishResults swaps the visible rows, prunes selectedItems to
 * them, re-checks rows and may request the next page. Restoring posts selectedItems, then clears
 * all state and reloads from skip 0.
 */
package com.mellelor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjSelect$Type;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActRecycleBin extends ActBase {

    /**
     * Serves as the log tag, as the tag on every getDeleted request so onStop can cancel them, and
     * as the prefix of the two bundle keys below.
     */
    public static final String TAG = ActRecycleBin.class.getSimpleName();
    private Toolbar toolbar;
    private ListView listView;
    /**
     * Selects the record kind for requests, parsing, row layout, toast text and restore path; 0 to
     * 3 are handled, other values make no request.
     */
    private int type = 0;
    /**
     * Every record received since the last load from skip 0, kept free of duplicate ids by the
     * page callbacks; its size is the skip passed for the next page.
     */
    private ArrayList items;
    /**
     * Records the user has checked; the click handler toggles entries, publishResults drops those
     * not currently visible, and restoreSelected sends them.
     */
    private ArrayList selectedItems;
    private ItemsAdapter adapter;
    /**
     * Footer spinner whose visibility doubles as the "page request pending" flag: the scroll
     * listener loads only when it is GONE, onRestart reloads when it is VISIBLE, and the empty
     * view appears only when it is not VISIBLE.
     */
    private View progressCircle;
    private TextView emptyView;
    private EditText searchEdit;
    /**
     * Lower and upper bounds passed to getDeleted; they default to 3L and 4133980799L when neither
     * saved state nor the intent supplies them.
     */
    private long timeStart;
    private long timeEnd;
    /**
     * Total count reported by the server in the last successful page; compared with loaded in
     * publishResults to decide whether more pages exist.
     */
    private int total;
    /**
     * Running sum of the "objects" counts from each page since the last skip 0 load; reset
     * together with total in loadPage.
     */
    private int loaded;
    public static final String totalKey = TAG + "KEY_TOTAL";
    public static final String loadedKey = TAG + "KEY_LOADED";
    /**
     * Full-screen progress shown while a restore request runs, separate from the footer spinner
     * used for paging.
     */
    private View progressLayout;

    /**
     * Requests up to 100 deleted records starting at offset skip; callers pass 0 for a fresh list
     * and items.size() for the next page. items itself is not cleared here, so a fresh reload
     * relies on the caller clearing it first, as onRestoreDone does.
     */
    private void loadPage(final int skip) {
        if (skip == 0) {
            total = 0;
            loaded = 0;
        }

        // Out-of-range bounds are sent as no limit
        Long start = (timeStart < -9000000000000L ? null : timeStart);
        Long end = (timeEnd > 9000000000000L ? null : timeEnd);
        // Shown before the switch, so the spinner stays visible until a callback hides it; with an
        // unknown type no callback runs and it stays on.
        progressCircle.setVisibility(View.VISIBLE);
        switch (type) {
            case 0:
                // Products request; the response must carry status true, total, objects and a data
                // array of records.
                UtilsHttpHelper.getDeleted(TAG, CstObjSelect$Type.PRODUCT, start, end, skip, 100, new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onSuccess(JSONObject dataJsonObject) {
                        progressCircle.setVisibility(View.GONE);
                        if (dataJsonObject != null) {
                            if (dataJsonObject.optBoolean("status", false)) {
                                // total is overwritten while loaded accumulates, e.g. pages
                                // reporting 100 and 40 objects with total 140 leave loaded at 140,
                                // equal to total, which stops filter-driven paging.
                                total = dataJsonObject.optInt("total", 0);
                                loaded += dataJsonObject.optInt("objects", 0);
                                JSONArray items = dataJsonObject.optJSONArray("data");
                                if (items != null) {
                                    int size = items.length();

                                    CstObjParrent item;
                                    for (int i = 0; i < size; i++) {
                                        item = CstObjProduct.fromJson(items.optJSONObject(i));
                                        if (item != null) {
                                            // Linear scan of items by id so overlapping pages do
                                            // not add a record twice; with 300 items held, a
                                            // 100-record page costs up to 30000 comparisons.
                                            boolean repeated = false;
                                            Iterator it = ActRecycleBin.this.items.iterator();
                                            while (it.hasNext()) {
                                                CstObjParrent tmp = (CstObjParrent) it.next();
                                                if (TextUtils.equals(tmp.getId(), item.getId())) {
                                                    repeated = true;
                                                    break;
                                                }
                                            }
                                            if (!repeated) {
                                                ActRecycleBin.this.items.add(item);
                                            }
                                        }
                                    }

                                    // The adapter keeps its own copy of the full list and shows
                                    // only filteredItems, so the filter must be rerun to make the
                                    // new records appear.
                                    adapter.setAllItems(ActRecycleBin.this.items);
                                    Filter filter = adapter.getFilter();
                                    if (filter != null) {
                                        // Trimmed search text is applied so a page arriving during
                                        // a search stays filtered the same way.
                                        filter.filter(searchEdit.getText().toString().trim());
                                    }
                                }
                            } else {
                                // A false status reports the server's error code, or 0 when
                                // absent, and leaves items unchanged.
                                LibErrors.dispatchError(dataJsonObject.optInt("error", 0), null);
                            }
                        } else {
                            // A null response is reported with error code 0.
                            LibErrors.dispatchError(0, null);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // Hiding the spinner here lets the scroll listener try the same page again
                        // on the next touch scroll.
                        progressCircle.setVisibility(View.GONE);
                        UtilsLog.logError(TAG, error);
                        LibErrors.dispatchErrorMessage(error, null);

                    }
                });
                break;
            case 1:
                // The response is handled as in the product case, with each entry parsed as a
                // supplier.
                UtilsHttpHelper.getDeleted(TAG, CstObjSelect$Type.SUPPLIER, timeStart, timeEnd, skip, 100, new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onSuccess(JSONObject dataJsonObject) {
                        progressCircle.setVisibility(View.GONE);
                        if (dataJsonObject != null) {
                            if (dataJsonObject.optBoolean("status", false)) {
                                total = dataJsonObject.optInt("total", 0);
                                loaded += dataJsonObject.optInt("objects", 0);
                                JSONArray items = dataJsonObject.optJSONArray("data");
                                if (items != null) {
                                    int size = items.length();

                                    CstObjParrent item;
                                    for (int i = 0; i < size; i++) {
                                        item = CstObjSupplier.fromJson(items.optJSONObject(i));
                                        if (item != null) {
                                            boolean repeated = false;
                                            Iterator it = ActRecycleBin.this.items.iterator();
                                            while (it.hasNext()) {
                                                CstObjParrent tmp = (CstObjParrent) it.next();
                                                if (TextUtils.equals(tmp.getId(), item.getId())) {
                                                    repeated = true;
                                                    break;
                                                }
                                            }
                                            if (!repeated) {
                                                ActRecycleBin.this.items.add(item);
                                            }
                                        }
                                    }

                                    adapter.setAllItems(ActRecycleBin.this.items);
                                    Filter filter = adapter.getFilter();
                                    if (filter != null) {
                                        filter.filter(searchEdit.getText().toString().trim());
                                    }
                                }
                            } else {
                                LibErrors.dispatchError(dataJsonObject.optInt("error", 0), null);
                            }
                        } else {
                            LibErrors.dispatchError(0, null);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        progressCircle.setVisibility(View.GONE);
                        UtilsLog.logError(TAG, error);
                        LibErrors.dispatchErrorMessage(error, null);

                    }
                });
                break;
            case 2:
                // The response is handled as in the product case, with each entry parsed as a
                // client.
                UtilsHttpHelper.getDeleted(TAG, CstObjSelect$Type.CLIENT, timeStart, timeEnd, skip, 100, new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onSuccess(JSONObject dataJsonObject) {
                        progressCircle.setVisibility(View.GONE);
                        if (dataJsonObject != null) {
                            if (dataJsonObject.optBoolean("status", false)) {
                                total = dataJsonObject.optInt("total", 0);
                                loaded += dataJsonObject.optInt("objects", 0);
                                JSONArray items = dataJsonObject.optJSONArray("data");
                                if (items != null) {
                                    int size = items.length();

                                    CstObjParrent item;
                                    for (int i = 0; i < size; i++) {
                                        item = CstObjClient.fromJson(items.optJSONObject(i));
                                        if (item != null) {
                                            boolean repeated = false;
                                            Iterator it = ActRecycleBin.this.items.iterator();
                                            while (it.hasNext()) {
                                                CstObjParrent tmp = (CstObjParrent) it.next();
                                                if (TextUtils.equals(tmp.getId(), item.getId())) {
                                                    repeated = true;
                                                    break;
                                                }
                                            }
                                            if (!repeated) {
                                                ActRecycleBin.this.items.add(item);
                                            }
                                        }
                                    }

                                    adapter.setAllItems(ActRecycleBin.this.items);
                                    Filter filter = adapter.getFilter();
                                    if (filter != null) {
                                        filter.filter(searchEdit.getText().toString().trim());
                                    }
                                }
                            } else {
                                LibErrors.dispatchError(dataJsonObject.optInt("error", 0), null);
                            }
                        } else {
                            LibErrors.dispatchError(0, null);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        progressCircle.setVisibility(View.GONE);
                        UtilsLog.logError(TAG, error);
                        LibErrors.dispatchErrorMessage(error, null);

                    }
                });
                break;
            case 3:
                // The response is handled as in the product case, with each entry parsed as a
                // store.
                UtilsHttpHelper.getDeleted(TAG, CstObjSelect$Type.STORE, timeStart, timeEnd, skip, 100, new UtilsHttpHelper.ResponseJSON() {
                    @Override
                    public void onSuccess(JSONObject dataJsonObject) {
                        progressCircle.setVisibility(View.GONE);
                        if (dataJsonObject != null) {
                            if (dataJsonObject.optBoolean("status", false)) {
                                total = dataJsonObject.optInt("total", 0);
                                loaded += dataJsonObject.optInt("objects", 0);
                                JSONArray items = dataJsonObject.optJSONArray("data");
                                if (items != null) {
                                    int size = items.length();

                                    CstObjParrent item;
                                    for (int i = 0; i < size; i++) {
                                        item = CstObjStore.fromJson(items.optJSONObject(i));
                                        if (item != null) {
                                            boolean repeated = false;
                                            Iterator it = ActRecycleBin.this.items.iterator();
                                            while (it.hasNext()) {
                                                CstObjParrent tmp = (CstObjParrent) it.next();
                                                if (TextUtils.equals(tmp.getId(), item.getId())) {
                                                    repeated = true;
                                                    break;
                                                }
                                            }
                                            if (!repeated) {
                                                ActRecycleBin.this.items.add(item);
                                            }
                                        }
                                    }

                                    adapter.setAllItems(ActRecycleBin.this.items);
                                    Filter filter = adapter.getFilter();
                                    if (filter != null) {
                                        filter.filter(searchEdit.getText().toString().trim());
                                    }
                                }
                            } else {
                                LibErrors.dispatchError(dataJsonObject.optInt("error", 0), null);
                            }
                        } else {
                            LibErrors.dispatchError(0, null);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        progressCircle.setVisibility(View.GONE);
                        UtilsLog.logError(TAG, error);
                        LibErrors.dispatchErrorMessage(error, null);

                    }
                });
                break;
            // No request is made, so the spinner set visible above is never hidden and no further
            // pages are requested.
            default:

                break;
        }

    }

    /**
     * Error path of the restore request: hides the full-screen progress, logs the error and shows
     * it to the user.
     */
    private void onLoadError(String error) {
        showProgress(false);
        UtilsLog.logError(TAG, error);
        LibErrors.dispatchErrorMessage(error, null);
    }

    /**
     * Success path of the restore request; on status true it shows a count toast and reloads the
     * list from scratch, otherwise it reports the error code.
     */
    private void onRestoreDone(JSONObject dataJsonObject) {
        showProgress(false);
        if (dataJsonObject != null) {
            if (dataJsonObject.optBoolean("status", false)) {
                Resources resources = App.getAppResources();
                String message;
                switch (type) {
                    case 0:
                        // The count is read from selectedItems here, which is why the clear below
                        // must come after building the message; e.g. 3 restored products fill the
                        // format's placeholder with "3".
                        message = String.format(resources.getString(R.string.toast_restored_prod), String.valueOf(selectedItems.size()));
                        break;
                    case 1:
                        message = String.format(resources.getString(R.string.toast_restored_suppliers), String.valueOf(selectedItems.size()));
                        break;
                    case 2:
                        message = String.format(resources.getString(R.string.toast_restored_clients), String.valueOf(selectedItems.size()));
                        break;
                    case 3:
                        message = String.format(resources.getString(R.string.toast_restored_stores), String.valueOf(selectedItems.size()));
                        break;
                    default:
                        message = "%s";
                        break;
                }

                // Toast creation is wrapped so a failure to show it does not stop the reset and
                // reload below.
                try {
                    Toast.makeText(App.getAppContext(), message, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Clearing selection, items and checks before loadPage(0) lets the restored
                // records drop out; the rows on screen remain until the new page's filter run
                // replaces them.
                selectedItems.clear();
                items.clear();
                listView.clearChoices();
                loadPage(0);
            } else {
                LibErrors.dispatchError(dataJsonObject.optInt("error", 0), null);
            }
        } else {
            LibErrors.dispatchError(0, null);
        }
    }

    /**
     * Builds a JSON array from selectedItems and posts it to the endpoint for the current type;
     * nothing is sent when the selection is empty.
     */
    private void restoreSelected() {
        int size = selectedItems.size();
        if (size <= 0) {
            return;
        }

        showProgress(true);
        JSONArray itemsArray = new JSONArray();
        CstObjParrent item;
        JSONObject itemJSON;
        for (int i = 0; i < size; i++) {
            // Each entry carries _id, name and deleted false; products also get id_group 0. A
            // JSONException leaves a partly filled object, which is still added.
            item = (CstObjParrent) selectedItems.get(i);
            if (item != null) {
                itemJSON = new JSONObject();
                try {
                    itemJSON.put("_id", item.getId());
                    itemJSON.put("name", item.getName());
                    if (type == 0) {
                        itemJSON.put("id_group", 0);
                    }
                    itemJSON.put("deleted", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                itemsArray.put(itemJSON);
            }
        }

        String path = "";
        // Maps type to the endpoint path; an unknown type leaves path empty, so the progress is
        // hidden and the method returns without a request.
        switch (type) {
            case 0:
                path = "catalog";
                break;
            case 1:
                path = "suppliers";
                break;
            case 2:
                path = "clients";
                break;
            case 3:
                path = "stores";
                break;
            default:
                showProgress(false);
                Log.e(TAG, "default: " + type);
                break;
        }
        if (TextUtils.isEmpty(path)) {
            return;
        }

        // The response goes to onRestoreDone or onLoadError, which handle the progress, toast,
        // reset and reload.
        UtilsHttpHelper.updateTypeDefault(path, itemsArray.toString(), new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onSuccess(JSONObject dataJsonObject) {
                onRestoreDone(dataJsonObject);
            }

            @Override
            public void onError(String error) {
                onLoadError(error);
            }
        });

    }

    @Override
    protected void showProgress(boolean show) {
        // progressLayout is assigned at the end of onCreate, so the null check covers calls before
        // that.
        if (progressLayout != null) {
            progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_recycle_bin);
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        listView = findViewById(R.id.lv_items);
        // In multiple choice mode ListView toggles a row's checked state on each click by itself;
        // the click listener only keeps selectedItems in step with it.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setTextFilterEnabled(true);
        // The footer row holds the paging spinner and takes the position just after the last
        // adapter row.
        View footer = getLayoutInflater().inflate(R.layout.cst_list_item_select_progress, null);
        progressCircle = footer.findViewById(R.id.progressCircle);
        // Visible before the adapter is built, so the constructor's updateEmptyView keeps the
        // empty text hidden while the first page loads.
        progressCircle.setVisibility(View.VISIBLE);
        listView.addFooterView(footer);

        emptyView = findViewById(R.id.tv_empty);
        emptyView.setVisibility(View.GONE);

        searchEdit = findViewById(R.id.et_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each edit reruns the filter; the adapter may still be null while onCreate runs,
                // since it is created after this listener is added.
                if (adapter != null) {
                    Filter filter = adapter.getFilter();
                    if (filter != null) {
                        filter.filter(charSequence);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        type = 0;
        Intent intent = getIntent();
        // Saved state takes priority over the intent; only saved state restores items, the
        // selection and the paging counters, so a fresh start begins with empty lists.
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("ARG.type", 0);
            items = (ArrayList) savedInstanceState.getSerializable("ARG.list");
            // Selected items are stored under the list_filtered key and read back from it here.
            selectedItems = (ArrayList) savedInstanceState.getSerializable("ARG.list_filtered");
            timeStart = savedInstanceState.getLong("ARG.time_start", 3L);
            timeEnd = savedInstanceState.getLong("ARG.time_end", 4133980799L);
            total = savedInstanceState.getInt(totalKey, 0);
            loaded = savedInstanceState.getInt(loadedKey, 0);
        } else if (intent != null) {
            type = intent.getIntExtra("ARG.type", 0);
            timeStart = intent.getLongExtra("ARG.time_start", 3L);
            timeEnd = intent.getLongExtra("ARG.time_end", 4133980799L);
        }

        if (items == null) {
            items = new ArrayList();
        }

        if (selectedItems == null) {
            selectedItems = new ArrayList();
        }

        // The adapter copies items into both its full and visible lists, so the restored records
        // show without running the filter.
        adapter = new ItemsAdapter(this, R.layout.cst_list_item_recycle_bin, items);
        listView.setAdapter(adapter);
        listView.clearChoices();

        CstObjParrent tmpItem;
        CstObjParrent tmpSelectedItem;
        // Re-checks rows whose id and name match a restored selection, because the ListView's
        // checked positions are rebuilt by clearChoices above.
        for (int i = 0; i < adapter.getCount(); i++) {
            tmpItem = adapter.getItem(i);
            for (int j = 0; j < selectedItems.size(); j++) {
                tmpSelectedItem = (CstObjParrent) selectedItems.get(j);
                if (TextUtils.equals(tmpItem.getId(), tmpSelectedItem.getId()) && TextUtils.equals(tmpItem.getName(), tmpSelectedItem.getName())) {
                    listView.setItemChecked(i, true);
                    break;
                }
            }
        }

        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                // Clicks on the footer spinner row arrive with a position equal to getCount and
                // are ignored.
                if (position >= adapter.getCount()) {
                    return;
                }
                CstObjParrent tmpItem = adapter.getItem(position);
                CstObjParrent tmpSelectedItem;
                // A record already selected, matched by id and name, is removed from the
                // selection; otherwise the clicked record is added.
                for (int j = 0; j < selectedItems.size(); j++) {
                    tmpSelectedItem = (CstObjParrent) selectedItems.get(j);
                    if (TextUtils.equals(tmpItem.getId(), tmpSelectedItem.getId()) && TextUtils.equals(tmpItem.getName(), tmpSelectedItem.getName())) {
                        selectedItems.remove(tmpItem);
                        return;
                    }
                }

                selectedItems.add(tmpItem);
            }
        };

        listView.setOnItemClickListener(onItemClickListener);

        // A fresh start loads the first page; restored items are shown at once, so the spinner is
        // hidden to allow paging by scroll.
        if (items.size() == 0) {
            loadPage(0);
        } else {
            progressCircle.setVisibility(View.GONE);
        }

        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            // Set only when a touch scroll starts, so onScroll calls caused by layout or by new
            // data arriving do not trigger loads.
            boolean userScrolling = false;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolling = true;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page when the list is at its bottom, no request is pending and
                // the user has scrolled; clearing userScrolling allows one load per gesture.
                if (!absListView.canScrollVertically(1) && progressCircle.getVisibility() == View.GONE && userScrolling) {
                    progressCircle.setVisibility(View.VISIBLE);
                    userScrolling = false;
                    loadPage(items.size());
                }
            }
        };
        listView.setOnScrollListener(onScrollListener);

        progressLayout = findViewById(R.id.progress_layout);
        showProgress(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.act_recycle_bin, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The confirm action restores the checked records; the up arrow closes the screen.
            case R.id.ac_ok:
                restoreSelected();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Lists are saved as Serializable objects and restored by cast in onCreate, together with
        // type, bounds and the paging counters.
        outState.putSerializable("ARG.list", items);
        outState.putSerializable("ARG.list_filtered", selectedItems);
        outState.putInt("ARG.type", type);
        outState.putLong("ARG.time_start", timeStart);
        outState.putLong("ARG.time_end", timeEnd);
        outState.putInt(totalKey, total);
        outState.putInt(loadedKey, loaded);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels requests tagged with TAG, which loadPage passes to every getDeleted call;
        // onRestart asks again for a page cut off this way.
        UtilsHttpHelper.cancelRequests(TAG);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // a page request cancelled in onStop left the spinner on: ask for that page again
        if (progressCircle.getVisibility() == View.VISIBLE) {
            loadPage(items.size());
        }
    }

    /**
     * Adapter that keeps a full list and a filtered list of its own; getCount, getItem and so the
     * visible rows read only the filtered list, which ItemsFilter replaces.
     */
    private class ItemsAdapter extends ArrayAdapter<CstObjParrent> {
        private List allItems;
        private List filteredItems;
        private ItemsFilter filter;

        public ItemsAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);

            allItems = new ArrayList(objects);
            filteredItems = new ArrayList(objects);
            filter = new ItemsFilter();
            updateEmptyView();
        }

        /**
         * Shows the empty text only when no rows are visible and no page request is pending.
         */
        private void updateEmptyView() {
            if (filteredItems.size() == 0 && progressCircle.getVisibility() != View.VISIBLE) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }

        @Override
        public CstObjParrent getItem(int position) {
            return (CstObjParrent) filteredItems.get(position);
        }

        /**
         * Swaps in a copy of the full list; the visible rows change only after the filter runs.
         * Synchronized because filtering reads allItems off the main thread.
         */
        public synchronized void setAllItems(List newValues) {
            allItems = new ArrayList(newValues);
        }

        @Override
        public int getCount() {
            return filteredItems.size();
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates the row and sets text from the item; the switch below
            // replaces that text per type. The cast expects text1 in cst_list_item_recycle_bin to
            // be a CheckedTextView.
            View v = super.getView(position, convertView, parent);
            CstObjParrent item = getItem(position);
            TextView infoTextView;
            if (item != null) {
                switch (type) {
                    case 0:
                        CstObjProduct productItem = (CstObjProduct) item;
                        String barcode = productItem.getBarcode();
                        String number = productItem.getSku();
                        infoTextView = (CheckedTextView) v.findViewById(android.R.id.text1);
                        // A product shows only its name when barcode and SKU are both empty;
                        // otherwise a second line with both, shrunk by the nested small tags.
                        if (TextUtils.isEmpty(barcode) && TextUtils.isEmpty(number)) {
                            infoTextView.setText(productItem.getName());
                        } else {
                            infoTextView.setText(Html.fromHtml(productItem.getName() + "<br>" + "<small><small><small><small><small><small><br>" + "</small></small></small>" + barcode + " " + number + "</small></small></small>"));
                        }
                        break;
                    case 1:
                        infoTextView = (CheckedTextView) v.findViewById(android.R.id.text1);
                        infoTextView.setText(item.getName());
                        break;
                    case 2:
                        infoTextView = (CheckedTextView) v.findViewById(android.R.id.text1);
                        infoTextView.setText(item.getName());
                        break;
                    case 3:
                        CstObjStore storeItem = (CstObjStore) item;
                        String address = storeItem.getAddress();
                        infoTextView = (CheckedTextView) v.findViewById(android.R.id.text1);
                        // A store shows its name, plus the address on a shrunk second line when
                        // the address is not empty.
                        if (TextUtils.isEmpty(address)) {
                            infoTextView.setText(storeItem.getName());
                        } else {
                            infoTextView.setText(Html.fromHtml(storeItem.getName() + "<br>" + "<small><small><small><small><small><small><br>" + "</small></small></small>" + address + "</small></small></small>"));
                        }
                        break;
                    default:
                        break;
                }
            }
            return v;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            updateEmptyView();
        }

        public class ItemsFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                String test = charSequence.toString().toLowerCase(Locale.getDefault()).trim();

                List filtered;
                if (TextUtils.isEmpty(test)) {
                    filtered = new ArrayList(allItems);
                    results.values = filtered;
                    results.count = filtered.size();
                } else {
                    filtered = new ArrayList(allItems.size());
                    String name;
                    Iterator it = allItems.iterator();
                    while (it.hasNext()) {
                        CstObjParrent item = (CstObjParrent) it.next();
                        name = item.getName();
                        if (!TextUtils.isEmpty(name) && name.toLowerCase(Locale.getDefault()).contains(test)) {
                            filtered.add(item);
                        }
                    }

                    results.values = filtered;
                    results.count = filtered.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                filteredItems = new ArrayList((ArrayList) filterResults.values);
                ItemsAdapter.this.notifyDataSetChanged();

                // A selected record not among the visible rows is removed from the selection, so
                // narrowing the search drops hidden selections.
                Iterator it = selectedItems.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    CstObjParrent selectedItem = (CstObjParrent) it.next();
                    if (!filteredItems.contains(selectedItem)) {
                        it.remove();
                    }
                }

                // Checked states are tied to positions, which shift with each filter run, so all
                // are cleared and set again from selectedItems.
                listView.clearChoices();
                for (int i = 0; i < filteredItems.size(); i++) {
                    if (selectedItems.contains(filteredItems.get(i))) {
                        listView.setItemChecked(i, true);
                    } else {
                        listView.setItemChecked(i, false);
                    }
                }

                // A short list that cannot scroll in either direction never triggers the scroll
                // listener, so the next page is requested here while loaded is below total; e.g. a
                // search leaving 3 of 100 rows with total 250 loads skip 100, and the page
                // callback's filter run repeats this until a scrollable list is built or loaded
                // reaches total.
                if (!listView.canScrollVertically(1) && !listView.canScrollVertically(-1) && loaded < total) {
                    emptyView.setVisibility(View.GONE);
                    loadPage(items.size());
                }
            }
        }
    }

}
