/*
 * Shows which price a document uses, mapping the codes "price", "cost", "purchase" and "store" to
 * labels. setPriceType writes the code into the document copy and redraws. setDoc passes the
 * copy's price code back through setPriceType.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjDoc;

public class EdtViewDocPrice extends EdtViewDoc {

    public EdtViewDocPrice(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //   private functions

    private void updatePriceView() {
        content.removeAllViews();
        content.setVisibility(GONE);
        Context context = getContext();
        if (icon != null) {
            icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveBlue));
        }
        if (title != null) {
            switch (doc.getPrice()) {
                case "price":
                    title.setText(R.string.dtl_doc_price_sale);
                    break;
                case "cost":
                    title.setText(R.string.dtl_doc_price_cost);
                    break;
                case "purchase":
                    title.setText(R.string.dtl_doc_price_purchase);
                    break;
                case "store":
                    title.setText(R.string.dtl_doc_price_stores);
                    break;
                // Any other code, such as an empty string, is replaced in the document with
                // "price" so the stored value matches the sale label shown; this happens only when
                // title exists.
                default:
                    doc.setPrice("price");
                    title.setText(R.string.dtl_doc_price_sale);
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
    public String getPriceType() {
        // Returns the stored code, which may already have been replaced by "price" during a
        // redraw.
        return doc.getPrice();
    }
    public void setPriceType(String priceType) {
        // Without a document only the redraw runs.
        if (doc != null) {
            doc.setPrice(priceType);
        }
        updatePriceView();
    }

    @Override
    public void setDoc(CstObjDoc doc) {
        super.setDoc(doc);
        setPriceType(this.doc.getPrice());
        updatePriceView();
    }
}
