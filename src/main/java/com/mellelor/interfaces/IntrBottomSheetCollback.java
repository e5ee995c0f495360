/*
 * Callback for a bottom sheet state change, given as an action code plus a Bundle.
 */
package com.mellelor.interfaces;

import android.os.Bundle;

public interface IntrBottomSheetCollback {
    void onSheetStateChanged(final int action, final Bundle arg);
}
