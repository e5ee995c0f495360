/*
 * Shows a document's on/off status as a coloured icon and a description, with a check box in an
 * expandable panel that is inflated the first time it opens. Ticking the box writes the status
 * into the document, notifies the saved listener and closes the panel. Every toggle also redraws
 * the view from the stored document through setDoc.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjDoc;

public class ExpViewDocStatus extends ExpViewDoc {

    private CheckedTextView selectBox;
    private ImageView icon;
    private TextView description;

    public ExpViewDocStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs once after inflation and again after the panel is added, so the check box inside the
     * panel is found only on the second run; until then selectBox stays null. The check-mark
     * drawable comes from AppTheme's listChoiceIndicatorMultiple attribute, with resource id 0 if
     * the attribute is absent.
     */
    private void bindViews() {
        icon = findViewById(R.id.col_iv_icon);
        description = findViewById(R.id.col_tv_description);

        selectBox = findViewById(R.id.exp_ctv_select);
        if (selectBox != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{android.R.attr.listChoiceIndicatorMultiple});
            int attributeResourceId = a.getResourceId(0, 0);
            // The TypedArray is recycled as soon as the id has been read, and it must not be used
            // after that.
            a.recycle();
            selectBox.setClickable(true);
            selectBox.setCheckMarkDrawable(attributeResourceId);
            selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckedTextView checkView = (CheckedTextView) v;
                    // The mark is flipped before saving, so saveData reads the new checked state.
                    checkView.toggle();
                    saveData();
                }
            });
        }

        initButtons();
    }

    @Override
    protected void saveData() {
        // One click runs three steps in order: copy the box into the document, notify the
        // listener, then toggle, which redraws and closes the panel.
        if (selectBox != null) doc.setStatus(selectBox.isChecked());
        savedListener.onSaved();
        toggleExpanded();
    }

    @Override
    protected boolean toggleExpanded() {
        // The panel is inflated only on the first toggle, detected by the expanded container
        // having no children; bindViews then finds the check box and wires it.
        if (expandedLayout.getChildCount() == 0) {
            View inflatedLayout = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_doc_status_open, expandedLayout, false);
            expandedLayout.addView(inflatedLayout);
            bindViews();
        }

        // Reapplying the stored document refreshes the icon, the text and the box before the panel
        // opens or closes, for example right after saveData has changed the status.
        setDoc(doc);

        super.toggleExpanded();
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        refresh();
    }

    /**
     * An active status gives the blue icon and the "on" text; an inactive one gives the grey
     * colours and the "off" text. Each view is updated only if it has already been bound.
     */
    @Override
    public void setDoc(CstObjDoc doc) {
        this.doc = new CstObjDoc(doc);
        if (this.icon != null) {
            if (this.doc.getStatus()) {
                this.icon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorActiveBlue));
            } else {
                this.icon.setColorFilter(ContextCompat.getColor(App.getContext(), R.color.clIndicatorUnactive));
            }
        }
        if (this.description != null) {
            if (this.doc.getStatus()) {
                this.description.setText(App.getAppResources().getString(R.string.dtl_doc_status_on));
                this.description.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            } else {
                this.description.setText(App.getAppResources().getString(R.string.dtl_doc_status_off));
                this.description.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        }
        if (selectBox != null) selectBox.setChecked(this.doc.getStatus());
    }
}
