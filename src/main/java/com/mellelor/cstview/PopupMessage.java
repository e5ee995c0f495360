/*
 * PopupWindow that dismisses itself when its handler delivers a message whose what is 100.
 */
package com.mellelor.cstview;

import android.os.Handler;
import android.os.Message;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mellelor.utils.WeakHandler;

public class PopupMessage extends PopupWindow implements Handler.Callback {

    private TextView messageView;
    private WeakHandler handler = new WeakHandler(this);

    public void setMessageView(TextView _messageView) {
        // A null view is ignored and the previous view is kept.
        if (_messageView != null) this.messageView = _messageView;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only what 100 is handled: it dismisses the popup if it is showing and returns true.
        // Other messages return false.
        if (msg.what == 100) {
            if (PopupMessage.this.isShowing()) PopupMessage.this.dismiss();
            return true;
        }
        return false;
    }
}
