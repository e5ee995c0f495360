/*
 * Sign-in scanner for QR and DataMatrix codes that builds its own RemoteView, limited to a square
 * in the middle of the screen. A code is accepted only if its text, lower-cased, contains
 * "authqrcode", and it is returned in SCAN_RESULT with RESULT_OK. Any other code shows a snackbar
 * and scanning resumes when the snackbar is dismissed.
 */
package com.mellelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import app.posservice.app.R;

import com.google.android.material.snackbar.Snackbar;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanBase;

import java.util.Locale;

public class ActHmsQRSingin extends ActHmsScan {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_hms_scan_2d);
		initScanView(savedInstanceState, new OnResultCallback() {
			@Override
			public void onResult(final HmsScan[] results) {
				onQrScanResult(results);
			}
		});
		setupOkButton();
		setupLightButton();
		setupHelpText();
	}

	private void onQrScanResult(HmsScan[] results) {
		scanView.pauseContinuouslyScan();

		// Beep and vibration come before validation, so a rejected code also triggers them.
		playBeepAndVibrate();
		// Check the result.
		if (results != null && results.length > 0 && results[0] != null && !TextUtils.isEmpty(results[0].getOriginalValue())) {
			String result = results[0].getOriginalValue();
			// Lower-casing in the default locale makes the check case-insensitive, so "AuthQRCode"
			// is accepted too.
			if (result.toLowerCase(Locale.getDefault()).contains("authqrcode")) {
				Intent intent = new Intent();
				intent.putExtra("SCAN_RESULT", result);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				Snackbar snackbar = Snackbar.make(scanView, R.string.toast_not_auth_qr, Snackbar.LENGTH_SHORT);
				snackbar.addCallback(new Snackbar.Callback() {
					@Override
					public void onDismissed(Snackbar snackbar, int event) {
						scanView.resumeContinuouslyScan();
					}

					@Override
					public void onShown(Snackbar snackbar) {
						scanView.pauseContinuouslyScan();
					}
				});
				snackbar.show();
			}
		}
	}

	/**
	 * Initialize the scanning view.
	 *
	 * @param savedInstanceState Initialization parameters
	 */
	protected void initScanView(Bundle savedInstanceState, OnResultCallback onResultCallback) {
		/**
		 * Here we customize a box in the center of the customized view as the scanning area.
		 */
		float density = getResources().getDisplayMetrics().density;
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		Rect rect = new Rect();
		// The square side is 300 dp in pixels; at density 2.0 on a 1080x1920 screen the side is
		// 600, so left 240, right 840, top 660, bottom 1260.
		rect.left = width / 2 - (int) (300 * density) / 2;
		rect.right = width / 2 + (int) (300 * density) / 2;
		// Place the scanning area in the center of the screen.
		rect.top = height / 2 - (int) (300 * density) / 2;
		rect.bottom = height / 2 + (int) (300 * density) / 2;

		// Only QR and DataMatrix formats are decoded, and only inside the bounding box.
		RemoteView.Builder builder = new RemoteView.Builder().setContext(this).setBoundingBox(rect).setFormat(HmsScanBase.QRCODE_SCAN_TYPE, HmsScanBase.DATAMATRIX_SCAN_TYPE);
		scanView = builder.build();
		// scanView must be assigned here in onCreate, because the lifecycle forwards in ActHmsScan
		// skip a null view.
		scanView.setOnResultCallback(onResultCallback);

		// Call the onCreate lifecycle method of the scanning view to create the scanning view.
		scanView.onCreate(savedInstanceState);

		// fl_remote comes from act_hms_scan_2d, so setContentView has to run before this method,
		// as onCreate does.
		FrameLayout frameLayout = findViewById(R.id.fl_remote);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// Add the customized view.
		frameLayout.addView(scanView, params);
	}
}
