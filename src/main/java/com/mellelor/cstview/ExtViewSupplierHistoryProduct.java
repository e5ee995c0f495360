/*
 * Shows a supplier's documents as a list of tappable rows. setSupplier stores the supplier and
 * calls loadHistory, which clears the list, shows the progress bar and requests documents through
 * UtilsHttpHelper. onFinishInflate also calls setSupplier when a supplier is already present. The
 * callback inflates one row per parsed document, with an icon, a title, a date and a sum. It tags
 * each row with its document so that docClickHandler can pass it to the registered
 * OnDocClickListener. historyRequestId makes sure only the newest request's callback changes the
 * views.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.mellelor.cstobj.CstObjSupplier;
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

public class ExtViewSupplierHistoryProduct extends ExtViewSupplier {

    /* interface for catch click on Doc */
    public interface OnDocClickListener {

        /**
         * Receives the CstObjDoc that was stored as the tag of the tapped row.
         */
        void onDocClick(CstObjDoc _doc);

    }

    public static String TAG = ExtViewSupplierHistoryProduct.class.getSimpleName();

    protected LinearLayout historyLayout;
    protected ProgressBar progressBar;

    private OnDocClickListener docClickListener;
    /**
     * Counter raised by each loadHistory call. Each callback compares it with the value captured
     * when its request was sent and drops its result if a newer load has started.
     */
    private int historyRequestId;


    @SuppressWarnings("unused")
    public ExtViewSupplierHistoryProduct(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /* Load history data for current Supplier */
    private void loadHistory() {

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Captured as final so the anonymous callback can compare it with historyRequestId. For
        // example, two quick setSupplier calls give ids 1 and 2, and the reply for id 1 returns
        // early.
        final int requestId = ++this.historyRequestId;
        this.setVisibility(View.VISIBLE);
        // Old rows are removed before the request, so a reload never appends to the previous list.
        this.historyLayout.removeAllViews();

        this.progressBar.setVisibility(View.VISIBLE);
        // moreButton must already be set when this runs. It stays hidden until a reply arrives
        // with at least one document.
        this.moreButton.setVisibility(View.GONE);

        // Medium date style in the device locale for the date column. The one calendar is reused
        // for every row.
        DateFormat dateTimeFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());

        JSONObject request = new JSONObject();
        JSONArray filter = new JSONArray();
        filter.put(this.supplier.getId());
        try { request.put("start", 0); } catch (JSONException ignored) {}
        // end is the current time in seconds: the milliseconds from UtilsTimeProvider divided by
        // 1000, the same unit that doc.getDate() is read in below.
        try { request.put("end", UtilsConverter.toMillis( UtilsTimeProvider.now() ) / 1000L); } catch (JSONException ignored) {}
        // The filter array holds only this supplier's id and is sent as contractor.
        try { request.put("contractor", filter); } catch (JSONException ignored) {}

        UtilsHttpHelper.getDocuments(TAG, request, 0, 5, new UtilsHttpHelper.ResponseJSON() {

            @Override
            public void onSuccess(JSONObject _response) {

                // A reply to an earlier load returns here and leaves the views to the newer
                // request.
                if (requestId != historyRequestId) return;
                if (progressBar != null) progressBar.setVisibility(View.GONE);

                // A null response, or one whose status is not true, goes to the error branch.
                if ( _response!=null && _response.optBoolean("status", false) ) {

                    JSONArray data = _response.optJSONArray("data");
                    if (data != null) {
                        int dataLength = data.length();

                        if (dataLength > 0) {

                            // Shown whenever the data array is non-empty, even if every entry then
                            // fails to parse.
                            if (moreButton!=null) moreButton.setVisibility(View.VISIBLE);

                            for (int i=0; i<dataLength; i++) {

                                // Entries for which CstObjDoc.fromJson returns null get no row.
                                CstObjDoc doc = CstObjDoc.fromJson( data.optJSONObject(i) );
                                if (doc != null) {

                                    // Inflated against historyLayout with attachToRoot false, so
                                    // the layout params come from the list, while the row itself
                                    // is added by the addView at the end of this block.
                                    View rootElement = inflater.inflate(R.layout.cst_list_item_history, ExtViewSupplierHistoryProduct.this.historyLayout, false);

                                    ImageView livDocType = rootElement.findViewById(R.id.iv_type);
                                    TextView ltvTitle = rootElement.findViewById(R.id.tv_name);
                                    TextView ltvDate = rootElement.findViewById(R.id.tv_date);
                                    TextView ltvTotal = rootElement.findViewById(R.id.tv_value);

                                    // Picks the row icon by document category. A category not
                                    // listed here keeps whatever icon the row layout has. CHANGE
                                    // checks isChangeIn first, then isChangeOut, and otherwise
                                    // uses the inventory icon.
                                    switch ( doc.getDocType().getCategory() ) {

                                        case SALE:
                                            livDocType.setImageResource(R.drawable.choose_icon_sale);
                                            break;

                                        case PURCHASE:
                                            livDocType.setImageResource(R.drawable.choose_icon_purchase);
                                            break;

                                        case CHANGE:
                                            if (doc.isChangeIn()) livDocType.setImageResource(R.drawable.choose_icon_capitalization);
                                            else if (doc.isChangeOut()) livDocType.setImageResource(R.drawable.choose_icon_recycling);
                                            else livDocType.setImageResource(R.drawable.choose_icon_inventory);
                                            break;

                                        case MOVEMENT:
                                            livDocType.setImageResource(R.drawable.choose_icon_move);
                                            break;

                                        case RETURN_SALE:
                                            livDocType.setImageResource(R.drawable.choose_icon_return_sale);
                                            break;

                                        case RETURN_PURCHASE:
                                            livDocType.setImageResource(R.drawable.choose_icon_return_purchase);
                                            break;
                                    }

                                    // The title gets a trailing space. When getStatus() is false,
                                    // the lbl_later string is appended and only that appended part
                                    // is colored clIndicatorUnactive.
                                    String stringBuffer = doc.getTitle() + " ";
                                    if (doc.getStatus()) ltvTitle.setText(stringBuffer);
                                    else {
                                        // Start of the colored range. For example, title "Doc"
                                        // gives "Doc " with length 4, and a 5-character label
                                        // makes fullLength 9, so the span covers 4 to 9.
                                        int length = stringBuffer.length();
                                        stringBuffer += App.getAppResources().getString(R.string.lbl_later);
                                        Spannable spannable = new SpannableString(stringBuffer);

                                        int fullLength = stringBuffer.length();
                                        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive)), length, fullLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        ltvTitle.setText(spannable);
                                    }

                                    // getDate() holds seconds. Multiplying by 1000L gives the
                                    // milliseconds Calendar expects and keeps the product in long
                                    // arithmetic.
                                    calendar.setTimeInMillis(doc.getDate() * 1000L);
                                    ltvDate.setText( dateTimeFormat.format( calendar.getTime() ) );
                                    ltvTotal.setText( UtilsConverter.formatDecimal(doc.getSum(), 2));

                                    // The tag carries the document to docClickHandler, which casts
                                    // it back.
                                    rootElement.setTag(doc);
                                    rootElement.setOnClickListener(docClickHandler);

                                    ExtViewSupplierHistoryProduct.this.historyLayout.addView(rootElement);
                                }
                            }
                        }
                    }

                } else {
                    // Reports the response's error code, or 0 when the response itself is null.
                    LibErrors.showErrorCode( _response != null?_response.optInt("error", 0):0, null );
                }
            }

            @Override
            public void onError(String _message) {

                // Same stale-request guard as in onSuccess. A failure also keeps the more button
                // hidden.
                if (requestId != historyRequestId) return;
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (moreButton!=null) moreButton.setVisibility(View.GONE);

                UtilsLog.log(Log.ERROR, _message);
                LibErrors.showErrorMessage(_message, null);
            }
        });

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both child views are required. A layout without ll_history or pb_history throws
        // IllegalArgumentException here.
        this.historyLayout = findViewById(R.id.ll_history);
        if (this.historyLayout==null) throw new IllegalArgumentException("The LinearLayout for ll_history is NULL");
        this.progressBar = findViewById(R.id.pb_history);
        if (this.progressBar==null) throw new IllegalArgumentException("The Progress Bar for pb_history is NULL");

        // If a supplier is already present once the child views are found, it is loaded now.
        if (this.supplier != null) setSupplier(this.supplier);
    }

    public void setOnClickMoreListener(View.OnClickListener _listener) {
        // Replaces any click listener set on the more button earlier. Does nothing when there is
        // no more button.
        if (moreButton != null) moreButton.setOnClickListener(_listener);
    }

    public void setOnDocClickListener(OnDocClickListener _listener) {
        // Only one listener is kept. With null, taps on rows do nothing.
        this.docClickListener = _listener;
    }

    @Override
    public void setSupplier(CstObjSupplier _supplier) {
        // Stores a new CstObjSupplier built from the argument and starts a fresh load, which also
        // raises historyRequestId.
        this.supplier = new CstObjSupplier(_supplier);

        loadHistory();
    }

    /**
     * One handler shared by every row. It reads the document from the tapped row's tag.
     */
    private View.OnClickListener docClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (docClickListener != null) docClickListener.onDocClick( (CstObjDoc) v.getTag() );
        }
    };
}
