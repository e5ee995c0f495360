// Stand-in for Huawei ScanKit's RemoteView (com.huawei.hms:scan, not served by any reachable registry): the camera
// scanning view is a device; this plain view keeps its settings and torch flag (the lifecycle calls have no camera to drive), and never finds a
// code by itself (a result reaches the callback only through the scan kit, which is absent).
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.FrameLayout;

public class RemoteView extends FrameLayout {
	private final Rect boundingBox;
	private final int[] formats;
	private OnResultCallback callback;
	private boolean light, continuouslyScan = true;

	private RemoteView(Context context, Rect boundingBox, int[] formats) {
		super(context);
		this.boundingBox = boundingBox;
		this.formats = formats;
	}

	public void setOnResultCallback(OnResultCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
		callback = null;
	}

	public boolean getLightStatus() {
		return light;
	}

	/** Toggles the torch flag; returns the new state. */
	public boolean switchLight() {
		return light = !light;
	}

	public void pauseContinuouslyScan() {
		continuouslyScan = false;
	}

	public void resumeContinuouslyScan() {
		continuouslyScan = true;
	}

	public static class Builder {
		private Activity context;
		private Rect boundingBox;
		private int[] formats = {0};

		public Builder setContext(Activity context) {
			this.context = context;
			return this;
		}

		public Builder setBoundingBox(Rect boundingBox) {
			this.boundingBox = boundingBox;
			return this;
		}

		public Builder setFormat(int format, int... formats) {
			this.formats = new int[formats.length + 1];
			this.formats[0] = format;
			System.arraycopy(formats, 0, this.formats, 1, formats.length);
			return this;
		}

		public RemoteView build() {
			return new RemoteView(context, boundingBox, formats);
		}
	}
}
