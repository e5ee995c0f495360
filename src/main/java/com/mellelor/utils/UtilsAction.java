/*
 * Sends text out of the app: copyText puts it on the system clipboard, and shareText opens the
 * system chooser for a plain-text send. Both work through the application context.
 */
package com.mellelor.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.mellelor.App;

/**
 * Действия с текстом: copy to the clipboard, share with other apps.
 */
public final class UtilsAction {

    private UtilsAction() {
    }

    public static void copyText(String text) {
        ClipboardManager clipboard = (ClipboardManager) App.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, the copy is skipped without error; "text" is
        // only the clip's label.
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void shareText(String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, null);
        // NEW_TASK is required because the chooser is started from the application context, not
        // from an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getAppContext().startActivity(chooser);
    }
}
