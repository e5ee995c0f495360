/*
 * Receives a Google Play services vision Barcode, once when it is first detected and again on each
 * update.
 */
package com.mellelor.interfaces;

import com.google.android.gms.vision.barcode.Barcode;

public interface IntrBarcodeDetectListener {
    void onBarcodeDetected(final Barcode barcode);

    void onBarcodeUpdated(final Barcode barcode);
}
