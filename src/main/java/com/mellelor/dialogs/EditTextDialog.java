/*
 * Asks the user for a single piece of text. The title, the initial text and the field hint come
 * from saved state or from the arguments. Either button closes the dialog and sends the button id
 * with the trimmed text under ARG.message. The result bundle is the arguments bundle with
 * ARG.message overwritten, so any other keys the caller put there come back with the answer.
 */
package com.mellelor.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import app.posservice.app.R;

import com.google.android.material.textfield.TextInputLayout;

public class EditTextDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    private String title;
    private String message;
    private String hint;

    private AppCompatEditText editText;

    public static EditTextDialog newInstance(Bundle args) {
        EditTextDialog dialog = new EditTextDialog();
        dialog.setArguments(args);
        return dialog;
    }    //newInstance


    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();

        // The arguments bundle itself is written to and sent back, so caller-supplied keys travel
        // with the result.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        // Sent for both OK and Cancel; the receiver tells them apart only by which.
        args.putString("ARG.message", editText.getText().toString().trim());

        sendResult(which, args);

    }    //onClick


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments; both use the same three keys.
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getArguments();
        }

        if (args != null) {
            title = args.getString("ARG.title", "");
            message = args.getString("ARG.message", "");
            hint = args.getString("ARG.hint", "");
        }

    }    //onCreate


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        View view = getActivity().getLayoutInflater().inflate(R.layout.dlg_edit_text, null, false);

        final TextInputLayout layout = (TextInputLayout) view.findViewById(R.id.til_edit);
        layout.setHint(hint);

        editText = (AppCompatEditText) view.findViewById(R.id.et_edit);
        editText.setText(message);
        // The initial text is selected so typing replaces it.
        editText.selectAll();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setView(view);
        // Both buttons share this class's onClick, which always sends the current text.
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);

        return builder.create();
    }    //onCreateDialog


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        outState.putString("ARG.title", title);
        outState.putString("ARG.message", message);
        outState.putString("ARG.hint", hint);

        super.onSaveInstanceState(outState);

    }    //onSaveInstanceState
}
