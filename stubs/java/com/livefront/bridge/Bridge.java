// Stand-in for Bridge's Bridge class (com.livefront:bridge, not served by any registry): saves and restores a target's
// @State fields through its instance-state Bundle. The state is written straight into the Bundle (no off-Bundle
// cache), by the handler given to initialize or, when none was given, by Icepick's reflection.
package com.livefront.bridge;

import android.content.Context;
import android.os.Bundle;

import icepick.Icepick;

public final class Bridge {
	private static SavedStateHandler handler;

	private Bridge() {
	}

	public static void initialize(Context context, SavedStateHandler savedStateHandler) {
		handler = savedStateHandler;
	}

	public static void saveInstanceState(Object target, Bundle state) {
		if (handler != null) handler.saveInstanceState(target, state);
		else Icepick.saveInstanceState(target, state);
	}

	public static void restoreInstanceState(Object target, Bundle state) {
		if (handler != null) handler.restoreInstanceState(target, state);
		else Icepick.restoreInstanceState(target, state);
	}

	// Nothing of the target is held outside its Bundle, so there is nothing to drop.
	public static void clear(Object target) {
	}
}
