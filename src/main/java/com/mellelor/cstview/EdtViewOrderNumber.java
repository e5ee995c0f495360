/*
 * Shows an order's name in the row title, adding a hash and the order's second number when that
 * number is set, and switches the icon tint and title colour between an inactive and an active
 * scheme. setOrder stores the order through the parent class and then redraws. onFinishInflate
 * calls setOrder again, so an order assigned before inflation finished is drawn once the child
 * views exist.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjOrder;

public class EdtViewOrderNumber extends EdtViewOrder{

    public EdtViewOrderNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateOrderNumberView(){
        // The content area is cleared and hidden in both branches, so only the icon and title show
        // the state.
        content.removeAllViews();
        content.setVisibility(View.GONE);

        if(TextUtils.isEmpty(order.getNumber2())){

            if(icon!=null) icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            if(title!=null) {
                title.setText(order.getName());
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }

        }
        else{
            if(icon!=null) icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            if(title!=null) {
                // Example: name "Table" with second number "12" gives "Table #12".
                title.setText(order.getName() + " #"+ order.getNumber2());
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            }
        }



    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if(order!=null) setOrder(order);
    }

    //////////////////////////
    // CST SETTERS
    /////////////////////////

    @Override
    public void setOrder(CstObjOrder order) {
        super.setOrder(order);
        updateOrderNumberView();
    }


}
