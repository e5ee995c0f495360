/*
 * Callback told which user was dropped when the current user is blocked.
 */
package app.user;

import io.jaldafen.android.lib.models.User;

public interface UserUpdateListener {
    void onUserRemoved(User user);
}
