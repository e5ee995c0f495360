// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.lib;

import android.content.Context;

/** The SDK's components, set up by the facade's set-up. */
public final class cqa {
	private static cqa components;
	private final Context context;

	public cqa(Context context) {
		this.context = context;
		components = this;
	}

	public static cqa getLibComponents() {
		return components;
	}

	public Context getContext() {
		return context;
	}
}
