/*
 * Scans a barcode and returns the one client whose discount card matches it, or saves the barcode
 * when zero or several clients match. The barcodeHandled flag gates detection: it is set false in
 * onResume and back to true by the first detection, by onPause or by back, so later detections are
 * ignored until the next resume.
 */
package com.mellelor.activity;

import android.content.Intent;
import android.text.TextUtils;

import com.mellelor.cstobj.CstObjClient;
import com.mellelor.utils.UtilsNetwork;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.Serializable;
import java.util.ArrayList;

public class ActBarcodeAddClient extends ActBarcode {

    /**
     * Starts true so that detections arriving before onResume are ignored.
     */
    private boolean barcodeHandled = true;

    private ArrayList<CstObjClient> findClientsByBarcode(String barcode) {
        ArrayList<CstObjClient> clients = new ArrayList<>();
        for (CstObjClient client : UtilsNetwork.getClientMap().values()) {
            if (TextUtils.equals(barcode, client.getDiscountCard())) {
                clients.add(client);
            }
        }

        return clients;
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        if (barcodeHandled) {
            return;
        }

        barcodeHandled = true;
        playScanFeedback();

        ArrayList<CstObjClient> clients = findClientsByBarcode(barcode.displayValue);
        // Only a unique match is returned, as ARG.client. Otherwise the raw value goes to
        // saveBarcode, and RESULT_OK carries no data.
        if (clients.size() == 1) {
            Intent data = new Intent();
            data.putExtra("ARG.client", (Serializable) clients.get(0));
            setResult(RESULT_OK, data);
            finish();
        } else {
            saveBarcode(barcode.displayValue);
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (!barcodeHandled) {
            barcodeHandled = true;
            // Stops the camera preview only if scanning was still active, before the activity
            // finishes.
            if (cameraPreview != null) {
                cameraPreview.stop();
            }
        }
        finish();
    }

    @Override
    protected void onPause() {
        barcodeHandled = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeHandled = false;
    }

}
