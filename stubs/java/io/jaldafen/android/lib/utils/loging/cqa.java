// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.lib.utils.loging;

import android.util.Log;

/** The SDK's logger. */
public final class cqa {
	private cqa() {}

	public static void e(String tag, Throwable t) {
		Log.e(tag, String.valueOf(t), t);
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void w(String tag, String message) {
		Log.w(tag, message);
	}
}
