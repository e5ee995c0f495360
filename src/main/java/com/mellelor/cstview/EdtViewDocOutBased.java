/*
 * Shows why stock is written out, using a document's remark as one of four codes: "internal",
 * "stolen", "overdue" or "spoiled", each with its own label. setOutBased writes the code into the
 * document copy and redraws. setDoc passes the copy's remark back through setOutBased.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjDoc;

public class EdtViewDocOutBased extends EdtViewDoc {

    public EdtViewDocOutBased(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //   private functions

    private void updateOutBasedView() {
        content.removeAllViews();
        content.setVisibility(GONE);
        Context context = getContext();
        if (icon != null) {
            icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveBlue));
        }
        if (title != null) {
            switch (doc.getRemark()) {
                case "internal":
                    title.setText(R.string.dtl_out_based_internal);
                    break;
                case "stolen":
                    title.setText(R.string.dtl_out_based_stolen);
                    break;
                case "overdue":
                    title.setText(R.string.dtl_out_based_overdue);
                    break;
                case "spoiled":
                    title.setText(R.string.dtl_out_based_spoiled);
                    break;
                // Any other remark, such as an empty string, is replaced in the document with
                // "internal" so the stored code matches the label shown; this happens only when
                // title exists.
                default:
                    doc.setRemark("internal");
                    title.setText(R.string.dtl_out_based_internal);
                    break;
            }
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
    public String getOutBased() {
        // Returns the remark as stored, which may already have been replaced by "internal" during
        // a redraw.
        return doc.getRemark();
    }
    public void setOutBased(String outBased) {
        // Without a document only the redraw runs.
        if (doc != null) {
            doc.setRemark(outBased);
        }
        updateOutBasedView();
    }

    @Override
    public void setDoc(CstObjDoc doc) {
        super.setDoc(doc);
        setOutBased(this.doc.getRemark());
        updateOutBasedView();
    }
}
