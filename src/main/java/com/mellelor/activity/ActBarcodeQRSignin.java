/*
 * Restricts the inherited barcode scanner to sign-in codes: only text containing authqrcode in any
 * letter case is returned, as the SCAN_RESULT extra. The scanPaused flag gates detections. It
 * starts true, becomes false in onResume and true in onPause, and is set again by each detection.
 * A rejection snackbar clears it when dismissed, so scanning resumes.
 */
package com.mellelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.posservice.app.R;

import com.mellelor.camera.CameraSourcePreview;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

/**
 * Scans an authentication QR code for sign-in and returns it to the calling Activity.
 */
public class ActBarcodeQRSignin extends ActBarcode {

    /**
     * Starting paused means no detection is handled before onResume.
     */
    private boolean scanPaused = true;

    /**
     * 검출된 바코드가 인증 QR 코드이면 결과로 돌려주고, 아니면 안내 메시지를 보여준다.
     */
    @Override
    public void onBarcodeDetected(Barcode barcode) {
        if (scanPaused) {
            return;
        } else {
            // Pausing at once drops any further detections until this one is resolved.
            scanPaused = true;
        }

        playScanFeedback();
        String code = barcode.displayValue;

        // 인증 QR 코드는 대소문자와 무관하게 "authqrcode"를 포함한다.
        code = code.toLowerCase(Locale.getDefault());
        if (code.contains("authqrcode")) {
            Intent data = new Intent();
            data.putExtra("SCAN_RESULT", barcode.displayValue);
            setResult(RESULT_OK, data);
            finish();
        } else {
            // Scanning resumes only when the snackbar is dismissed; onShown keeps it paused while
            // the message is visible.
            Snackbar snackbar = Snackbar.make(helpText, R.string.toast_not_auth_qr, Snackbar.LENGTH_SHORT);
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    scanPaused = false;
                }

                @Override
                public void onShown(Snackbar snackbar) {
                    scanPaused = true;
                }
            });
            snackbar.show();
        }
    }

    @Override
    public void onBackPressed() {
        // When scanning was active, the preview is stopped before finishing.
        if (!scanPaused) {
            scanPaused = true;
            if(cameraPreview != null)
                cameraPreview.stop();
        }

        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (helpText != null) {
            helpText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pauses scanning and stops the camera.
     */
    @Override
    protected void onPause() {
        scanPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanPaused = false;
    }
}
