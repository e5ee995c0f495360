/*
 * Expandable row for editing a store's free-text description. The open panel is inflated lazily,
 * the view keeps a copied store object, and saving writes the field back and collapses. setStore
 * tints the icon and shows either the description or a placeholder in the summary. Emptiness is
 * tested without trimming, so a description of only spaces counts as filled.
 */
package com.mellelor.cstview;

import android.content.Context;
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
import com.mellelor.cstobj.CstObjStore;

public class ExpViewStoreDescription extends ExpViewStore {

    private ImageView           icon;
    private TextView            description;

    private AppCompatEditText   descriptionField;


    public ExpViewStoreDescription(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs once from onFinishInflate and again after the open layout is added, so the field and
     * its listener are bound as soon as they exist.
     */
    private void initViews(){
        icon = (ImageView) findViewById(R.id.col_iv_icon);
        description = (TextView) findViewById(R.id.col_tv_description);

        descriptionField = (AppCompatEditText) findViewById(R.id.exp_et_description);
        if(descriptionField != null)
        {
            descriptionField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Next or done submits, and returning true consumes the keyboard action.
                    if(actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)
                    {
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
     * Trimmed on read, so saving "  note " stores "note".
     */
    public String getDescription(){
        return descriptionField != null ? descriptionField.getText().toString().trim() : "";
    }

    @Override
    protected void saveData(){

        // An empty field stores an empty description, which setStore then shows as the placeholder
        // with the inactive tint.
        store.setDescription(getDescription());

        savedListener.onSaved();
        toggleExpanded();
    }


    @Override
    protected boolean toggleExpanded(){

        if(expandedLayout.getChildCount() == 0) {
            View inflatedLayout = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_any_description_open, expandedLayout, false);
            expandedLayout.addView(inflatedLayout);
            initViews();
        }

        // Reapplying the stored copy before toggling refills the field with the last saved text
        // and discards unsaved edits.
        setStore(store);

        if(descriptionField != null)
            descriptionField.clearFocus();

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

        if(icon != null)
        {
            // A stored description of only spaces is not empty here, so it gets the active tint
            // and is shown as is.
            if(this.store.getDescription().isEmpty())
                icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            else
                icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
        }

        if(description != null)
        {
            if(this.store.getDescription().isEmpty())
            {
                description.setText(App.getAppResources().getString(R.string.dtl_description_edit));
                description.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
            else {
                description.setText(this.store.getDescription());
                description.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            }
        }

        // The field receives the description untrimmed.
        if(descriptionField != null)
            descriptionField.setText(this.store.getDescription());
    }
}
