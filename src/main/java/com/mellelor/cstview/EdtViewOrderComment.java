/*
 * Shows an order's comment in the row title. setOrder stores the copy and calls updateCommentView,
 * which hides the content area. An empty or null comment gives an inactive icon and the
 * dtl_comment_edit prompt, dimmed. Otherwise the icon is active and the comment text itself is
 * shown.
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
import com.mellelor.cstobj.CstObjOrder;

public class EdtViewOrderComment extends EdtViewOrder {

    public EdtViewOrderComment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateCommentView() {
        content.removeAllViews();
        content.setVisibility(GONE);
        if (TextUtils.isEmpty(order.getComment())) {
            if (icon != null) {
                icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
            }
            if (title != null) {
                title.setText(App.getRes().getString(R.string.dtl_comment_edit));
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
            }
        } else {
            if (icon != null) {
                icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
            }
            if (title != null) {
                title.setText(order.getComment());
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
            }
        }
    }

    //   overrides

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // An order set before inflation finished is applied again so the title reflects it.
        if (order != null) {
            this.setOrder(order);
        }
    }

    //   getters & setters
    @Override
    public void setOrder(CstObjOrder order) {
        super.setOrder(order);
        updateCommentView();
    }
}
