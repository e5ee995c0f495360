// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.core.main;

import android.content.Context;

public class SdkCore {
	/** The SDK's components, set up by the facade's set-up. */
	public static io.jaldafen.android.lib.cqa libComponent;
	protected final Context context;

	protected SdkCore(Context ctx) {
		context = ctx;
	}
}
