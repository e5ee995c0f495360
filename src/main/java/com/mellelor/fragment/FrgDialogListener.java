/*
 * Base fragment that requires its host context to implement IntrActionFromDlg and forwards dialog
 * actions to it while attached.
 */
package com.mellelor.fragment;

import android.content.Context;
import android.os.Bundle;

import com.mellelor.interfaces.IntrActionFromDlg;

public class FrgDialogListener extends FrgParent {
    protected IntrActionFromDlg listener2;

    /**
     * Does nothing while detached, because onDetach clears the listener.
     */
    protected void dispatchDialogAction(int action, Bundle data) {
        if(listener2 != null) {
            listener2.onDialogAction(action, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host without IntrActionFromDlg fails at attach with a message naming the context.
            listener2 = (IntrActionFromDlg) context;
        }catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement IntrActionFromDlg");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener2 = null;
    }
}
