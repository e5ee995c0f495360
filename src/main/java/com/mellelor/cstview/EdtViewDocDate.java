/*
 * Shows a document's date, formatted, in the row title, keeping it both in the field date and in
 * the document copy. setDoc reads the date from the copy and passes it to setDate. setDate writes
 * it back and refreshes the title.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.utils.UtilsConverter;

public class EdtViewDocDate extends EdtViewDoc {

    /**
     * Multiplied by 1000 before formatting, so a stored 1500 reaches formatDate as 1500000.
     */
    private long date;

    public EdtViewDocDate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //   private functions

    private void updateDateView() {
        content.removeAllViews();
        content.setVisibility(GONE);
        Context context = getContext();
        if (icon != null) {
            icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveBlue));
        }
        if (title != null) {
            title.setText(UtilsConverter.formatDate(1, date * 1000));
            title.setTextColor(ContextCompat.getColor(context, R.color.clTextSecondaryDark));
        }
    }

    //   overrides

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (doc != null) {
            this.setDoc(doc);
        }
    }

    //   getters & setters
    public long getDate() {
        return date;
    }
    public void setDate(long date) {
        this.date = date;
        // Before any document is set, only the field changes and the title is still redrawn.
        if (doc != null) {
            doc.setDate(date);
        }
        updateDateView();
    }

    @Override
    public void setDoc(CstObjDoc doc) {
        super.setDoc(doc);
        setDate(this.doc.getDate());
        updateDateView();
    }
}
