/*
 * Base fragment that requires its host to implement IntrActionFromFrg, holds it as listener from
 * attach to detach, and unregisters a subclass's broadcast receiver when destroyed.
 */
package com.mellelor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.mellelor.interfaces.IntrActionFromFrg;
import com.mellelor.utils.UtilsLog;

public class FrgParent extends Fragment {

    protected BroadcastReceiver receiver = null;

    protected IntrActionFromFrg listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        UtilsLog.logCaller();
        try {
            listener = (IntrActionFromFrg) context;
        } catch (ClassCastException e) {
            // Rethrows with a message naming the host, so a host of the wrong type fails already
            // at attach.
            throw new ClassCastException(context + " must implement IntrActionFromFrg");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) getContext().unregisterReceiver(receiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
