/*
 * A CSAlertDialog variant with a second, negative button. Title, message and both button texts
 * come from fields of the parent class, and clicks on either button go to this object as the
 * listener.
 */
package com.mellelor.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Диалог-вопрос с сообщением
 * и двумя кнопками
 */
public class CSQuestionDialog extends CSAlertDialog {
    /**
     * The bundle becomes the fragment arguments, which are kept when the dialog fragment is
     * recreated.
     */
    public static CSQuestionDialog newDoubleButtonInstance(final Bundle data) {
        final CSQuestionDialog dialog = new CSQuestionDialog();
        dialog.setArguments(data);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(okButtonText, this);
        builder.setNegativeButton(cancelButtonText, this);
        return builder.create();
    }
}
