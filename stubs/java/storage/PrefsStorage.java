// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/** The SDK's own preferences file. */
public final class PrefsStorage {
	private PrefsStorage() {}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("io.jaldafen.android.prefs", Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	public static boolean getBoolean(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static ArrayList<String> getStringList(Context context, String key) {
		return new ArrayList<>(prefs(context).getStringSet(key, Collections.<String>emptySet()));
	}

	public static void putStringSet(Context context, String key, Set<String> value) {
		prefs(context).edit().putStringSet(key, value).apply();
	}

	public static void remove(Context context, String key) {
		prefs(context).edit().remove(key).apply();
	}
}
