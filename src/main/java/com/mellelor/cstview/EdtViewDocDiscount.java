/*
 * Shows and edits a document's discount as a percentage of its subtotal. setDiscount writes the
 * percent into the document copy and reads it back, so the value the document keeps is what is
 * shown. updateDiscountView shows an inactive prompt for a null or non-positive percent, and the
 * active "discount on" label otherwise. sumToPercent and percentToSum convert between an amount
 * and a percent against doc.getSubtotal.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.utils.UtilsConverter;

public class EdtViewDocDiscount extends EdtViewDoc {

    private Double discountPercent;

    public EdtViewDocDiscount(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //   private functions

    private void updateDiscountView() {
        content.removeAllViews();
        content.setVisibility(GONE);
        Context context = getContext();
        if (discountPercent == null || discountPercent <= 0) {
            if (icon != null) {
                icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorUnactive));
            }
            if (title != null) {
                title.setText(R.string.dtl_discount_edit);
                title.setTextColor(ContextCompat.getColor(context, R.color.clBlackTrans_12));
            }
        } else {
            if (icon != null) {
                icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveBlue));
            }
            if (title != null) {
                // The percent is divided by 100 for formatPercent with two decimals, so 12.5 is
                // passed as 0.125.
                title.setText(App.getRes().getString(R.string.dtl_discount_on)+ " " +  UtilsConverter.formatPercent(discountPercent / 100, 2));
                title.setTextColor(ContextCompat.getColor(context, R.color.clTextSecondaryDark));
            }
        }
    }

    //   public functions

    public Double sumToPercent(Double discountSum) {
        // With subtotal 200: a sum of 50 gives 25, 250 is clamped to 100, and 0 or less gives 0.
        if (discountSum <= 0) {
            return 0d;
        }
        if (discountSum > doc.getSubtotal()) {
            return 100d;
        }
        return (discountSum / doc.getSubtotal()) * 100;
    }

    public Double percentToSum(Double discountPercent) {
        // With subtotal 200: 10 percent gives 20, 150 is clamped to the full 200, and a negative
        // percent gives 0.
        if (discountPercent < 0) {
            return 0d;
        }
        if (discountPercent > 100) {
            return doc.getSubtotal();
        }
        return doc.getSubtotal() * (discountPercent / 100);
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
    public Double getDiscountPercent() {
        return this.discountPercent;
    }
    public Double getDiscountSum() {
        // Uses the stored percent without the clamping that percentToSum applies.
        return doc.getSubtotal() * (this.discountPercent / 100);
    }
    public void setDiscount(Double discount) {
        // Without a document the call does nothing; the field and the title stay unchanged.
        if (doc != null) {
            doc.setDiscountPercent(discount);
            // The percent is read back from the document rather than taken from the argument, so
            // any adjustment setDiscountPercent makes is what gets displayed.
            this.discountPercent = doc.getDiscountPercent();
            updateDiscountView();
        }
    }
    @Override
    public void setDoc(CstObjDoc doc) {
        super.setDoc(doc);
        setDiscount(this.doc.getDiscountPercent());
    }
}
