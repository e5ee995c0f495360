/*
 * Lets the user find a company through UtilsHttpHelper.suggestParty and hand the tapped result
 * back as a CstObjSupplier. On create it restores list and locationJson from saved state or launch
 * extras; if no location is known it asks UtilsHttpHelper.detectAddressByIp for one and keeps it
 * as JSON text. Each search sends the query plus, when that text is set, a "locations_boost" array
 * holding it. The reply is parsed suggestion by suggestion with parseSupplier into list, which
 * SuppliersAdapter reads directly. A row tap returns the supplier under "ARG.supllier" with
 * RESULT_OK; the home button returns RESULT_CANCELED.
 */
package com.mellelor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActCreateSupplierMaster extends ActBase implements View.OnClickListener {

    /**
     * Tags every request of this screen so onStop can cancel them together; also the log tag.
     */
    public static final String TAG = ActCreateSupplierMaster.class.getSimpleName();
    /**
     * Tags the party search alone, so a new search cancels the previous one but not the IP lookup.
     */
    private static final String SEARCH_TAG = TAG + ".search";

    // UI
    private EditText etQuery;
    /**
     * Panel with the spinner, the message text and the retry button, shown only while a search is
     * running or has failed.
     */
    private View llState;
    private ProgressBar pbLoading;
    private TextView tvMsg;
    private Button btnRetry;
    private RecyclerView rvList;
    /**
     * Reads list directly, so it must be notified after every change to list.
     */
    private SuppliersAdapter adapter;

    // Data
    private ArrayList<CstObjSupplier> list;
    /**
     * Location object from the IP lookup, kept as JSON text. Empty means none is known yet: search
     * then omits the boost and onCreate starts a lookup. Saved and restored under "ARG.data".
     */
    private String locationJson = "";

    /**
     * Returns the trimmed query after putting the trimmed text back in the field and selecting it,
     * so typing again replaces the whole query.
     */
    private String readQuery() {
        String query = etQuery.getText().toString().trim();
        etQuery.setText(query);
        etQuery.selectAll();
        return query;
    }

    /**
     * Builds a supplier from one suggestion. Returns null only for a null input, and an otherwise
     * blank supplier when "data" is missing. Details are stored only for fields that are present
     * and not JSON null.
     */
    private CstObjSupplier parseSupplier(JSONObject json) {
        CstObjSupplier supplier = null;

        if (json == null) return null;
        supplier = new CstObjSupplier();

        UtilsLog.logVerbose(TAG, "json -> " + json);
        JSONObject data = json.optJSONObject("data");
        if(data != null) {
            String value = data.optString("value", "-");

            JSONObject name = data.optJSONObject("name");
            if(name != null) {
                // Each name part reads as "" when absent or JSON null, since optString on a JSON
                // null can give the text "null"; the chain below can then test with isEmpty.
                String full = name.isNull("full") ? "" : name.optString("full", "");
                String ashort = name.isNull("short") ? "" : name.optString("short", "");
                String fullWithOpf = name.isNull("full_with_opf") ? "" : name.optString("full_with_opf", "");
                String shortWithOpf = name.isNull("short_with_opf") ? "" : name.optString("short_with_opf", "");
                String latinName = name.isNull("latin") ? "" : name.optString("latin", "");

                // The legal names come from the with-opf variants even when those are empty. The
                // display name falls back through short_with_opf, full_with_opf, full, short and
                // latin, then data's "value", or "-" if that is absent too. Example: only full "X"
                // set gives name "X" with both legal names "".
                supplier.setLegalFullName(fullWithOpf);
                supplier.setLegalName(shortWithOpf);

                if(!shortWithOpf.isEmpty()) supplier.setName(shortWithOpf);
                else if(!fullWithOpf.isEmpty()) supplier.setName(fullWithOpf);
                else if(!full.isEmpty()) supplier.setName(full);
                else if(!ashort.isEmpty()) supplier.setName(ashort);
                else if(!latinName.isEmpty()) supplier.setName(latinName);
                else supplier.setName(value);
            }

            // Only the address's "value" text is kept; a missing "address" leaves the legal
            // address unset.
            JSONObject address = data.optJSONObject("address");
            if(address != null) {
                supplier.setLegalAddress(address.optString("value", ""));
            }
            // Registration codes are stored as details under these labels; SuppliersAdapter reads
            // "ИНН" back by the same key, so the key text must match in both places.
            if(!data.isNull("inn")) {
                supplier.putDetail("ИНН", data.optString("inn", ""));
            }
            if(!data.isNull("kpp")) {
                supplier.putDetail("КПП", data.optString("kpp", ""));
            }
            if(!data.isNull("ogrn")) {
                supplier.putDetail("ОГРН", data.optString("ogrn", ""));
            }
            if(!data.isNull("okpo")) {
                supplier.putDetail("ОКПО", data.optString("okpo", ""));
            }
            if(!data.isNull("okved")) {
                supplier.putDetail("ОКВЭД", data.optString("okved", ""));
            }

            // Head post and name become "" when absent or null, but are not set at all when
            // "management" is missing.
            JSONObject management = data.optJSONObject("management");
            if(management != null) {
                supplier.setHeadPost(management.isNull("post") ? "" : management.optString("post", ""));
                supplier.setHeadName(management.isNull("name") ? "" : management.optString("name", ""));
            }
        }
        return supplier;
    }

    /**
     * Clears list first, so each query replaces the old results. An empty query hides the state
     * panel, refreshes the empty list and sends nothing. Otherwise only the spinner shows until
     * the reply either fills list or shows a message with retry.
     */
    private void search(String query) {
        list.clear();
        if (TextUtils.isEmpty(query)) {
            llState.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetChanged();
            llState.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.VISIBLE);
            tvMsg.setVisibility(View.GONE);
            btnRetry.setVisibility(View.GONE);

            JSONObject json = new JSONObject();
            try {
                json.put("query", query);

                // The location is sent only when one is known; stored text that does not parse as
                // JSON makes the inner catch drop the boost while the query is still sent.
                if(!TextUtils.isEmpty(locationJson)){
                    try {
                        JSONArray locations_boost = new JSONArray();
                        locations_boost.put(new JSONObject(locationJson));
                        json.put("locations_boost", locations_boost);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // list is filled only in this callback, so it stays empty until the reply arrives.
            UtilsHttpHelper.cancelRequests(SEARCH_TAG);
            UtilsHttpHelper.suggestParty(SEARCH_TAG, json, new UtilsHttpHelper.ResponseJSON() {

                @Override
                public void onError(String msg) {
                    // On failure the spinner gives way to the load-error text and the retry
                    // button.
                    UtilsLog.logError(TAG, msg);
                    pbLoading.setVisibility(View.GONE);
                    tvMsg.setVisibility(View.VISIBLE);
                    tvMsg.setText(R.string.msg_can_not_load_supplier);
                    btnRetry.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    // A null reply and a reply with no or an empty "suggestions" array both show
                    // the not-found message with retry.
                    if(json != null) {
                        JSONArray array = json.optJSONArray("suggestions");
                        if(array != null && array.length() != 0) {
                            llState.setVisibility(View.GONE);
                            // Only null parses are skipped, which happens only for a null array
                            // item; a supplier with no name or details is still listed. list
                            // indexes equal adapter positions.
                            for(int I = 0, SIZE = array.length(); I < SIZE; I++){
                                JSONObject item = array.optJSONObject(I);
                                CstObjSupplier supplier = parseSupplier(item);
                                if(supplier != null) {
                                    list.add(supplier);
                                }
                            }

                            // The state panel is already hidden above, so only the list needs
                            // refreshing.
                            adapter.notifyDataSetChanged();
                        } else {
                            pbLoading.setVisibility(View.GONE);
                            tvMsg.setVisibility(View.VISIBLE);
                            tvMsg.setText(R.string.msg_no_find);
                            btnRetry.setVisibility(View.VISIBLE);
                        }
                    } else {
                        pbLoading.setVisibility(View.GONE);
                        tvMsg.setVisibility(View.VISIBLE);
                        tvMsg.setText(R.string.msg_no_find);
                        btnRetry.setVisibility(View.VISIBLE);
                    }

                }
            });
        }
    }

    private void onSearchClick (View v) {
        search(readQuery());
    }

    @Override
    public void onClick(View v) {
        // A null view maps to id 0, which matches no button.
        int id = v != null ? v.getId() : 0;

        if(id == R.id.btn_retry){
            // Retry reads the field again, so edits made after a failure are searched.
            search(readQuery());
        }
    }

    /* Lifecycle */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_create_supplier_master);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.lbl_search_by_tin));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // With no saved state the launch extras are read instead, so a caller can preset both the
        // list and the location.
        if (savedInstanceState == null) savedInstanceState = getIntent().getExtras();

        if (savedInstanceState != null) {
            list = (ArrayList<CstObjSupplier>) savedInstanceState.getSerializable("ARG.list");
            // Taken from the same bundle as list, so a location passed in the launch extras skips
            // the IP lookup below.
            locationJson = savedInstanceState.getString("ARG.data", "");
        }

        if (list == null) list = new ArrayList();

        // The lookup runs once per creation when no location is known; the reply comes later, so a
        // search sent before it arrives goes without the boost.
        if(TextUtils.isEmpty(locationJson)) {
            UtilsHttpHelper.detectAddressByIp(TAG, "", new UtilsHttpHelper.ResponseJSON() {

                @Override
                public void onError(String msg) {
                    UtilsLog.logError(TAG, msg);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        // Keeps only the nested "data" object of "location". A reply missing
                        // either key, or a null reply, throws and is caught, leaving locationJson
                        // empty so the next creation tries again.
                        locationJson = json.getJSONObject("location").getJSONObject("data").toString();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        etQuery = (EditText) findViewById(R.id.et_query);
        // Labels the keyboard's action key for search; the listener below consumes only that
        // action and returns false for others.
        etQuery.setImeActionLabel(getString(android.R.string.search_go), EditorInfo.IME_ACTION_SEARCH);
        etQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(readQuery());
                    return true;
                }
                return false;
            }
        });

        btnRetry = (Button) findViewById(R.id.btn_retry);
        btnRetry.setOnClickListener(this);
        tvMsg = (TextView) findViewById(R.id.tv_msg);
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
        llState = findViewById(R.id.ll_state);
        // Hidden at start, so only the empty list shows before the first search.
        llState.setVisibility(View.GONE);

        adapter = new SuppliersAdapter(this);
        rvList = (RecyclerView) findViewById(R.id.rv_list);
        rvList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvList.setHasFixedSize(true);
        rvList.setAdapter(adapter);
        // Row taps are detected by intercepting touches on the list rather than by listeners on
        // each item view.
        rvList.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener(){
            // Only onSingleTapUp returns true, so the detector reports true just for the event
            // that completes a single tap; scrolls and flings pass through to the list.
            private GestureDetector gestureDetector = new GestureDetector(ActCreateSupplierMaster.this,new GestureDetector.SimpleOnGestureListener(){
                // define the action initiated when a single tap is up
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                //get the data associated with initiated action on item in rv
                if(e != null && gestureDetector.onTouchEvent(e)) {
                    // Find the item view that was clicked (or tapped)
                    View v = rv.findChildViewUnder(e.getX(), e.getY());

                    if(v != null) {
                        // The adapter position is the index into list; NO_POSITION shows up while
                        // an update is not yet laid out, and the tap is then ignored.
                        int i = rv.getChildAdapterPosition(v);

                        if (i != RecyclerView.NO_POSITION) {
                            Intent data = new Intent();
                            // The supplier is sent as Serializable under this exact key, so the
                            // caller must read the same spelling.
                            data.putExtra("ARG.supllier", (Serializable) list.get(i));
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        }
                    }
                    // The completed tap is consumed even when no row is under it.
                    return true;
                }

                return super.onInterceptTouchEvent(rv, e);
            }
        });

        ((ImageView) findViewById(R.id.iv_search)).setOnClickListener(v -> {
            onSearchClick(v);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up navigation is treated as a cancel with no result data.
                ActCreateSupplierMaster.this.setResult(RESULT_CANCELED);
                ActCreateSupplierMaster.this.finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each value is saved only when non-empty; onCreate reads a missing key as empty, so an
        // empty location starts a new IP lookup after recreation.
        if (list != null && !list.isEmpty())
            outState.putSerializable("ARG.list", list);
        if (!TextUtils.isEmpty(locationJson))
            outState.putString("ARG.data", locationJson);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels every request sent with TAG, including the IP lookup and any running search,
        // whenever the screen stops.
        UtilsHttpHelper.cancelRequests(TAG);
        UtilsHttpHelper.cancelRequests(SEARCH_TAG);
    }

    /* Classes */

    private class SuppliersAdapter extends RecyclerView.Adapter<SuppliersAdapter.ItemViewHolder> {
        private LayoutInflater inflater;

        public SuppliersAdapter(Context ctx) {
            this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            // The count comes from the activity's list, so it follows list as soon as it changes.
            return list.size();
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Title is the display name; the subtitle puts the ИНН detail, when non-empty, on its
            // own line before the legal address. Example: ИНН "7700" and address "A" give "ИНН
            // 7700\nA".
            CstObjSupplier item = list.get(position);
            holder.setTitle(item.getName());
            String tin = item.getDetail("ИНН");
            String legalAddress = item.getLegalAddress();
            if(!TextUtils.isEmpty(tin)){
                holder.setSubtitle("ИНН " + tin + "\n" + legalAddress);
            } else {
                holder.setSubtitle(legalAddress);
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates the shared two-line item layout without attaching it; the holder finds its
            // text views by the platform ids text1 and text2.
            View v = inflater.inflate(R.layout.cst_list_item_lines, parent, false);
            return new ItemViewHolder(v);
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            // Views
            private TextView titleView;
            private TextView subtitleView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(android.R.id.text1);
                subtitleView = (TextView) itemView.findViewById(android.R.id.text2);
            }

            public void setSubtitle (String msg) {
                subtitleView.setText(msg);
            }

            public void setTitle (String msg) {
                titleView.setText(msg);
            }
        }
    }
}
