/*
 * Shows a supplier's recent money orders as a tappable list in a view built on ExtViewSupplier.
 * setSupplier, or onFinishInflate when a supplier is already set, wraps the supplier in a new
 * CstObjSupplier and calls loadOrders. loadOrders clears the list, shows the progress bar and
 * sends a money search filtered by that supplier. The callback inflates one row per parsed order,
 * tags the row with its CstObjOrder and attaches the shared click listener. That listener forwards
 * the tagged order to the registered OnOrderClickListener.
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
import com.mellelor.cstobj.CstObjOrder;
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

public class ExtViewSupplierHistoryOrder extends ExtViewSupplier {

    protected ProgressBar progressBar;
    protected LinearLayout historyContainer;
    private OnOrderClickListener orderClickListener;
    /**
     * One listener is shared by every row. It casts the row's tag back to CstObjOrder and ignores
     * taps while no order listener is registered.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (orderClickListener != null)
                orderClickListener.onOrderClick((CstObjOrder) view.getTag());
        }
    };

    public ExtViewSupplierHistoryOrder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rebuilds the list on each call: old rows go, and the more button stays hidden until a
     * non-empty reply arrives. The container, progress bar, more button and supplier are used
     * unchecked, so onFinishInflate must have run and a supplier must be set.
     */
    private void loadOrders() {

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View.OnClickListener clickListener = this.itemClickListener;
        setVisibility(View.VISIBLE);
        historyContainer.removeAllViews();
        progressBar.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.GONE);

        final DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        final Calendar cal = Calendar.getInstance(Locale.getDefault());

        // The filter spans time 0 to the end of today and names the one supplier id under
        // contragent. A put that throws is swallowed and leaves that key out.
        JSONObject filter = new JSONObject();
        JSONArray arrJson = new JSONArray();
        arrJson.put(supplier.getId());
        try {
            filter.put("start", 0);
        } catch (JSONException jsonErr) {
        }
        try {
            // Dividing by 1000 puts the bound on the same scale as order dates, which are
            // multiplied by 1000 before display.
            filter.put("end", UtilsConverter.endOfDay(UtilsTimeProvider.now()) / 1000L);
        } catch (JSONException jsonErr) {
        }
        try {
            filter.put("contragent", arrJson);
        } catch (JSONException jsonErr) {
        }

        UtilsHttpHelper.searchMoneyDefault(filter, 0, 5, new UtilsHttpHelper.ResponseJSON() {

            @Override
            public void onError(String error) {
                if (null != progressBar)
                    progressBar.setVisibility(View.GONE);
                if (null != moreButton)
                    moreButton.setVisibility(View.GONE);

                UtilsLog.log(Log.ERROR, error);
                LibErrors.dispatchErrorMessage(error, null);
            }

            @Override
            public void onSuccess(JSONObject json) {
                if (null != progressBar)
                    progressBar.setVisibility(View.GONE);

                // Only a non-null reply with a true status counts as success; a missing status
                // counts as false.
                if ((null != json) && (json.optBoolean("status", false))) {
                    JSONArray jsonData = json.optJSONArray("data");
                    if (null != jsonData) {
                        final int count = jsonData.length();
                        if (count > 0) {
                            if (null != moreButton)
                                moreButton.setVisibility(View.VISIBLE);
                            for (int i = 0; i < count; i++) {
                                JSONObject jsonOrder = jsonData.optJSONObject(i);
                                // Null entries, and entries that fromJson turns into null, are
                                // skipped. The number of rows can therefore be lower than count
                                // while the more button is still shown.
                                if (null != jsonOrder) {
                                    CstObjOrder order = CstObjOrder.fromJson(jsonOrder);
                                    if (null != order) {
                                        View v = inflater.inflate(R.layout.cst_list_item_history, historyContainer, false);
                                        ImageView iv = v.findViewById(R.id.iv_type);
                                        TextView tv = v.findViewById(R.id.tv_name);
                                        TextView tvDate = v.findViewById(R.id.tv_date);
                                        TextView tvVal = v.findViewById(R.id.tv_value);

                                        // CREDIT and DEBIT get the outgoing and incoming cash
                                        // icons. NONE sets resource 0, which leaves the image view
                                        // empty. A type without a case keeps the layout's image.
                                        switch (order.getOrderType().getType()) {
                                            case CREDIT:
                                                iv.setImageResource(R.drawable.choose_icon_cash_out);
                                                break;
                                            case DEBIT:
                                                iv.setImageResource(R.drawable.choose_icon_cash_in);
                                                break;
                                            case NONE:
                                                iv.setImageResource(0);
                                                break;
                                        }

                                        // Orders with a false status get the lbl_later label
                                        // appended and tinted. Example: "Pay 3" becomes "Pay 3 ",
                                        // so start is 6. A four-character label gives end 10, and
                                        // the span covers characters 6 to 9 only.
                                        String docTitle = order.getTitle() + " ";
                                        if (order.isStatus()) {
                                            tv.setText(docTitle);
                                        }
                                        else {
                                            int start = docTitle.length();
                                            String labelString = App.getAppResources().getString(R.string.lbl_later);
                                            docTitle +=  labelString;
                                            Spannable spanTitle = new SpannableString(docTitle);
                                            int end = docTitle.length();
                                            spanTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive)), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                            tv.setText(spanTitle);
                                        }
                                        // Dates are in seconds, so 3600 becomes 3600000
                                        // milliseconds before the shared Calendar is formatted.
                                        cal.setTimeInMillis(order.getDate() * 1000L);
                                        tvDate.setText(df.format(cal.getTime()));
                                        tvVal.setText(UtilsConverter.formatCurrencyDigits(order.getSum().doubleValue(), 2));
                                        // itemClickListener reads this tag back when the row is
                                        // tapped.
                                        v.setTag(order);
                                        v.setOnClickListener(clickListener);
                                        historyContainer.addView(v);
                                    }
                                }
                            }
                        }
                    }

                } else {
                    // A null reply, or one without an error field, dispatches code 0.
                    int error = (json == null) ? 0 : json.optInt("error", 0);
                    LibErrors.dispatchError(error, null);
                }
            }
        });
    }

    /**
     * Throws if either view is absent from the layout. A supplier set before inflation is set
     * again here, so its orders load once the views exist.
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

        if (supplier != null)
            setSupplier(supplier);
    }

    /**
     * Has no effect if moreButton does not exist yet when this is called.
     */
    public void setOnClickMoreListener(View.OnClickListener listener) {
        if (null != moreButton)
            moreButton.setOnClickListener(listener);
    }

    public void setOnOrderClickListener(OnOrderClickListener listener) {
        this.orderClickListener = listener;
    }

    /**
     * Each call starts a new request. The field receives a new CstObjSupplier built from the
     * argument.
     */
    @Override
    public void setSupplier(CstObjSupplier supplier) {
        this.supplier = new CstObjSupplier(supplier);
        loadOrders();
    }

    /**
     * Receives the CstObjOrder stored as the tag of the tapped row.
     */
    public interface OnOrderClickListener {
        public void onOrderClick(CstObjOrder order);
    }
}
