/*
 * Shows a supplier's actual and legal addresses as collapsed text rows and edits them in an
 * expanded form that is inflated on first expand. setSupplier copies the supplier and redraws the
 * text rows, icon tint and inputs from it. saveData writes the trimmed input text back to the
 * supplier, calls savedListener and toggles the section. Views are looked up both in
 * onFinishInflate and after the expanded form is added, because the inputs exist only after that
 * inflation. For that reason every view field is null-checked before use.
 */
package com.mellelor.cstview;

import android.content.Context;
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
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.cstview.bottomsheetaction.ActionIntents;
import com.mellelor.cstview.bottomsheetaction.ShowActionsOnClick;

import java.util.List;

public class ExpViewSupplierAddress extends ExpViewSupplier implements ShowActionsOnClick {

    private ImageView iconView;
    private TextView actualView;
    private AppCompatEditText actualInput;
    private TextView legalView;
    private AppCompatEditText legalInput;

    public ExpViewSupplierAddress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Can run more than once: once for the collapsed layout, where the inputs are still null, and
     * again after the expanded form is inflated.
     */
    private void bindViews() {
        iconView = (ImageView) findViewById(R.id.col_iv_icon);
        actualView = (TextView) findViewById(R.id.col_tv_address_actual);
        actualInput = (AppCompatEditText) findViewById(R.id.exp_et_address_actual);
        legalView = (TextView) findViewById(R.id.col_tv_address_legal);
        legalInput = (AppCompatEditText) findViewById(R.id.exp_et_address_legal);

        if (legalInput != null) {
            legalInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                    // Both the NEXT and the DONE keyboard action save. Returning true consumes the
                    // action so the keyboard does not also run its default handling.
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        saveData();
                        return true;
                    }
                    return false;
                }
            });
        }

        initButtons();
    }


    private static void pressEnter(View v) {
        // Sends a full down-then-up ENTER pair to the view, and the view handles it like a key
        // press.
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }


    private void openActualAddress(View v) {
        // Opens the stored address, not the text currently typed in the input.
        openMap(getContext(), supplier.getActualAddress());
    }


    private void openLegalAddress(View v) {
        openMap(getContext(), supplier.getLegalAddress());
    }

    //  ======================================= PUBLIC SECTION ===========================================================================
    @Override
    public List getActions(String selectedText) {
        return ActionIntents.createMapIntents(selectedText);
    }


    public String getAddressActual() {
        // Returns an empty string while the expanded form has not been inflated.
        return actualInput != null ? actualInput.getText().toString().trim() : "";
    }

    public String getAddressLegal() {
        return legalInput != null ? legalInput.getText().toString().trim() : "";
    }


    @Override
    protected void saveData() {
        // The supplier is updated before onSaved so the listener sees the new addresses. The
        // toggle that follows calls setSupplier, which reloads the inputs from the just-saved,
        // trimmed values.
        supplier.setActualAddress(getAddressActual());
        supplier.setLegalAddress(getAddressLegal());
        savedListener.onSaved();
        this.toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        // A child count of zero means the expanded form has not been added yet. It is inflated and
        // bound once, and later toggles reuse it.
        if (expandedLayout.getChildCount() == 0) {
            View rowView = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_supplier_address_open, expandedLayout, false);
            expandedLayout.addView(rowView);
            bindViews();
        }

        // Redraws from the stored supplier on every toggle, so text typed but not saved is
        // replaced by the stored addresses.
        setSupplier(supplier);
        if (actualInput != null)
            actualInput.clearFocus();

        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        // The supplier may still be null when the XML layout finishes inflating. In that case the
        // views stay as inflated until setSupplier is called.
        if (supplier != null)
            setSupplier(supplier);
    }

    //======================================== MODEL SECTION ===========================================================================
    public void openMap(Context context, String address) {
        ShowActionsOnClick.show(this, context, address);
    }

    @Override
    public void setSupplier(CstObjSupplier supplier) {
        this.supplier = new CstObjSupplier(supplier);

        // TextUtils.isEmpty treats null and "" as empty but does not trim. For example, actual "
        // " with legal "" skips this branch, and the else branch then hides the actual row because
        // its trimmed text is empty.
        if (TextUtils.isEmpty(this.supplier.getActualAddress()) && TextUtils.isEmpty(this.supplier.getLegalAddress())) {

            if (iconView != null)
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));

            if (actualView != null) {
                actualView.setText(App.getAppResources().getString(R.string.dtl_address_edit));
                actualView.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clBlackTrans_12));
                // The placeholder row is made inert so a tap does not open an action sheet for the
                // placeholder text.
                actualView.setOnClickListener(null);
                actualView.setClickable(false);
                actualView.setVisibility(VISIBLE);
            }

            if (legalView != null)
                legalView.setVisibility(GONE);

        } else {

            // The toggle click listener is assigned only when at least one address exists.
            setOnToggleClickListener((View v) -> pressEnter(v));

            if (iconView != null)
                iconView.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));

            if (actualView != null) {
                if (this.supplier.getActualAddress().trim().isEmpty())
                    actualView.setVisibility(GONE);
                else {
                    actualView.setVisibility(VISIBLE);
                    actualView.setText(this.supplier.getActualAddress());
                    actualView.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
                    actualView.setOnClickListener((View v) -> openActualAddress(v));
                }
            }

            if (legalView != null) {
                if (this.supplier.getLegalAddress().trim().isEmpty())
                    legalView.setVisibility(GONE);
                else {
                    legalView.setVisibility(VISIBLE);
                    legalView.setText(this.supplier.getLegalAddress());
                    legalView.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
                    legalView.setOnClickListener((View v) -> openLegalAddress(v));
                }
            }
        }

        // The inputs are filled in both branches, so an expanded form always mirrors the stored,
        // trimmed addresses.
        if (actualInput != null)
            actualInput.setText(this.supplier.getActualAddress().trim());

        if (legalInput != null)
            legalInput.setText(this.supplier.getLegalAddress().trim());

    }

}
