/*
 * Shows a document's state as an icon and a label, keeping the state in the field state and in the
 * document copy. setState updates both and redraws. setDoc reads the state from the copy and
 * passes it to setState. The icon image is picked for states 1 to 4, and the label comes from
 * TypeStateOrder.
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
import com.mellelor.types.TypeStateOrder;

public class EdtViewDocState extends EdtViewDoc {

    private int state;

    public EdtViewDocState(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //   private functions

    private void updateStateView() {
        content.removeAllViews();
        content.setVisibility(GONE);
        Context context = getContext();
        if (icon != null) {
            // The active tint is applied first, and only the default branch replaces it with the
            // inactive tint.
            icon.setColorFilter(ContextCompat.getColor(context, R.color.clIndicatorActiveBlue));
            switch (state) {
                case 1:
                    icon.setImageResource(R.drawable.dtl_docstate_new);
                    break;
                case 2:
                    icon.setImageResource(R.drawable.dtl_docstate_work);
                    break;
                case 3:
                    icon.setImageResource(R.drawable.dtl_docstate_ok);
                    break;
                case 4:
                    icon.setImageResource(R.drawable.dtl_docstate_cancel);
                    break;
                // Any state outside 1 to 4, such as 0 or 5, gets the inactive tint and the
                // new-state image.
                default:
                    icon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
                    icon.setImageResource(R.drawable.dtl_docstate_new);
                    break;
            }
        }
        if (title != null) {
            title.setText(new TypeStateOrder(state).getLabel());
            // Only state 0 dims the title; state 5, for example, has an inactive icon but dark
            // title text.
            if (state != 0) {
                title.setTextColor(ContextCompat.getColor(context, R.color.clTextSecondaryDark));
            } else {
                title.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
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
    public int getState() {
        return state;
    }
    public void setState(int state) {
        this.state = state;
        // Without a document only the field and the view change.
        if (doc != null) {
            doc.setState(state);
        }
        updateStateView();
    }

    @Override
    public void setDoc(CstObjDoc doc) {
        super.setDoc(doc);
        setState(this.doc.getState());
        updateStateView();
    }
}
