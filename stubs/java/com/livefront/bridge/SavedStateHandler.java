// Stand-in for Bridge's SavedStateHandler (com.livefront:bridge, not served by any registry): the object that writes a
// target's state into a Bundle and reads it back, as given to Bridge.initialize.
package com.livefront.bridge;

import android.os.Bundle;

public interface SavedStateHandler {
	void saveInstanceState(Object target, Bundle state);

	void restoreInstanceState(Object target, Bundle state);
}
