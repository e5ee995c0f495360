/*
 * Shows a product's movement history as clickable rows fetched from the server. setProduct stores
 * the product and calls loadHistory, which clears the list, shows the progress bar and calls
 * searchMovesByProduct with the product id. The callback parses each array element into a
 * CstObjDocByProduct and builds a row with an icon, title, date and quantity. Each row is tagged
 * with its document, so a tap passes that document to the registered OnDocClickListener.
 * historyRequestId is shared between each request and its callbacks, so only the newest response
 * draws.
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
import com.mellelor.cstobj.CstObjDocByProduct;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.lib.LibErrors;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsStatic;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtViewProductHistory extends ExtViewProduct {

    protected LinearLayout historyLayout;
    protected ProgressBar historyProgress;

    private OnDocClickListener docClickListener;
    /**
     * Same role as a request sequence: it is bumped per load, and callbacks carrying an older
     * value return without touching the views.
     */
    private int historyRequestId;
//--------------------------------------------------------------------------------------------------

    public interface OnDocClickListener {
        /**
         * Receives the document that loadHistory stored as the tapped row's tag.
         */
        void onDocClick(CstObjDoc doc);
    }
//--------------------------------------------------------------------------------------------------

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The row's tag is cast to CstObjDoc; taps are ignored while no listener is
            // registered.
            if( docClickListener != null ) docClickListener.onDocClick((CstObjDoc) view.getTag());
        }
    };
//--------------------------------------------------------------------------------------------------

    public ExtViewProductHistory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
