/*
 * Shows and edits a client's actual and legal addresses in a collapsible panel. setClient stores a
 * copy of the client, updates the indicator and the two summary texts, and fills the two edit
 * fields. The getters read the trimmed field text back, and saveData writes it into the copy.
 * Tapping a shown address opens an action sheet whose action, from getActions, is a map search for
 * that address. The expanded layout is inflated on the first toggle, so the edit fields are not
 * found before it.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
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

public class ExpViewClientCompanyAddress
        extends ExpViewClient
        implements ShowActionsOnClick {
    public ExpViewClientCompanyAddress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ImageView iconView;
    private TextView actualAddressView, legalAddressView;
    private AppCompatEditText actualAddressField, legalAddressField;

    /**
     * Inflates once, then on each toggle refills from the stored client and clears focus from the
     * actual-address field, so unsaved edits are replaced by stored values.
     */
    @Override
    protected boolean toggleExpanded() {
        // Inflate the expanded layout if it is not already inflated
        if (expandedLayout.getChildCount() == 0) {
            View view = LayoutInflater.from(getContext())
                    .inflate(
                            R.layout.exp_v_supplier_address_open,
                            expandedLayout, false);
            expandedLayout.addView(view);
            bindViews();
        }
        setClient(client);
        if (actualAddressField != null) {
            actualAddressField.clearFocus();
        }
        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        if (client != null) setClient(client);
    }

    /**
     * Sends a full Enter press, key down then key up, to the view as if typed on a keyboard.
     */
    private static void sendEnterKey(View view) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Looks the views up in this panel's whole hierarchy; any view not present stays null.
     */
    private void bindViews() {
        iconView = (ImageView) findViewById(R.id.col_iv_icon);
        actualAddressView = (TextView) findViewById(R.id.col_tv_address_actual);
        actualAddressField = (AppCompatEditText) findViewById(R.id.exp_et_address_actual);
        legalAddressView = (TextView) findViewById(R.id.col_tv_address_legal);
        legalAddressField = (AppCompatEditText) findViewById(R.id.exp_et_address_legal);
        if (legalAddressField != null) {
            legalAddressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Next or Done on the legal-address keyboard saves both addresses at once;
                    // returning true marks the action as handled.
                    if ((actionId == EditorInfo.IME_ACTION_NEXT) ||
                            (actionId == EditorInfo.IME_ACTION_DONE)) {
                        saveData();
                        return true;
                    }
                    return false;
                }
            });
        }
        initButtons();
    }

    /**
     * Opens actions for the stored actual address, not the field's current text.
     */
    private void onActualAddressClick(View view) {
        Context context = getContext();
        openLink(context, client.getActualAddress());
    }

    private void onLegalAddressClick(View view) {
        Context context = getContext();
        openLink(context, client.getLegalAddress());
    }

    /**
     * Always returns one view intent for a geo URI that searches for the address. Example: "Main
     * St 1" becomes geo:0,0?q=Main%20St%201. With no client or an empty link, the query is left
     * empty.
     */
    @Override
    public List getActions(String link) {
        if (client != null && !TextUtils.isEmpty(link)) {
            String uri = "geo:0,0?q=" + Uri.encode(link);
            return CollectionUtils.listOf(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(uri)));
        } else {
            String uri = "geo:0,0?q=";
            return CollectionUtils.listOf(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(uri)));
        }
    }

    /**
     * Trimmed field text, or an empty string while the field is not bound.
     */
    public String getAddressActual() {
        return (actualAddressField != null) ?
                actualAddressField.getText().toString().trim() : "";
    }

    public String getAddressLegal() {
        return (legalAddressField != null) ?
                legalAddressField.getText().toString().trim() : "";
    }

    /**
     * Stores both trimmed addresses in the copy, calls savedListener, which must be set, and
     * toggles again, which refills the views from the saved values.
     */
    @Override
    protected void saveData() {
        client.setActualAddress(getAddressActual());
        client.setLegalAddress(getAddressLegal());
        savedListener.onSaved();
        toggleExpanded();
    }

    /**
     * Keeps a new CstObjClient built from the argument instead of the caller's instance, then
     * updates the views from it.
     */
    @Override
    public void setClient(CstObjClient client) {
        this.client = new CstObjClient(client);
        // Both addresses blank after trimming: grey indicator, an edit prompt in the
        // actual-address view, and the legal view hidden.
        if (this.client.getActualAddress().trim().isEmpty()
                && this.client.getLegalAddress().trim().isEmpty()) {
            if (iconView != null) {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            }
            if (actualAddressView != null) {
                actualAddressView.setText(App.getAppResources().getString(R.string.dtl_address_edit));
                actualAddressView.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clBlackTrans_12));
                // setOnClickListener makes a view clickable even when given null, so
                // setClickable(false) must come after it to stop taps on the prompt.
                actualAddressView.setOnClickListener(null);
                actualAddressView.setClickable(false);
                actualAddressView.setVisibility(VISIBLE);
            }
            if (legalAddressView != null) {
                legalAddressView.setVisibility(GONE);
            }
        } else {
            // In this branch only, the toggle click is routed to sendEnterKey on the tapped view.
            setOnToggleClickListener(v -> sendEnterKey(v));
            if (iconView != null) {
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            }
            if (actualAddressView != null) {
                // Each summary view is shown only for a non-blank address, and a tap then opens
                // actions for that address.
                if (this.client.getActualAddress().trim().isEmpty()) {
                    actualAddressView.setVisibility(GONE);
                } else {
                    actualAddressView.setVisibility(VISIBLE);
                    actualAddressView.setText(this.client.getActualAddress());
                    actualAddressView.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
                    actualAddressView.setOnClickListener(v -> onActualAddressClick(v));
                }
            }
            if (legalAddressView != null) {
                if (this.client.getLegalAddress().trim().isEmpty()) {
                    legalAddressView.setVisibility(GONE);
                } else {
                    legalAddressView.setVisibility(VISIBLE);
                    legalAddressView.setText(this.client.getLegalAddress());
                    legalAddressView.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
                    legalAddressView.setOnClickListener(v -> onLegalAddressClick(v));
                }
            }
        }
        // The edit fields are refilled with the trimmed addresses whichever branch ran.
        if (actualAddressField != null) {
            actualAddressField.setText(this.client.getActualAddress().trim());
        }
        if (legalAddressField != null) {
            legalAddressField.setText(this.client.getLegalAddress().trim());
        }
    }

    /**
     * Hands the address to ShowActionsOnClick.show with this panel as the ShowActionsOnClick
     * implementation.
     */
    public void openLink(Context context, String what) {
        ShowActionsOnClick.show(this, context, what);
    }

}
