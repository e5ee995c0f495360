/*
 * Callback contract through which a dialog reports either an action code or a result code with a
 * request code, each carrying a Bundle.
 */
package com.mellelor.interfaces;

import android.os.Bundle;

public interface IntrActionFromDlg {
    void onDialogAction(final int action, final Bundle arg);

    void onDialogResult(final int resultCode, int requestCode, Bundle arg);
}
