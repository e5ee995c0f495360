/*
 * Shows a supplier's name and default flag in a collapsed row, and lets the user edit them in an
 * expanded form that is inflated the first time the view expands. toggleExpanded inflates that
 * form once, binds its views, and then refills every bound view from the supplier through
 * setSupplier. saveData checks the typed name, writes the name and the default flag into the
 * supplier object, notifies savedListener and toggles the view again. bindViews runs after the
 * view's own XML inflation and again after the form is inflated, so each lookup is null-checked
 * because a given hierarchy may not contain that view.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.types.Enums;
import com.google.android.material.textfield.TextInputLayout;

public class ExpViewSupplierName extends ExpViewSupplier {

    /**
     * Receives the search button's view id; set through setOnButtonClickListener.
     */
    protected IntrButtonClickListener listener;

    private Button searchButton;
    private TextInputLayout nameLayout;
    private AppCompatEditText nameEdit;
    private CheckedTextView defaultCheck;
    private TextView nameView;
    private LinearLayout defaultLayout;


    public ExpViewSupplierName(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up the views by id in whatever layouts are attached at the time and wires their
     * listeners; a view that is not in the current hierarchy stays null until a later call finds
     * it.
     */
    private void bindViews() {


        nameLayout = findViewById(R.id.exp_til_name);
        nameView = findViewById(R.id.col_tv_name);
        nameEdit = findViewById(R.id.exp_et_name);
        defaultLayout = findViewById(R.id.col_ll_default);

        if (nameEdit != null) {
            // Next or Done on the keyboard saves at once, and returning true consumes the action
            // so the keyboard's default handling does not also run.
            nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT ||
                            actionId == EditorInfo.IME_ACTION_DONE) {

                        saveData();
                        return true;
                    }
                    return false;
                }
            });
        }

        defaultCheck = (CheckedTextView) findViewById(R.id.exp_default);
        if (defaultCheck != null) {
            // Reads the theme's multiple-choice check mark drawable so the default toggle looks
            // like a list checkbox; getResourceId returns 0 when the attribute is absent, and the
            // TypedArray is recycled as soon as the id has been read.
            final TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                    R.style.AppTheme, new int[]{android.R.attr.listChoiceIndicatorMultiple});
            int mAlertDialogCheckMarkId = styledAttributes.getResourceId(0, 0);
            styledAttributes.recycle();
            defaultCheck.setClickable(true);
            defaultCheck.setCheckMarkDrawable(mAlertDialogCheckMarkId);
            // A click only flips the visible check state; the value reaches the supplier only when
            // saveData reads isChecked.
            defaultCheck.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((CheckedTextView) view).toggle();

                }
            });
        }

        searchButton = findViewById(R.id.btn_searchByTin);
        if (searchButton != null) {
            // The search button is shown only for the MELLELOR white label; for other labels it is
            // hidden but still gets its click listener.
            if (!App.isWhiteLabel(Enums.WhiteLabel.MELLELOR))
                searchButton.setVisibility(View.GONE);

            searchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the clicked view's id, so one listener can tell which button fired.
                    listener.onButtonClick(v.getId());
                }
            });
        }

        initButtons();

    }

    /**
     * Clears any earlier error first, so a valid name does not keep a stale message. A name that
     * trims to empty shows the required-field error, takes focus and returns without changing the
     * supplier or calling savedListener; for example "  " trims to "" and is rejected.
     */
    @Override
    protected void saveData() {

        if (nameLayout != null)
            nameLayout.setError(null);

        String name = "";
        if (nameEdit != null)
            name = nameEdit.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            if (nameLayout != null)
                nameLayout.setError(App.getAppContext().getString(R.string.er_field_required));

            if (nameEdit != null)
                nameEdit.requestFocus();

            return;
        }

        supplier.setName(name);


        // Without the checkbox bound, the supplier keeps its previous default flag.
        if (defaultCheck != null)
            supplier.setDefault(defaultCheck.isChecked());

        // Runs after the supplier has been updated, so the listener sees the new name.
        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        // An empty container means the form has not been inflated yet; inflating with attachToRoot
        // false and then adding it explicitly leaves exactly one copy, and bindViews then picks up
        // its views.
        if (expandedLayout.getChildCount() == 0) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View expandedView = inflater.inflate(
                    R.layout.exp_v_supplier_name_open,
                    expandedLayout, false);

            expandedLayout.addView(expandedView);
            bindViews();
        }
        // Refills the bound views from the supplier on every toggle, which discards any typing
        // that was not saved.
        setSupplier(supplier);

        // Drops focus from the name field so it does not keep keyboard focus after the toggle.
        if (nameEdit != null)
            nameEdit.clearFocus();

        super.toggleExpanded();
        return expanded;
    }

    /**
     * Binds the views from the XML-inflated layout; a supplier set before inflation finished is
     * pushed into those views now.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        if (supplier != null) {
            setSupplier(supplier);
        }
    }

    public void setOnButtonClickListener(IntrButtonClickListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps a new CstObjSupplier built from input rather than input itself, then writes its name
     * and default flag into whichever views are bound.
     */
    @Override
    public void setSupplier(CstObjSupplier input) {
        supplier = new CstObjSupplier(input);

        if (nameView != null)
            nameView.setText(supplier.getName());

        // The default row is visible only while the supplier is marked as the default.
        if (defaultLayout != null)
            defaultLayout.setVisibility(supplier.isDefault() ? View.VISIBLE : View.GONE);

        if (nameEdit != null)
            nameEdit.setText(supplier.getName());

        if (defaultCheck != null)
            defaultCheck.setChecked(supplier.isDefault());
    }
}
