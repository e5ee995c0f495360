/*
 * Shows a client's actual address and lets the user edit it in an expanded form that is inflated
 * on the first toggle. Pressing Next or Done on the keyboard saves. The address is stored trimmed,
 * with no check for emptiness. Then the saved listener is notified and the view toggles. When an
 * address exists, clicking the collapsed row offers map actions for it through ShowActionsOnClick.
 * getActions builds those actions as a geo intent.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstview.bottomsheetaction.ShowActionsOnClick;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.List;

public class ExpViewClientAddress extends ExpViewClient implements ShowActionsOnClick {

    private ImageView iconView;
    private TextView addressLabel;
    private AppCompatEditText addressField;

    public ExpViewClientAddress(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Called after inflation and again once the expanded form exists, since the address field is
     * only present then.
     */
    private void bindViews() {
        /* Bind the layout component for in-depth manipulation */
        iconView = findViewById(R.id.col_iv_icon);
        addressLabel = findViewById(R.id.col_tv_description);
        addressField = findViewById(R.id.exp_et_address);

        if (addressField != null) {
            addressField.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    saveData();
                    return true;
                } else {
                    return false;
                }
            });
        }

        initButtons();
    }

    /**
     * Does nothing when the client has no address, so no map actions are offered for an empty one.
     */
    private void onAddressClick(View v) {
        String address = client.getActualAddress();
        if (!address.isEmpty()) {
            openMap(getContext(), address);
        }
    }

    /**
     * Returns a single ACTION_VIEW geo intent whose query is the encoded address, e.g. "1 Main St"
     * gives "geo:0,0?q=1%20Main%20St"; with no client or an empty address the query is left empty.
     */
    @Override
    public List getActions(String address) {
        if (client != null && !TextUtils.isEmpty(address)) {
            String uri = "geo:0,0?q=" + Uri.encode(address);
            return CollectionUtils.listOf(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } else {
            return CollectionUtils.listOf(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=")));
        }
    }

    /**
     * Trimmed field text, or an empty string while the form is not bound.
     */
    public String getAddressActual() {
        String result = "";
        if (addressField != null) {
            result = addressField.getText().toString().trim();
        }
        return result;
    }

    /**
     * Stores the address as typed, even if empty, before notifying and collapsing.
     */
    @Override
    protected void saveData() {
        client.setActualAddress(getAddressActual());

        savedListener.onSaved();
        toggleExpanded();
    }

    /**
     * Inflates the expanded form once; setClient then resets the field, so unsaved typing is
     * discarded on each toggle.
     */
    @Override
    protected boolean toggleExpanded() {
        if (expandedLayout.getChildCount() == 0) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_client_address_open, expandedLayout, false);

            expandedLayout.addView(view);

            bindViews();
        }

        setClient(client);

        if (addressField != null) {
            addressField.clearFocus();
        }

        super.toggleExpanded();
        return this.expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();

        if (this.client != null) {
            setClient(this.client);
        }
    }

    public void openMap(Context c, String address) {
        ShowActionsOnClick.show(this, c, address);
    }

    /**
     * With an address, the icon turns blue and the label shows it; without one, the label shows
     * the edit prompt in a faint colour.
     */
    @Override
    public void setClient(CstObjClient data) {
        this.client = new CstObjClient(data);

        if (iconView != null) {
            if (!TextUtils.isEmpty(client.getActualAddress())) {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            } else {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            }
        }
        if (addressLabel != null) {
            if (!TextUtils.isEmpty(client.getActualAddress())) {
                addressLabel.setText(client.getActualAddress());
                addressLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
                // The toggle click listener is replaced only when an address exists; otherwise it
                // is left as it was.
                setOnToggleClickListener(view -> onAddressClick(view));
            } else {
                addressLabel.setText(App.getAppResources().getString(R.string.dtl_address_edit));
                addressLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        }

        if (addressField != null) {
            // The field is shown trimmed.
            addressField.setText(client.getActualAddress().trim());
        }
    }

}
