/*
 * A simple alert with a title, a message and one OK button. A click dismisses the dialog and
 * passes the button code, with the original arguments bundle, to sendResult. Texts come from the
 * "ARG.*" keys, defaulting to empty title and message and the platform OK and Cancel labels, and
 * are saved across recreation.
 */
package com.mellelor.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Диалог-предупреждение с сообщением
 */
public class CSAlertDialog extends BaseDialogFragment
        implements DialogInterface.OnClickListener {
    protected String title;
    protected String message;
    protected String okButtonText;
    /**
     * Read and saved here for subclasses, which add the negative button.
     */
    protected String cancelButtonText;

    public static CSAlertDialog newInstance(final Bundle data) {
        final CSAlertDialog dialog = new CSAlertDialog();
        dialog.setArguments(data);
        return dialog;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        // which is the clicked button's code, here BUTTON_POSITIVE. The arguments are forwarded as
        // they are, so a dialog built without them reports null data.
        sendResult(which, getArguments());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle data;
        if (savedInstanceState == null) {
            data = getArguments();
        } else {
            data = savedInstanceState;
        }
        if (data != null) {
            title = data.getString("ARG.title", "");
            message = data.getString("ARG.message", "");
            // Button labels default to the platform OK and Cancel strings when their keys are
            // absent.
            okButtonText = data.getString("ARG.button_ok", getString(android.R.string.ok));
            cancelButtonText = data.getString("ARG.button_cancel", getString(android.R.string.cancel));
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(okButtonText, this);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving all four texts lets onCreate restore them from the saved bundle after recreation.
        outState.putString("ARG.title", title);
        outState.putString("ARG.message", message);
        outState.putString("ARG.button_ok", okButtonText);
        outState.putString("ARG.button_cancel", cancelButtonText);
        super.onSaveInstanceState(outState);
    }
}
