/*
 * Shows and edits a client's name in an expandable card. The collapsed row shows the name, plus a
 * marker when the client is the default one. The expanded form has a name field, a default
 * checkbox and a search button that appears only for company clients under one white label. The
 * expanded layout is inflated on the first toggleExpanded, after which initNameViews binds the new
 * views and setClient fills them. saveData checks that the trimmed name is not empty, writes the
 * name and default flag into the stored client, notifies the saved listener and toggles the card.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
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

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.graphics.drawable.DrawableCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.DrawableClickListener;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsStatic;
import com.google.android.material.textfield.TextInputLayout;

public class ExpViewClientName extends ExpViewClient {

    private TextView clientNameView;
    private LinearLayout defaultContainer;
    private TextInputLayout nameLayout;
    private AppCompatEditText nameEdit;
    private CheckedTextView defaultCheckBox;
    private Button searchButton;
    /**
     * Receives the search button's view id and the contacts icon's reset request; it is called
     * without a null check, so setOnButtonClickListener has to run before either can be tapped.
     */
    protected IntrButtonClickListener buttonClickListener;

    public ExpViewClientName(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs once for the collapsed layout and again after the expanded layout is added, so any of
     * these ids may be missing and every binding is null-guarded.
     */
    private void initNameViews() {
        nameLayout = findViewById(R.id.exp_til_name);
        clientNameView = findViewById(R.id.col_tv_name);
        defaultContainer = findViewById(R.id.col_ll_default);
        nameEdit = findViewById(R.id.exp_et_name);
        if (nameEdit != null) {
            nameEdit.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> onNameEditorAction(v, actionId, event));

            // Only person clients get a contacts icon at the right end of the field, and a touch
            // on that icon goes to the listener's onButtonReset instead of into text entry.
            if(client.getClientType().getValue() == Enums.Clients.PERSON) {
                Drawable iconR = UtilsStatic.getVectorDrawable(getContext(), R.drawable.dtl_contacts);
                iconR = DrawableCompat.wrap(iconR);

                nameEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, iconR, null);
                nameEdit.setCompoundDrawablePadding(12);

                nameEdit.setOnTouchListener(new DrawableClickListener.RightDrawableClickListener(nameEdit) {
                    @Override
                    public boolean onDrawableClick() {
                        buttonClickListener.onButtonReset();
                        return true;
                    }
                });
            }
        }

        searchButton = findViewById(R.id.btn_searchByTin);
        if(searchButton != null) {
            searchButton.setOnClickListener(v -> onSearchClick(v));
        }

        defaultCheckBox = findViewById(R.id.exp_default);
        if (defaultCheckBox != null) {

            // Reads the theme's standard multiple-choice indicator so the CheckedTextView draws a
            // checkbox mark, with 0 as the fallback when the attribute is missing; the TypedArray
            // is recycled as soon as the id has been read.
            TypedArray a = getContext().getTheme().obtainStyledAttributes(R.style.AppTheme,
                    new int[]{android.R.attr.listChoiceIndicatorMultiple});
            int attributeResourceId = a.getResourceId(0, 0);
            a.recycle();

            // A CheckedTextView does not flip its own state on click, so toggleDefault does it
            // explicitly.
            defaultCheckBox.setClickable(true);
            defaultCheckBox.setCheckMarkDrawable(attributeResourceId);
            defaultCheckBox.setOnClickListener(v -> toggleDefault(v));
        }

        initButtons();
    }

    /**
     * Done or Next on the keyboard saves at once and reports the action as handled; any other
     * action returns false and keeps its default handling.
     */
    private boolean onNameEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            saveData();
            return true;
        }
        return false;
    }

    private void onSearchClick(View view) {
        buttonClickListener.onButtonClick(view.getId());
    }

    private static void toggleDefault(View view) {
        ((CheckedTextView) view).toggle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binds whatever views the collapsed layout holds, then re-applies a client that was set
        // before inflation finished.
        initNameViews();
        if (client != null) {
            setClient(client);
        }
    }

    @Override
    public void setClient(CstObjClient client) {
        this.client = new CstObjClient(client);

        if (clientNameView != null) {
            clientNameView.setText(this.client.getName());
        }
        if (defaultContainer != null) {
            // The default marker is visible only while the stored client is the default one.
            defaultContainer.setVisibility(this.client.isDefault() ? View.VISIBLE : View.GONE);
        }
        if (nameEdit != null) {
            nameEdit.setText(this.client.getName());
        }
        if (defaultCheckBox != null) {
            defaultCheckBox.setChecked(this.client.isDefault());
        }
        if (searchButton != null) {
            // Both conditions must hold: the app runs as the MELLELOR white label and the client
            // type is COMPANY, otherwise the button is hidden.
            if(App.isWhiteLabel(Enums.WhiteLabel.MELLELOR) && this.client.getClientType().getValue() == Enums.Clients.COMPANY) {
                searchButton.setVisibility(View.VISIBLE);
            }
            else {
                searchButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void saveData() {
        // Clears the previous error first, so a corrected field loses its message; a blank name
        // such as "   " trims to "", sets the required-field error, takes focus and returns
        // without changing the client or toggling the card.
        if(nameLayout != null) {
            nameLayout.setError(null);
        }
        String name = (nameEdit != null) ? nameEdit.getText().toString().trim(): "";
        if(TextUtils.isEmpty(name)) {
            if(nameLayout != null) {
                nameLayout.setError(App.getInstance().getString(R.string.er_field_required));
            }
            if(nameEdit != null) {
                nameEdit.requestFocus();
            }
            return;
        }
        // Reached only with a non-empty name; the default flag is written only when the checkbox
        // exists in the current layout.
        client.setName(name);
        if(defaultCheckBox != null) {
            client.setDefault(defaultCheckBox.isChecked());
        }

        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        // Inflates the expanded layout only while the container is still empty, so later toggles
        // reuse the same views; initNameViews must follow so setClient fills the new fields and
        // not stale references.
        if (expandedLayout.getChildCount() == 0) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            View inflated = inflater.inflate(R.layout.exp_v_client_name_open, expandedLayout, false);
            expandedLayout.addView(inflated);

            initNameViews();
        }
        setClient(client);

        if(nameEdit != null) {
            // Drops focus from the name field so it does not keep the cursor across the toggle.
            nameEdit.clearFocus();
        }

        super.toggleExpanded();
        return expanded;
    }

    public void setOnButtonClickListener(IntrButtonClickListener listener) {
        this.buttonClickListener = listener;
    }
}
