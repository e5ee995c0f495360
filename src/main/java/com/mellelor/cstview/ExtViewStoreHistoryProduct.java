/*
 * Shows a store's recent documents as a tappable list in a view built on ExtViewStore. setStore,
 * or onFinishInflate when a store is already set, wraps the store in a new CstObjStore and calls
 * loadHistory. loadHistory clears the list, shows the progress bar and sends a document search
 * filtered by that store. The callback inflates one row per parsed document and tags the row with
 * its CstObjDoc. A shared click listener then hands the tagged document to the registered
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
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjStore;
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

public class ExtViewStoreHistoryProduct extends ExtViewStore {

    public static String logTag = "ExtViewStoreHistoryProduct";

    protected ProgressBar progressBar;
    protected LinearLayout historyContainer;
    private OnDocClickListener docClickListener;
    /**
     * One listener is shared by every row. It casts the row's tag back to CstObjDoc and ignores
     * taps while no document listener is set.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (docClickListener != null)
                docClickListener.onDocClick((CstObjDoc) view.getTag());
        }
    };


    public ExtViewStoreHistoryProduct(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Rebuilds the list on each call: old rows are removed, and the more button stays hidden until
     * a non-empty reply arrives. historyContainer, progressBar, moreButton and store are used
     * without null checks, so onFinishInflate must have run and a store must be set.
     */
    private void loadHistory() {

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View.OnClickListener clickListener = itemClickListener;
        setVisibility(View.VISIBLE);
        historyContainer.removeAllViews();
        progressBar.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.GONE);

        final DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        final Calendar cal = Calendar.getInstance(Locale.getDefault());


        // The filter spans time 0 to the end of today and names the single store id under
        // contractor. A put that throws is swallowed, which leaves that key out of the filter.
        JSONObject filter = new JSONObject();
        JSONArray arrJson = new JSONArray();
        arrJson.put(store.getId());
        try {
            filter.put("start", 0);
        } catch (JSONException jsonErr) {
        }
        try {
            // Dividing by 1000 puts the bound on the same scale as document dates, which are
            // multiplied by 1000 before display.
            filter.put("end", UtilsConverter.endOfDay(UtilsTimeProvider.now()) / 1000L);
        } catch (JSONException jsonErr) {
        }
        try {
            filter.put("contractor", arrJson);
        } catch (JSONException jsonErr) {
        }
        UtilsHttpHelper.searchDocs(logTag, filter, 0, 5, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                if (moreButton != null)
                    moreButton.setVisibility(View.GONE);

                UtilsLog.log(Log.ERROR, error);
                LibErrors.dispatchErrorMessage(error, null);
            }

            @Override
            public void onSuccess(JSONObject json) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);

                // Only a non-null reply whose status is true counts as success. A missing status
                // counts as false and goes to the error branch.
                if ((json != null) && (json.optBoolean("status", false))) {

                    final JSONArray arr = json.optJSONArray("data");
                    if (null != arr) {
                        final int count = arr.length();

                        if (count > 0) {
                            if (null != moreButton)
                                moreButton.setVisibility(View.VISIBLE);

                            for (int i = 0; i < count; i++) {
                                UtilsLog.logVerbose(logTag, "json doc -> " + arr.optJSONObject(i));
                                CstObjDoc doc = CstObjDoc.fromJson(arr.optJSONObject(i));
                                if (null != doc) {
                                    View v = inflater.inflate(R.layout.cst_list_item_history, historyContainer, false);
                                    ImageView iv = v.findViewById(R.id.iv_type);
                                    TextView tv = v.findViewById(R.id.tv_name);
                                    TextView tvDate = v.findViewById(R.id.tv_date);
                                    TextView tvVal = v.findViewById(R.id.tv_value);

                                    // Each document type picks an icon. CHANGE splits three ways
                                    // and falls back to the inventory icon when neither isChangeIn
                                    // nor isChangeOut holds. A type without a case keeps the
                                    // layout's own image.
                                    switch (doc.getDocType().getType()) {
                                        case SALE:
                                            iv.setImageResource(R.drawable.choose_icon_sale);
                                            break;
                                        case PURCHASE:
                                            iv.setImageResource(R.drawable.choose_icon_purchase);
                                            break;
                                        case MOVEMENT:
                                            iv.setImageResource(R.drawable.choose_icon_move);
                                            break;
                                        case CHANGE:
                                            if (doc.isChangeIn())
                                                iv.setImageResource(R.drawable.choose_icon_capitalization);
                                            else if (doc.isChangeOut())
                                                iv.setImageResource(R.drawable.choose_icon_recycling);
                                            else
                                                iv.setImageResource(R.drawable.choose_icon_inventory);
                                            break;
                                        case RETURN_SALE:
                                            iv.setImageResource(R.drawable.choose_icon_return_sale);
                                            break;
                                        case RETURN_PURCHASE:
                                            iv.setImageResource(R.drawable.choose_icon_return_purchase);
                                            break;
                                    }

                                    // The trailing space separates the title from the lbl_later
                                    // label appended when status is false. Example: "Order 7"
                                    // becomes "Order 7 ", so start is 8. A five-character label
                                    // makes end 13, and the span tints only characters 8 to 12,
                                    // the label.
                                    String docTitle = doc.getTitle() + " ";
                                    if (doc.getStatus()) {
                                        tv.setText(docTitle);
                                    }
                                    else {
                                        int start = docTitle.length();
                                        String labelString = App.getAppResources().getString(R.string.lbl_later);
                                        docTitle +=  labelString;
                                        Spannable spanTitle = new SpannableString(docTitle);
                                        int end = docTitle.length();
                                        // With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at start
                                        // would take the colour, but text added at end would not.
                                        spanTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive)), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                        tv.setText(spanTitle);
                                    }
                                    // Dates are in seconds, so 86400 becomes 86400000 milliseconds
                                    // before the shared Calendar is formatted.
                                    cal.setTimeInMillis(doc.getDate() * 1000L);
                                    tvDate.setText(df.format(cal.getTime()));
                                    tvVal.setText(UtilsConverter.formatCurrencyDigits(doc.getSum().doubleValue(), 2));
                                    v.setTag(doc);
                                    v.setOnClickListener(clickListener);
                                    historyContainer.addView(v);
                                }
                            }
                        }
                    }
                } else {
                    // A null reply, or one without an error field, is dispatched as code 0.
                    int error = (json == null) ? 0 : json.optInt("error", 0);
                    LibErrors.dispatchError(error, null);
                }
            }

        });
    }

    /**
     * Throws if the layout lacks either child view. A store assigned before inflation finished is
     * set again here, so its history loads once the views exist.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        historyContainer = findViewById(R.id.ll_history);
        if (null == historyContainer)
            throw new IllegalArgumentException("The LinearLayout for ll_history is NULL");
        progressBar = findViewById(R.id.pb_history);
        if (null == progressBar)
            throw new IllegalArgumentException("The Progress Bar for pb_history is NULL");
        if (store != null)
            setStore(store);
    }

    /**
     * Has no effect if moreButton does not exist yet when this is called.
     */
    public void setOnClickMoreListener(View.OnClickListener listener) {
        if (null != moreButton)
            moreButton.setOnClickListener(listener);
    }

    public void setOnDocClickListener(OnDocClickListener listener) {
        this.docClickListener = listener;
    }

    /**
     * Every call starts a new search. The field receives a new CstObjStore built from the
     * argument, not the argument itself.
     */
    @Override
    public void setStore(CstObjStore store) {
        this.store = new CstObjStore(store);
        loadHistory();
    }

    /**
     * Receives the CstObjDoc stored as the tag of the tapped row.
     */
    public interface OnDocClickListener {
        public void onDocClick(CstObjDoc doc);
    }
}
