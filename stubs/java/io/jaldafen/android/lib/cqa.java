// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.lib;

import android.content.Context;

import io.jaldafen.android.core.main.SdkCore;
import io.jaldafen.android.data.db.SdkDataBase;

/** The SDK's components, set up by the facade's set-up. */
public final class cqa {
	private final Context context;
	private final SdkDataBase sdkDataBase = new SdkDataBase();

	public cqa(Context context) {
		this.context = context;
		SdkCore.libComponent = this;
	}

	public static cqa getLibComponents() {
		return SdkCore.libComponent;
	}

	public Context getContext() {
		return context;
	}

	public SdkDataBase getSdkDataBase() {
		return sdkDataBase;
	}
}
