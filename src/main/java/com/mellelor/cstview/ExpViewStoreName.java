/*
 * Expandable row for editing a store's name and its default flag. setStore copies the store and
 * puts its name in the summary and the field. It shows the default container and sets the check
 * only when the store is default. saveData rejects an empty trimmed name with an error and focus
 * on the field. Otherwise it writes the name and, if the check is bound, the default flag into the
 * copy, notifies the listener and collapses.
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
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjStore;
import com.google.android.material.textfield.TextInputLayout;

public class ExpViewStoreName extends ExpViewStore {

    private TextView            nameView;
    private TextInputLayout     nameLayout;
    private AppCompatEditText   nameField;

    private LinearLayout        defaultContainer;
    private CheckedTextView     defaultCheck;

    public ExpViewStoreName(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reruns after the open panel is added, so the name field, its layout and the default check
     * get bound.
     */
    private void initViews(){

        nameLayout = (TextInputLayout) findViewById(R.id.exp_til_name);
        nameView = (TextView) findViewById(R.id.col_tv_name);
        defaultContainer = (LinearLayout) findViewById(R.id.col_ll_default);

        nameField = (AppCompatEditText) findViewById(R.id.exp_et_name);
        if(nameField != null)
        {
            nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        saveData();
                        return true;
                    }
                    return false;
                }
            });
        }

        defaultCheck = (CheckedTextView) findViewById(R.id.exp_default);
        if(defaultCheck != null)
        {
            // use the theme's multiple-choice indicator as the check mark
            TypedArray a = getContext().getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] { android.R.attr.listChoiceIndicatorMultiple });
            // Falls back to 0 when the attribute is missing. recycle releases the TypedArray and
            // must come after the read.
            int resId = a.getResourceId(0, 0);
            a.recycle();

            // The click listener toggles the check on each tap without saving; the value reaches
            // the store only through saveData.
            defaultCheck.setClickable(true);
            defaultCheck.setCheckMarkDrawable(resId);
            defaultCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckedTextView view = (CheckedTextView) v;
                    view.toggle();
                }
            });
        }

        initButtons();

    }


    @Override
    protected void saveData(){


        if(nameLayout != null)
            nameLayout.setError(null);

        String nameStr = nameField != null ? nameField.getText().toString().trim() : "";
        // Whitespace-only input trims to empty and is rejected like a blank field. For example, "
        // " shows the required error and nothing is saved.
        if (TextUtils.isEmpty(nameStr)) {
            if(nameLayout != null)
                nameLayout.setError(App.getAppContext().getString(R.string.er_field_required));
            if(nameField != null)
                nameField.requestFocus();
            return;
        }


        store.setName(nameStr);

        if(defaultCheck != null)
        {
            // Skipped when the check is not bound, which leaves the stored default flag unchanged.
            store.setDefault(defaultCheck.isChecked());
        }



        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded(){

        if(expandedLayout.getChildCount() == 0) {
            View inflatedLayout = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_store_name_open, expandedLayout, false);
            expandedLayout.addView(inflatedLayout);
            initViews();
        }

        // Reapplying the stored copy on every toggle discards an unsaved name or check change.
        setStore(store);

        if(nameField != null)
            nameField.clearFocus();

        super.toggleExpanded();

        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
        if(store != null)
            setStore(store);
    }



    @Override
    public void setStore(CstObjStore store) {
        this.store = new CstObjStore(store);

        if(nameView != null)
            nameView.setText(this.store.getName());

        if(defaultContainer != null)
            defaultContainer.setVisibility(this.store.isDefault() ? View.VISIBLE : View.GONE);

        if(nameField != null)
            nameField.setText(this.store.getName());

        // The check mirrors the stored flag, so saving without tapping it keeps the flag as it
        // was.
        if(defaultCheck != null)
            defaultCheck.setChecked(this.store.isDefault());
    }

}
