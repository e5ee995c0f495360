/*
 * Shows documents filtered by one client's id under the contractor key, inside a custom view.
 * onFinishInflate binds the list container and the progress bar. setClient then copies the client
 * and calls loadDocs, which clears the list, shows the spinner and sends a search from time 0 to
 * the end of today through UtilsHttpHelper.searchDocs. A generation counter lets only the newest
 * request's callbacks touch the views, so a slow earlier response cannot add rows to a newer list.
 * Each parsed document becomes a tagged row whose click is passed to the registered
 * OnDocClickListener.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.lib.LibErrors;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsTimeProvider;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtViewClientHistoryProduct extends ExtViewClient {

    /**
     * Passed to searchDocs and used as the log tag for each document received.
     */
    public static String TAG = "ExtViewClientHistoryProduct";

    /**
     * Receives the CstObjDoc stored in the tag of the tapped row.
     */
    public interface OnDocClickListener {
        void onDocClick(final CstObjDoc doc);
    }

    /**
     * Null until setOnDocClickListener is called; taps are ignored while it is null.
     */
    private OnDocClickListener docClickListener;
    protected LinearLayout historyLayout;
    protected ProgressBar historyProgress;
    /**
     * Counts calls to loadDocs. Each request keeps its own value, and its callbacks act only while
     * that value is still the latest. Example: two loads in a row get 1 and 2, so a late response
     * for 1 is dropped.
     */
    private int loadGeneration;

    public ExtViewClientHistoryProduct(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Missing views fail here instead of as a NullPointerException in loadDocs.
        if ((historyLayout = findViewById(R.id.ll_history)) == null) {
            throw(new IllegalArgumentException("The LinearLayout for ll_history is NULL"));
        }
        if ((historyProgress = findViewById(R.id.pb_history)) == null) {
            throw(new IllegalArgumentException("The Progress Bar for pb_history is NULL"));
        }
        // Reloads a client that is already set, now that the views are bound.
        if (client != null) {
            setClient(client);
        }
    }

    /**
     * Stores a copy and starts a new load, which replaces any request that is still pending.
     */
    @Override
    public void setClient(final CstObjClient client) {
        this.client = new CstObjClient(client);
        loadDocs();
    }
    private void loadDocs() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Incremented before anything else, so the request below is tagged with a number higher
        // than any earlier one.
        final int generation = ++loadGeneration;

        // Old rows are cleared and the spinner is shown before sending. The more button returns
        // only for a non-empty result.
        setVisibility(View.VISIBLE);
        historyLayout.removeAllViews();
        historyProgress.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.GONE);

        final DateFormat titleDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());

        final JSONObject jsonOptions = new JSONObject();
        final JSONArray jsonAccounts = new JSONArray();

        jsonAccounts.put(client.getId());

        // A start of 0 is the epoch. The end is the end of the current day, turned from
        // milliseconds into seconds by integer division, so 86,399,999 ms becomes 86,399 s.
        try {jsonOptions.put("start", 0);} catch (JSONException ignore) {}
        try {jsonOptions.put("end", UtilsConverter.endOfDay(UtilsTimeProvider.now()) / 1000);} catch (JSONException ignore) {}
        // The client id is sent as a one-element array under the contractor key.
        try {jsonOptions.put("contractor", jsonAccounts);} catch (JSONException ignore) {}

        // The callbacks run against the locals captured here, including generation.
        UtilsHttpHelper.searchDocs(TAG, jsonOptions, 0, 5,  new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onSuccess(JSONObject json) {
                // A response for a replaced request is dropped before it touches the spinner or
                // the list.
                if (generation != loadGeneration) { return; }
                if (historyProgress != null) { historyProgress.setVisibility(View.GONE); }
                // A missing body or a false status goes to LibErrors with the server's error code,
                // or with 0 when there is no body.
                if (json != null && json.optBoolean("status", false)) {
                    final JSONArray arr = json.optJSONArray("data");
                    if (arr != null) {
                        final int size = arr.length();
                        if (size > 0) {
                            if (moreButton != null) { moreButton.setVisibility(View.VISIBLE); }
                            for (int i = 0; i < size; i++) {
                                // Logs each raw entry at verbose level before it is parsed.
                                UtilsLog.logVerbose(TAG, "json doc -> " + arr.optJSONObject(i));
                                // Each entry goes straight to CstObjDoc.fromJson without its own
                                // object check, and a null result skips the row.
                                final CstObjDoc doc = CstObjDoc.fromJson(arr.optJSONObject(i));
                                if (doc != null) {
                                    // The container supplies layout params, but the row is
                                    // attached only by addView below.
                                    final View view = inflater.inflate(R.layout.cst_list_item_history, historyLayout, false);

                                    final ImageView iv = view.findViewById(R.id.iv_type);
                                    final TextView tvTitle = view.findViewById(R.id.tv_name);
                                    final TextView tvDate = view.findViewById(R.id.tv_date);
                                    final TextView tvPrice = view.findViewById(R.id.tv_value);

                                    // Each document type maps to its own icon, and CHANGE is split
                                    // further by direction. A value that matches no case leaves
                                    // the image as inflated.
                                    switch (doc.getDocType().getValue()) {
                                        case SALE: iv.setImageResource(R.drawable.choose_icon_sale); break;
                                        case PURCHASE: iv.setImageResource(R.drawable.choose_icon_purchase); break;
                                        case CHANGE:
                                            // isChangeIn is checked first, so a document reporting
                                            // both in and out shows the capitalization icon; one
                                            // reporting neither shows the inventory icon.
                                            if (doc.isChangeIn()) {
                                                iv.setImageResource(R.drawable.choose_icon_capitalization);
                                            } else if (doc.isChangeOut()) {
                                                iv.setImageResource(R.drawable.choose_icon_recycling);
                                            } else {
                                                iv.setImageResource(R.drawable.choose_icon_inventory);
                                            } break;
                                        case MOVEMENT: iv.setImageResource(R.drawable.choose_icon_move); break;
                                        case RETURN_SALE: iv.setImageResource(R.drawable.choose_icon_return_sale); break;
                                        case RETURN_PURCHASE: iv.setImageResource(R.drawable.choose_icon_return_purchase); break;
                                    }

                                    // The trailing space keeps the title apart from the later
                                    // label.
                                    final String title = doc.getTitle() + " ";

                                    if (doc.getStatus()) {
                                        tvTitle.setText(title);
                                    } else {
                                        // The span covers only the appended label. Example: for
                                        // the title "Invoice " spos is 8, and epos is the full
                                        // length of the new string.
                                        int spos = title.length();
                                        final String newTitle = title + App.getAppResources().getString(R.string.lbl_later);
                                        final Spannable spannableString = new SpannableString(newTitle);
                                        int epos = newTitle.length();
                                        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive)), spos, epos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        tvTitle.setText(spannableString);
                                    }

                                    // The document date is in seconds; the 1000L factor makes the
                                    // millisecond product a long.
                                    calendar.setTimeInMillis(doc.getDate() * 1000L);
                                    tvDate.setText(titleDateFormat.format(calendar.getTime()));

                                    // The sum is formatted with two decimal digits.
                                    tvPrice.setText(UtilsConverter.formatCurrencyDigits(doc.getSum().doubleValue(), 2));

                                    // The tag carries the document to itemClickListener, which
                                    // casts it back to CstObjDoc.
                                    view.setTag(doc);
                                    view.setOnClickListener(itemClickListener);

                                    historyLayout.addView(view);
                                }
                            }
                        }
                    }
                } else {
                    LibErrors.dispatchError(json != null ? json.optInt("error", 0) : 0, null);
                }
            }
            @Override
            public void onError(String error) {
                // Failures of a replaced request are ignored as well, so they cannot hide the
                // current load's spinner or report its error.
                if (generation != loadGeneration) { return; }
                // Hides the spinner and the more button, then logs the message and reports it
                // through LibErrors. The list stays as it was cleared.
                if (historyProgress != null) { historyProgress.setVisibility(View.GONE); }
                if (moreButton != null) { moreButton.setVisibility(View.GONE); }
                UtilsLog.log(Log.ERROR, error);
                LibErrors.dispatchErrorMessage(error, null);
            }
        });
    }
    /**
     * Shared by every row; it reads the document from the tag of the clicked view.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() { @Override public void onClick(View v) { if (docClickListener != null) { docClickListener.onDocClick((CstObjDoc)v.getTag()); } } };

    /**
     * The listener is dropped silently when the inherited moreButton is null.
     */
    public void setOnClickMoreListener(View.OnClickListener listener) { if (moreButton != null) { moreButton.setOnClickListener(listener); } }
    public void setOnDocClickListener(OnDocClickListener listener) { docClickListener = listener; }
}