//-------------------------------------------------------------------------------------------

    private void loadHistory() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final int requestId = ++historyRequestId;
        setVisibility(View.VISIBLE);
        historyLayout.removeAllViews();
        historyProgress.setVisibility(VISIBLE);
        // moreButton stays hidden until a reply with at least one entry arrives. It is used
        // without a null check here, so it must exist.
        moreButton.setVisibility(View.GONE);

        // The formatter and calendar are built once per load and reused for every row; the
        // calendar's time is reset for each document.
        final DateFormat dmFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        final Calendar cal = Calendar.getInstance(Locale.getDefault());

        UtilsHttpHelper.searchMovesByProduct(product.getId(), new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onSuccess(JSONObject response) {
                if( requestId != historyRequestId ) return;
                if( historyProgress != null ) historyProgress.setVisibility(View.GONE);
                // A null reply or a false status dispatches the "error" code, or 0 when it is
                // absent. The view stays visible with an empty list.
                if( response != null && response.optBoolean("status", false) ) {
                    JSONArray data = response.optJSONArray("data");
                    if( data != null ) {
                        int len = data.length();
                        if( len > 0 ) {
                            // The more button shows whenever the array is non-empty, even if no
                            // element parses into a document.
                            if( moreButton != null ) moreButton.setVisibility(View.VISIBLE);
                            for(int i=0; i<len; i++) {
                                UtilsLog.logVerbose("TAG", "DOC>>" + data.optJSONObject(i));
                                // Elements that fromJson2 cannot turn into a document come back
                                // null and are skipped without a row.
                                CstObjDocByProduct doc = CstObjDocByProduct.fromJson2(data.optJSONObject(i));
                                if( doc != null ) {
                                    //------------------------------------------------------------------------
                                    doc.setProduct(product); //Bind Product
                                    View view = inflater.inflate(R.layout.cst_list_item_history, historyLayout, false);
                                    ImageView iv_type = view.findViewById(R.id.iv_type);
                                    TextView tv_name = view.findViewById(R.id.tv_name);
                                    TextView tv_date = view.findViewById(R.id.tv_date);
                                    TextView tv_value = view.findViewById(R.id.tv_value);
                                    // The stock left after the document is appended in parentheses
                                    // only when three conditions hold: the document's status is
                                    // true, the product type is INVENTORY, and the
                                    // "catalog=>fields=>stock" permission is granted. For example,
                                    // a quantity of −3 leaving 12 in stock shows the signed −3
                                    // followed by " (12)".
                                    String value = UtilsConverter.formatSigned(doc.getQty2())
                                            + (doc.getStatus() && product.getProductType().getValue() == Enums.Products.INVENTORY && UtilsStatic.isMenuAllowed("catalog=>fields=>stock") ? " (" + UtilsConverter.formatTrimmed(doc.getQtyAfter()) + ")" : "");

                                    // Document types without a case keep the layout's default
                                    // image.
                                    switch (doc.getDocType().getValue() ) {
                                        case SALE :
                                            iv_type.setImageResource(R.drawable.choose_icon_sale);
                                            break;
                                        case PURCHASE :
                                            iv_type.setImageResource(R.drawable.choose_icon_purchase);
                                            break;
                                        case CHANGE :
                                            // For a change document, incoming stock gets the
                                            // capitalization icon, outgoing stock gets the
                                            // recycling icon, and anything else gets the inventory
                                            // icon.
                                            if(doc.isChangeIn()) iv_type.setImageResource(R.drawable.choose_icon_capitalization);
                                            else if(doc.isChangeOut()) iv_type.setImageResource(R.drawable.choose_icon_recycling);
                                            else iv_type.setImageResource(R.drawable.choose_icon_inventory);
                                            break;
                                        case MOVEMENT:
                                            // A movement replaces the value with the unsigned
                                            // quantity. Its stock suffix needs only a true status
                                            // and the permission, without the INVENTORY check.
                                            value = UtilsConverter.formatTrimmed(Math.abs(doc.getQty2()))
                                                    + (doc.getStatus() && UtilsStatic.isMenuAllowed("catalog=>fields=>stock") ? " (" + UtilsConverter.formatTrimmed(doc.getQtyAfter()) + ")" : "");
                                            iv_type.setImageResource(R.drawable.choose_icon_move);
                                            break;
                                        case RETURN_SALE :
                                            iv_type.setImageResource(R.drawable.choose_icon_return_sale);
                                            break;
                                        case RETURN_PURCHASE :
                                            iv_type.setImageResource(R.drawable.choose_icon_return_purchase);
                                            break;
                                    }
                                    // The trailing space separates the title from the label
                                    // appended when the status is false.
                                    String title = doc.getTitle() + " ";
                                    if ( doc.getStatus() ) {
                                        tv_name.setText(title);
                                    } else {
                                        // For a title of "Sale 5 " (7 characters), start is 7, and
                                        // only the appended label, from index 7 to the new end, is
                                        // coloured with clIndicatorUnactive. Titles with a true
                                        // status stay plain.
                                        int start = title.length();
                                        title = title + App.getRes().getString(R.string.lbl_later);
                                        Spannable dtSpan = new SpannableString(title);
                                        int end = title.length();
                                        dtSpan.setSpan(
                                                new ForegroundColorSpan(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive)),
                                                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                        );
                                        tv_name.setText(dtSpan);
                                    }
                                    // The document date is in seconds. Multiplying by the long
                                    // literal converts it to milliseconds in long arithmetic, so
                                    // 60 becomes 60000 without int overflow for large values.
                                    cal.setTimeInMillis(doc.getDate() * 1000L);
                                    tv_date.setText(dmFormat.format(cal.getTime()));
                                    //------------------------------------------------------------------------
                                    tv_value.setText(value);
                                    //------------------------------------------------------------------------
                                    view.setTag(doc);
                                    // All rows share one listener; the tag set just above tells it
                                    // which document was tapped.
                                    view.setOnClickListener(itemClickListener);
                                    historyLayout.addView(view);
                                }
                            }
                        }
                    }
                } else
                    LibErrors.dispatchError(response != null ? response.optInt("error", 0) : 0, null);
            }

            @Override
            public void onError(String errText) {
                // Unlike an unsuccessful status, a transport error hides the whole view along with
                // the progress bar and more button, then logs and dispatches the text.
                if( requestId != historyRequestId ) return;
                setVisibility(View.GONE);
                if( historyProgress != null ) historyProgress.setVisibility(View.GONE);
                if( moreButton != null ) moreButton.setVisibility(View.GONE);
                UtilsLog.log(Log.ERROR, errText);
                LibErrors.dispatchErrorMessage(errText, null);
            }
        });
    }
//-------------------------------------------------------------------------------------------

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        historyLayout = findViewById(R.id.ll_history);
        // Both children are required; a layout without them fails at inflation rather than during
        // a later load.
        if( historyLayout == null ) throw new IllegalArgumentException("The LinearLayout for ll_history is NULL");

        historyProgress = findViewById(R.id.pb_history);
        if( historyProgress == null ) throw new IllegalArgumentException("The Progress Bar for pb_history is NULL");

        // Reapplies a product that is already held, now that the list and progress bar exist.
        if( product != null ) setProduct(product);
    }
//-------------------------------------------------------------------------------------------

    public void setOnClickMoreListener(View.OnClickListener listener) {
        // The listener goes straight onto the inherited button; the call does nothing while that
        // button is null.
        if( moreButton != null ) moreButton.setOnClickListener(listener);
    }
//-------------------------------------------------------------------------------------------

    public void setOnDocClickListener(OnDocClickListener listener) {
        docClickListener = listener;
    }
//-------------------------------------------------------------------------------------------

    @Override
    public void setProduct(CstObjProduct product) {
        // Each call starts a new load, which invalidates any request still pending.
        this.product = new CstObjProduct(product);
        loadHistory();
    }
//--------------------------------------------------------------------------------------------------

}
