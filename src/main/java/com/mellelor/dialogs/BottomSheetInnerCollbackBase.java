/*
 * A base bottom-sheet fragment. Subclasses build the dialog in createDialog, and onCreateDialog
 * passes it through configureDialog. That makes the sheet background transparent and, on large
 * screens, narrows the window to a third of the display width once shown. Results go to a callback
 * set with setCollback rather than to the host, and the id, title and message survive recreation.
 */
package com.mellelor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.interfaces.IntrBottomSheetCollback;
import com.mellelor.utils.UtilsLog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public abstract class BottomSheetInnerCollbackBase extends BottomSheetDialogFragment {
    private int dialogId = 0;
    private IntrBottomSheetCollback collbackListener;
    private String title;
    private String message;

    public static int getDialogWidth(final Dialog dialog) {
        final WindowManager wm = (WindowManager) dialog.getContext().getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics md = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(md);
        // Integer division; for example, a 1080-pixel-wide display gives 360.
        return md.widthPixels / 3;
    }

    private static void onDialogShow(final Dialog dialog, final DialogInterface dlgInterface) {
        // On other screens the window layout is left as the dialog sets it.
        if (App.isLargeScreen()) {
            final Window window = dialog.getWindow();
            if (window != null) {
                final int width = getDialogWidth(dialog);
                window.setLayout(width, WindowManager.LayoutParams.MATCH_PARENT);
            }
        }
    }

    protected void sendResult(final int resultCode, final Bundle data) {
        if (collbackListener != null) {
            collbackListener.onSheetStateChanged(resultCode, data);
        } else {
            // With no callback the result is only logged and dropped.
            UtilsLog.logError("callback == null");
        }
    }

    /**
     * The callback is held only in this field; onSaveInstanceState does not store it.
     */
    public void setCollback(final IntrBottomSheetCollback callback) {
        collbackListener = callback;
    }

    // region ==================== LIFECYCLE ==================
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
            dialogId = data.getInt("dialog_id", 0);
            // Missing title or message keys read as "".
            title = data.getString("dialog_title", "");
            message = data.getString("dialog_message", "");
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return configureDialog(createDialog());
    }
    // endregion

    // region ==================== METHODS ==================

    /**
     * Создать и настроить конкретный экземпляр диалога
     */
    protected abstract Dialog createDialog();

    protected Dialog configureDialog(final Dialog dialog) {
        // The resize runs in the show listener, when the dialog window is in place.
        dialog.setOnShowListener(dlgInterface -> onDialogShow(dialog, dlgInterface));
        // design_bottom_sheet is the Material sheet container. It exists only once the dialog's
        // content view is set, so createDialog must return a BottomSheetDialog with content
        // already set.
        final View view = dialog.getWindow().findViewById(R.id.design_bottom_sheet);
        view.setBackgroundResource(android.R.color.transparent);
        return dialog;
    }

    // endregion
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("dialog_id", dialogId);
        outState.putString("dialog_title", title);
        outState.putString("dialog_message", message);
    }
}
