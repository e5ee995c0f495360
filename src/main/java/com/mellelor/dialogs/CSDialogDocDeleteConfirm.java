/*
 * A document-deletion confirmation built on the checkbox alert. It differs in its defaults: the
 * title, message and check text come from string resources, and the check starts ticked. Button
 * handling, the result bundle and state saving work as in the parent.
 */
package com.mellelor.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.posservice.app.R;

public class CSDialogDocDeleteConfirm extends CSAlertDialogCheckbox {
    /**
     * The parent's toggleCheck is private and cannot be inherited, so this class keeps its own
     * copy for onCreateDialog to bind.
     */
    private void toggleCheck(View view) {
        checkFlag = !checkFlag;
        ((CheckedTextView) view).setChecked(checkFlag);
    }

    /**
     * Use this factory. The static newInstance inherited from CSAlertDialog builds a plain
     * CSAlertDialog, not this class.
     */
    public static CSDialogDocDeleteConfirm newDocDeleteInstance(final Bundle data) {
        final CSDialogDocDeleteConfirm dialog = new CSDialogDocDeleteConfirm();
        dialog.setArguments(data);
        return dialog;
    }
    // region ==================== LIFECYCLE ==================
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        Bundle data = getArguments();
        if (data == null) {
            data = new Bundle();
        }
        // As in the parent, the flag goes into the arguments bundle itself before being sent with
        // either button's code.
        data.putBoolean("ARG.check_flag", checkFlag);
        sendResult(which, data);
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
            // Defaults apply only when a bundle exists. Passing an empty Bundle gives the resource
            // texts and a ticked check, while passing no arguments leaves every field unset. After
            // recreation the saved values are used instead.
            title = data.getString("ARG.title", getString(R.string.title_dlg_warning));
            message = data.getString("ARG.message", getString(R.string.msg_del_doc_accept));
            checkMessage = data.getString("ARG.check_message", getString(R.string.msg_del_with_orders));
            // The check starts ticked unless the arguments or saved state say otherwise.
            checkFlag = data.getBoolean("ARG.check_flag", true);
            okButtonText = data.getString("ARG.button_ok", getString(android.R.string.ok));
            cancelButtonText = data.getString("ARG.button_cancel", getString(android.R.string.cancel));
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View content = inflater.inflate(R.layout.dlg_alert_checkbox, null, false);
        ((TextView) content.findViewById(R.id.tv_message)).setText(message);
        checkBox = content.findViewById(R.id.ctv_flag);
        checkBox.setText(checkMessage);
        checkBox.setChecked(checkFlag);
        // This binds the class's own toggleCheck, which flips the same inherited checkFlag.
        checkBox.setOnClickListener(this::toggleCheck);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setView(content);
        builder.setPositiveButton(okButtonText, this);
        builder.setNegativeButton(cancelButtonText, this);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("ARG.title", title);
        outState.putString("ARG.message", message);
        outState.putString("ARG.check_message", checkMessage);
        outState.putBoolean("ARG.check_flag", checkFlag);
        outState.putString("ARG.button_ok", okButtonText);
        outState.putString("ARG.button_cancel", cancelButtonText);
        // Same keys as the parent, so the defaults above are not reapplied after recreation.
        super.onSaveInstanceState(outState);
    }
    // endregion
}
