/*
 * Combines barcode capture with the barcode-detection listener for subclasses.
 */
package com.mellelor.activity;

import com.mellelor.interfaces.IntrBarcodeDetectListener;

public class ActBarcode extends ActBarcodeCapture implements IntrBarcodeDetectListener {

}
