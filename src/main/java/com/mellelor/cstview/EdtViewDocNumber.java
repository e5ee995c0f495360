/*
 * Shows a document's name and number in the row title. setDoc stores the copy and calls
 * updateNumberView. With an empty number the icon is inactive and only the document name is shown,
 * dimmed. Otherwise the icon is active and the name and number are combined through the
 * dtl_doc_number_on format string.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjDoc;

public class EdtViewDocNumber extends EdtViewDoc {

    public EdtViewDocNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //   private functions

    private void updateNumberView() {
        content.removeAllViews();
        content.setVisibility(GONE);
        if (TextUtils.isEmpty(doc.getNumber())) {
            if (icon != null) {
                icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            }
            if (title != null) {
                title.setText(doc.getName());
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        } else {
            if (icon != null) {
                icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            }
            if (title != null) {
                // The name is passed as the first format argument and the number as the second.
                title.setText(App.getRes().getString(R.string.dtl_doc_number_on, doc.getName(), doc.getNumber()));
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            }
        }
    }

    @Override
    public void setDoc(CstObjDoc doc) {
        super.setDoc(doc);
        updateNumberView();
    }

    //   overrides

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A document set before inflation finished is applied again so the title is built.
        if (doc != null) {
            this.setDoc(doc);
        }
    }

}
