/*
 * A Handler that passes each message to a callback it holds only weakly, so it does not keep the
 * callback alive. Once the callback has been collected, later messages are dropped.
 */
package com.mellelor.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {
    private WeakReference callbackRef;

    public WeakHandler(Handler.Callback cb){
        this.callbackRef = new WeakReference(cb);
    }

    @Override
    public void handleMessage(Message msg){
        super.handleMessage(msg);

        Callback callback = (Callback) this.callbackRef.get();
        if (callback != null){
            callback.handleMessage(msg);
        }
    }
}
