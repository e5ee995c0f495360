/*
 * Lets the user search banks by a typed query through UtilsHttpHelper.suggestBank and hand the
 * tapped result back to the calling screen. A query comes from the keyboard search action, the
 * search icon or the retry button. It goes through readQuery into search, which clears list, shows
 * the loading state and sends the request. The callback turns each suggestion into a HashMap with
 * parseBank, appends it to list and refreshes BanksAdapter, which reads that same list. A row tap
 * returns the map under "ARG.bank_details" with RESULT_OK. list survives recreation through
 * "ARG.list", and onStop cancels every request sent with TAG.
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

import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActCreateBankMaster extends ActBase implements View.OnClickListener {

    /**
     * Passed with every request so that onStop can cancel all of this screen's pending requests
     * with one call; also used as the log tag.
     */
    public static final String TAG = ActCreateBankMaster.class.getSimpleName();

    // UI
    private EditText etQuery;
    /**
     * Panel holding the spinner, the message text and the retry button; hidden while results are
     * shown or when the query is empty.
     */
    private View llState;
    private ProgressBar pbLoading;
    private TextView tvMsg;
    private Button btnRetry;
    private RecyclerView rvList;
    /**
     * Reads the activity's list field directly, so every change to list must be followed by
     * notifyDataSetChanged before the next layout.
     */
    private BanksAdapter adapter;

    // Data
    private ArrayList list;

    /**
     * Writes the trimmed text back into the field and selects all of it, so the next keystroke
     * replaces the old query. Example: "  abc " becomes "abc" in both the field and the returned
     * value.
     */
    private String readQuery() {
        String query = etQuery.getText().toString().trim();
        etQuery.setText(query);
        etQuery.selectAll();
        return query;
    }

    /**
     * Turns one suggestion object into a map keyed by the labels that BanksAdapter reads back.
     * Returns null only for a null input, and an empty map when "data" is missing. Each key is
     * added only when its source field is present, so callers must expect any key to be absent.
     */
    private HashMap parseBank(JSONObject json) {
        if (json == null) return null;
        HashMap map = new HashMap();

        JSONObject data = json.optJSONObject("data");
        if(data != null) {
            String valueName = data.optString("value", "-");

            JSONObject name = data.optJSONObject("name");
            if(name != null) {
                // isNull is checked first because optString on a JSON null can return the text
                // "null" instead of the fallback; reading null as "" lets the chain below skip it.
                String payment = name.isNull("payment") ? "" : name.optString("payment", "");
                String full = name.isNull("full") ? "" : name.optString("full", "");
                String ashort = name.isNull("short") ? "" : name.optString("short", "");

                // The name falls back from short to full to payment, then to data's own "value",
                // which is "-" when that is missing too. Example: short "" and full "X" give "X".
                // When "name" itself is absent, no "Наименование" key is set.
                if(!ashort.isEmpty()) map.put("Наименование", ashort);
                else if(!full.isEmpty()) map.put("Наименование", full);
                else if(!payment.isEmpty()) map.put("Наименование", payment);
                else map.put("Наименование", valueName);
            }

            JSONObject address = data.optJSONObject("address");
            if(address != null) {
                map.put("Адрес", address.optString("value", ""));
            }
            // A field that is absent and one that is JSON null are treated alike: neither adds a
            // key.
            if(!data.isNull("bic")) map.put("БИК", data.optString("bic", ""));
            if(!data.isNull("swift")) map.put("SWIFT", data.optString("swift", ""));
            // The payment name under "rkc" is looked up only when a correspondent account exists,
            // and it is stored under "Кор/Сч в" only when it is non-empty.
            if(!data.isNull("correspondent_account")) {
                map.put("Кор/Сч", data.optString("correspondent_account", ""));
                JSONObject rkc = data.optJSONObject("rkc");
                if(rkc != null){
                    JSONObject rkcName = rkc.optJSONObject("name");
                    if (rkcName != null) {
                        String rkcPayment = rkcName.isNull("payment") ? "" : rkcName.optString("payment", "");
                        if(!TextUtils.isEmpty(rkcPayment)) map.put("Кор/Сч в", rkcPayment);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Clears list first, so a new query always replaces the old results. An empty query only hides
     * the state panel and refreshes the now empty list, sending no request. Otherwise the panel
     * shows the spinner alone until the reply either hides the panel and fills list or shows a
     * message with the retry button.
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

            // put throws only for a null key or a non-finite number, neither of which applies to
            // this String value, so the catch is reached only in theory.
            JSONObject json = new JSONObject();
            try {
                json.put("query", query);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Results are added inside the callback, so list stays empty from the clear above
            // until the reply arrives.
            UtilsHttpHelper.cancelRequests(TAG);
            UtilsHttpHelper.suggestBank(TAG, json, new UtilsHttpHelper.ResponseJSON() {

                @Override
                public void onError(String msg) {
                    // Any failure swaps the spinner for the load-error text and the retry button;
                    // list stays empty from the clear in search.
                    UtilsLog.logError(TAG, msg);
                    pbLoading.setVisibility(View.GONE);
                    tvMsg.setVisibility(View.VISIBLE);
                    tvMsg.setText(R.string.msg_can_not_load_supplier);
                    btnRetry.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    // A null reply and a reply whose "suggestions" array is missing or empty both
                    // end in the same not-found message with retry.
                    if(json != null) {
                        JSONArray array = json.optJSONArray("suggestions");
                        if(array != null && array.length() != 0) {
                            llState.setVisibility(View.GONE);
                            // Suggestions whose parse gives null or an empty map are skipped, so
                            // list can be shorter than the array, but list indexes always equal
                            // adapter positions.
                            for(int I = 0, SIZE = array.length(); I < SIZE; I++){
                                JSONObject item = array.optJSONObject(I);
                                HashMap map = parseBank(item);
                                if(map != null && !map.isEmpty()) {
                                    list.add(map);
                                }
                            }
                            // One full refresh after the loop; the spinner needs no change here
                            // because its whole panel was hidden above.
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
        // A null view maps to id 0, which equals no button id, so nothing runs.
        int id = v != null ? v.getId() : 0;

        if(id == R.id.btn_retry){
            // Retry reads the field again rather than reusing the last query, so edits made after
            // a failure are searched.
            search(readQuery());
        }
    }

    /* Lifecycle */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_create_bank_master);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.title_activity_create_bank_master));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // With no saved state, the launching Intent's extras are read instead, so a caller can
        // pass a prefilled "ARG.list" the same way a recreated activity restores it.
        if (savedInstanceState == null) savedInstanceState = getIntent().getExtras();

        if (savedInstanceState != null) {
            list = (ArrayList) savedInstanceState.getSerializable("ARG.list");
        }

        // list must be non-null before the adapter is created, since getItemCount reads its size
        // on first layout.
        if (list == null) list = new ArrayList();

        etQuery = (EditText) findViewById(R.id.et_query);
        // Puts a search label on the keyboard's action key; the listener below consumes only that
        // action and returns false for the rest so default handling still applies.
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
        // Starts hidden, so only the empty list shows until the first search.
        llState.setVisibility(View.GONE);

        adapter = new BanksAdapter(this);
        rvList = (RecyclerView) findViewById(R.id.rv_list);
        rvList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvList.setHasFixedSize(true);
        rvList.setAdapter(adapter);
        // Row taps are found by intercepting touches on the list instead of by click listeners on
        // each item view.
        rvList.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener(){
            // onSingleTapUp is the only callback here that returns true, so the detector reports
            // true only for the event that completes a single tap; presses, scrolls and flings
            // fall through.
            private GestureDetector gestureDetector = new GestureDetector(ActCreateBankMaster.this,new GestureDetector.SimpleOnGestureListener(){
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
                        // The adapter position is used directly as an index into list because the
                        // adapter shows list in order; NO_POSITION appears while a pending update
                        // is not yet laid out.
                        int i = rv.getChildAdapterPosition(v);

                        if (i != RecyclerView.NO_POSITION) {
                            Intent data = new Intent();
                            // The HashMap is Serializable, so every field the parse found travels
                            // back in the result.
                            data.putExtra("ARG.bank_details", (Serializable) list.get(i));
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        }
                    }
                    // The completed tap is consumed even when it lands between or outside rows.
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
                // Up navigation counts as a cancel, so the caller receives no data.
                ActCreateBankMaster.this.setResult(RESULT_CANCELED);
                ActCreateBankMaster.this.finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a non-empty list is saved; an empty one is rebuilt as a new list in onCreate, which
        // gives the same state.
        if (list != null && !list.isEmpty())
            outState.putSerializable("ARG.list", list);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the requests sent with TAG whenever the screen stops being visible.
        UtilsHttpHelper.cancelRequests(TAG);
    }

    /* Classes */

    private class BanksAdapter extends RecyclerView.Adapter<BanksAdapter.ItemViewHolder> {
        private LayoutInflater inflater;

        public BanksAdapter(Context ctx) {
            this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            // The count comes straight from the activity's list, so it changes as soon as list
            // does.
            return list.size();
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // Any key may be missing; with no "БИК" the subtitle is the address alone. Example:
            // БИК "123" and address "A" give the subtitle "БИК 123\nA".
            HashMap item = (HashMap) list.get(position);
            holder.setTitle((String) item.get("Наименование"));
            String bik = (String) item.get("БИК");
            String address = (String) item.get("Адрес");
            if(!TextUtils.isEmpty(bik)){
                holder.setSubtitle("БИК " + bik + (address != null ? "\n" + address : ""));
            } else {
                holder.setSubtitle(address);
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The shared two-line item layout is inflated without attaching; its text views are
            // found by the platform ids text1 and text2 in the holder.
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
