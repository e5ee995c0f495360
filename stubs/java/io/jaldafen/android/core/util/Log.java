// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.core.util;

public final class Log {
	private Log() {}

	public static void e(String tag, String message) {
		android.util.Log.e(tag, message);
	}

	public static void e(String tag, Throwable t) {
		android.util.Log.e(tag, String.valueOf(t), t);
	}
}
