// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package store;

import io.jaldafen.android.lib.models.User;

public interface UserStore {
	void onUserUpdated(User user);

	User getUser();
}
