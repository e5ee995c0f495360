/*
 * Shows the latest documents linked to one staff member as a list of tappable rows, with a
 * progress bar while loading and a more button once results arrive. Setting a staff, directly or
 * after inflation, calls loadDocs, which clears the list, builds a search filter for that staff's
 * id up to the end of today, and sends one search request. The success callback inflates one
 * history row per parsed document and tags the row with that document, so the shared click
 * listener can pass it to the registered OnDocClickListener. A request counter makes callbacks
 * from superseded loads do nothing.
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
import com.mellelor.cstobj.CstObjStaff;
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

public class ExtViewStaffHistoryDocs extends ExtViewStaff
{
    public interface OnDocClickListener
    {
        void onDocClick(CstObjDoc doc);
    }

    public static String tag = "ExtViewStaffHistoryDocs";

    protected ProgressBar progressBar;
    protected LinearLayout historyLayout;

    private OnDocClickListener docClickListener;

    /**
     * Counts calls to loadDocs; each request's callback captures the value it was started with and
     * compares it to this field.
     */
    private int loadRequest;

    /**
     * One listener is shared by every row; it reads the CstObjDoc stored as the row's tag in
     * onSuccess, so rows must be tagged before being added.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (docClickListener != null) {
                docClickListener.onDocClick((CstObjDoc) v.getTag());
            }
        }
    };

    public ExtViewStaffHistoryDocs(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    //region private methods
    private void loadDocs()
    {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Example: two quick setStaff calls start requests 1 and 2; when the reply for 1 arrives,
        // loadRequest is already 2, so that reply is dropped.
        final int request = ++loadRequest;
        setVisibility(VISIBLE);
        // Rows from an earlier load are cleared at once, so a slow or failed request never leaves
        // stale rows beside the new ones.
        historyLayout.removeAllViews();

        progressBar.setVisibility(VISIBLE);
        // loadDocs uses historyLayout, progressBar and moreButton without null checks, so
        // onFinishInflate must have bound them before it runs.
        moreButton.setVisibility(GONE);

        final DateFormat format = DateFormat.getDateInstance(
                DateFormat.MEDIUM, Locale.getDefault());
        // One Calendar and one DateFormat are reused for every row of this load, and each row
        // overwrites the calendar's time before formatting.
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());

        JSONObject filter = new JSONObject();
        try {
            // JSONObject.put only throws the checked JSONException for a null name or a non-finite
            // double, neither of which applies to these int and long values.
            filter.put("start", 0);
        } catch (JSONException ignored) {}
        try {
            // The end bound is the end of the current day divided by 1000, giving seconds, the
            // same unit as doc.getDate(), which is multiplied by 1000 when shown.
            filter.put("end", UtilsConverter.endOfDay(
                    UtilsTimeProvider.now()) / 1000L
            );
        } catch (JSONException ignored) {}
        try {
            filter.put("user", staff.getId());
        } catch (JSONException ignored) {}

        // Both callbacks first compare their captured request number with loadRequest, so only the
        // latest load touches the views.
        UtilsHttpHelper.searchDocs(tag, filter, 0, 5, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String error) {
                if (request != loadRequest) {
                    return;
                }
                if (progressBar != null) {
                    progressBar.setVisibility(GONE);
                }
                if (moreButton != null) {
                    moreButton.setVisibility(GONE);
                }
                UtilsLog.log(Log.ERROR, error);
                // On a transport error the list stays empty and the more button stays hidden.
                LibErrors.dispatchErrorMessage(error, null);
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (request != loadRequest) {
                    return;
                }
                if (progressBar != null) {
                    progressBar.setVisibility(GONE);
                }
                // A missing response or a false or absent "status" falls to the else branch; a
                // true status with no "data" array just hides the progress bar.
                if (response != null && response.optBoolean("status", false)) {
                    JSONArray data = response.optJSONArray("data");
                    if (data != null) {
                        int length = data.length();
                        // The more button is shown whenever "data" has at least one element, even
                        // if every element later fails to parse.
                        if (length > 0) {
                            if (moreButton != null) {
                                moreButton.setVisibility(VISIBLE);
                            }
                            for (int i = 0; i < length; i++) {
                                UtilsLog.logVerbose(tag, "json doc -> " + data.optJSONObject(i));
                                // Elements that are not objects or that CstObjDoc.fromJson rejects
                                // return null and are skipped without a row.
                                CstObjDoc doc = CstObjDoc.fromJson(data.optJSONObject(i));
                                if (doc != null) {
                                    View v = inflater.inflate(
                                            R.layout.cst_list_item_history, historyLayout, false
                                    );
                                    ImageView iconView = v.findViewById(R.id.iv_type);
                                    TextView nameView = v.findViewById(R.id.tv_name);
                                    TextView dateView = v.findViewById(R.id.tv_date);
                                    TextView valueView = v.findViewById(R.id.tv_value);

                                    // There is no default branch, so a kind not listed keeps
                                    // whatever image the row layout defines.
                                    switch (doc.getDocType().getKind()) {
                                        case SALE:
                                            iconView.setImageResource(R.drawable.choose_icon_sale);
                                            break;
                                        case PURCHASE:
                                            iconView.setImageResource(R.drawable.choose_icon_purchase);
                                            break;
                                        case CHANGE:
                                            // CHANGE documents pick one of three icons: incoming,
                                            // outgoing, or neither.
                                            if (doc.isChangeIn()) {
                                                iconView.setImageResource(R.drawable.choose_icon_capitalization);
                                            } else if (doc.isChangeOut()) {
                                                iconView.setImageResource(R.drawable.choose_icon_recycling);
                                            } else {
                                                iconView.setImageResource(R.drawable.choose_icon_inventory);
                                            }
                                            break;
                                        case MOVEMENT:
                                            iconView.setImageResource(R.drawable.choose_icon_move);
                                            break;
                                        case RETURN_SALE:
                                            iconView.setImageResource(R.drawable.choose_icon_return_sale);
                                            break;
                                        case RETURN_PURCHASE:
                                            iconView.setImageResource(R.drawable.choose_icon_return_purchase);
                                            break;
                                    }

                                    String name = doc.getTitle() + " ";
                                    if (doc.getStatus()) {
                                        nameView.setText(name);
                                    } else {
                                        // The label is appended after the title and a space; for a
                                        // title "Doc 7", name is "Doc 7 " (length 6), so the
                                        // colour span covers index 6 to the end, only the label.
                                        int start = name.length();
                                        String scrollName = name + App.getAppResources().getString(R.string.lbl_later);
                                        Spannable word = new SpannableString(scrollName);
                                        int end = scrollName.length();
                                        word.setSpan(new ForegroundColorSpan(ContextCompat.getColor(
                                                App.getAppContext(), R.color.clIndicatorUnactive
                                        )), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        nameView.setText(word);
                                    }
                                    // Document dates are in seconds; multiplying by 1000L gives
                                    // milliseconds in long arithmetic, avoiding int overflow.
                                    calendar.setTimeInMillis(doc.getDate() * 1000L);
                                    dateView.setText(format.format(calendar.getTime()));
                                    valueView.setText(UtilsConverter.formatCurrencyDigits(
                                            doc.getSum().doubleValue(), 2
                                    ));
                                    // The document stored here is what itemClickListener passes to
                                    // onDocClick.
                                    v.setTag(doc);
                                    v.setOnClickListener(itemClickListener);
                                    historyLayout.addView(v);
                                }
                            }
                        }
                    }
                } else {
                    // When the response is null the error code 0 is dispatched; otherwise the
                    // response's "error" value, defaulting to 0.
                    LibErrors.dispatchError(response != null ?
                            response.optInt("error", 0) : 0, null);
                }
            }
        });
    }
    //endregion

    //region ExtendedView lifecycle
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        historyLayout = findViewById(R.id.ll_history);
        // Fails fast when the inflated layout lacks the required list or progress bar, which
        // loadDocs needs.
        if (historyLayout == null) {
            throw new IllegalArgumentException("The LinearLayout for ll_history is NULL");
        }

        progressBar = findViewById(R.id.pb_history);
        if (progressBar == null) {
            throw new IllegalArgumentException("The Progress Bar for pb_history is NULL");
        }

        // A staff set before inflation finished is loaded again now that the views exist.
        if (staff != null) {
            setStaff(staff);
        }
    }
    //endregion

    //region binding methods
    @Override
    public void setStaff(CstObjStaff staff)
    {
        // Stores a new CstObjStaff built from the argument and then always starts a fresh load,
        // replacing any load in progress.
        this.staff = new CstObjStaff(staff);
        loadDocs();
    }

    public void setOnClickMoreListener(View.OnClickListener listener)
    {
        // The listener is only attached if moreButton exists when this is called; a call made
        // earlier is not replayed.
        if (moreButton != null) {
            moreButton.setOnClickListener(listener);
        }
    }

    public void setOnDocClickListener(OnDocClickListener listener)
    {
        // Null is allowed; row clicks then do nothing.
        docClickListener = listener;
    }
    //endregion
}
