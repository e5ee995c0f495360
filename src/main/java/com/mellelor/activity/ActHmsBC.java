/*
 * Abstract base for barcode-scanning screens built on the HMS scan kit's RemoteView. onCreate
 * inflates the scan layout and sets up the OK and light buttons. A subclass then calls
 * initRemoteView with its result callback, which builds the scanner and adds it to the fl_remote
 * frame.
 */
package com.mellelor.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.posservice.app.R;

import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;

public abstract class ActHmsBC extends ActHmsScan {

	/**
	 * Centres a box of 300 by 150 dp on the screen. With density 2 and a 1080x1920 screen, the box
	 * spans left 240, right 840, top 810 and bottom 1110.
	 */
	protected void initRemoteView(Bundle savedInstanceState, OnResultCallback callback) {
		float density = getResources().getDisplayMetrics().density;
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;

		Rect rect = new Rect();
		rect.left = screenWidth / 2 - (int) (300 * density) / 2;
		rect.right = screenWidth / 2 + (int) (300 * density) / 2;
		rect.top = screenHeight / 2 - (int) (150 * density) / 2;
		rect.bottom = screenHeight / 2 + (int) (150 * density) / 2;

		int mode = 0;
		// 0: All scanning modes
		scanView = new RemoteView.Builder().setContext(this).setBoundingBox(rect).setFormat(mode).build();
		scanView.setOnResultCallback(callback);
		// Passes the saved state into the RemoteView's own lifecycle before the view is attached.
		scanView.onCreate(savedInstanceState);
		FrameLayout frameLayout = findViewById(R.id.fl_remote);
		FrameLayout.LayoutParams params =
				new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
		frameLayout.addView(scanView, params);
	}


	/**
	 * This sets the layout that contains fl_remote, so a subclass may call initRemoteView only
	 * after super.onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_hms_scan_1d);

		setupOkButton();

		setupLightButton();
	}
}
