/*
 * Keeps the current chat user in memory, mirrors its fields into preferences through PrefsStorage,
 * and publishes each update to SessionStore as a UserState. onUserUpdated merges an incoming user
 * into the cache, then writes or clears the stored fields. getUser rebuilds the cache from
 * preferences when the id or token is missing. Ban, unban and block calls adjust the cached user
 * only when the ids match, and always pass the ids on to SessionStore. Blocking the current user
 * also notifies the listeners once.
 */
package app.user;

import android.content.Context;
import android.text.TextUtils;

import io.jaldafen.android.lib.models.User;

import java.util.ArrayList;
import java.util.HashSet;

import model.UserState;
import prefs.PreferenceKeys;
import session.SessionStore;
import storage.PrefsStorage;
import store.UserStore;

public class UserRepository implements UserStore {
    /**
     * Cached user. It can be null until the first update, and is set back to null by
     * onUsersBlocked.
     */
    private User currentUser;
    private final Context context;
    /**
     * Created on the first addListener call, so removeListener and onUsersBlocked must handle
     * null.
     */
    private ArrayList<UserUpdateListener> listeners;


    public UserRepository(Context appContext) {
        context = appContext;
    }
    /**
     * Rebuilds token, id, unread list and ban flag from preferences; hasConversations is left at
     * the User default.
     */
    private User createUserFromPreferences() {
        User user = new User();
        user.setToken(PrefsStorage.getString(context, PreferenceKeys.TOKEN));
        user.setId(PrefsStorage.getString(context, PreferenceKeys.USER_ID));
        user.setConversationsUnread(PrefsStorage.getStringList(context, PreferenceKeys.CONVERSATIONS_UNREAD));
        user.setBanned(PrefsStorage.getBoolean(context, PreferenceKeys.BANNED));
        return user;
    }

    @Override
    public void onUserUpdated(User user) {
        if (currentUser == null) {
            currentUser = new User();
        }
        if (user != null) {
            currentUser.setToken(user.getToken());
            // Id and unread list are only overwritten with non-empty values, so the cache keeps
            // the old ones, while token and flags always follow the input.
            if (!TextUtils.isEmpty(user.getId())) {
                currentUser.setId(user.getId());
            }
            if (user.getConversationsUnread() != null) {
                currentUser.setConversationsUnread(user.getConversationsUnread());
            }
            currentUser.setBanned(user.isBanned());
            currentUser.setHasConversations(user.isHasConversations());
        }
        // A null user or an empty token clears the stored token, for example when called with
        // null.
        if (user == null || TextUtils.isEmpty(user.getToken())) {
            PrefsStorage.remove(context, PreferenceKeys.TOKEN);
        } else {
            PrefsStorage.putString(context, PreferenceKeys.TOKEN, user.getToken());
        }
        if (user != null) {
            // The stored id is written as given, even when it is empty, unlike the cached id
            // above.
            PrefsStorage.putString(context, PreferenceKeys.USER_ID, user.getId());
            ArrayList<String> unreadConversations = new ArrayList<>();
            if (user.getConversationsUnread() != null) {
                unreadConversations = user.getConversationsUnread();
            }
            // Saved as a set, so duplicates and order are lost; a null list is saved as an empty
            // set.
            PrefsStorage.putStringSet(context, PreferenceKeys.CONVERSATIONS_UNREAD, new HashSet<>(unreadConversations));
            PrefsStorage.putBoolean(context, PreferenceKeys.BANNED, user.isBanned());
        } else {
            PrefsStorage.remove(context, PreferenceKeys.USER_ID);
            PrefsStorage.remove(context, PreferenceKeys.CONVERSATIONS_UNREAD);
            PrefsStorage.remove(context, PreferenceKeys.BANNED);
        }
        // currentUser was created at the top, so this always runs; a missing id or token is
        // published as an empty string.
        if (currentUser != null) {
            ArrayList<String> unreadConversations = new ArrayList<>();
            if (currentUser.getConversationsUnread() != null) {
                unreadConversations = currentUser.getConversationsUnread();
            }
            UserState userState = new UserState(
                    currentUser.getId() != null ? currentUser.getId() : "",
                    currentUser.getToken() != null ? currentUser.getToken() : "",
                    currentUser.isHasConversations(),
                    currentUser.isBanned(),
                    unreadConversations
            );
            SessionStore.INSTANCE.setUserState(userState);
        }
    }

    // Falls back to the persisted user when the cached one lacks an id or token.
    @Override
    public User getUser() {
        // Only a null id triggers a reload, while the token must be non-empty; an empty id counts
        // as present.
        if (currentUser == null || currentUser.getId() == null || TextUtils.isEmpty(currentUser.getToken())) {
            currentUser = createUserFromPreferences();
        }
        return currentUser;
    }

    public void addListener(UserUpdateListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    /**
     * Only the cached user's flag changes, and only on an id match; SessionStore is told even for
     * a null id.
     */
    public void banUser(String userId) {
        if (userId != null && currentUser != null) {
            if (userId.equals(currentUser.getId())) {
                currentUser.setBanned(true);
            }
        }
        SessionStore.INSTANCE.markBanned(userId);
    }

    public void removeListener(UserUpdateListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    // Drops the current user if listed, notifies the listeners once and then forgets them.
    public void onUsersBlocked(ArrayList<String> userIds) {
        if (currentUser != null && userIds.contains(currentUser.getId())) {
            User oldUser = currentUser;
            currentUser = null;
            if (listeners != null) {
                // Iterates over a copy, so a listener that calls removeListener from its callback
                // does not disturb the loop.
                ArrayList<UserUpdateListener> copy = new ArrayList<UserUpdateListener>(listeners);
                for (UserUpdateListener listener : copy) {
                    listener.onUserRemoved(oldUser);
                }
                listeners.clear();
            }
        }
        SessionStore.INSTANCE.removeUsers(userIds);
    }

    /**
     * Sets the in-memory token and stores the same value under TOKEN in preferences.
     */
    public void setToken(String tokenValue) {
        if (currentUser == null) {
            currentUser = new User();
        }
        currentUser.setToken(tokenValue);
        PrefsStorage.putString(context, PreferenceKeys.TOKEN, tokenValue);
    }

    /**
     * Mirrors banUser: clears the cached flag on an id match and always forwards the id to
     * SessionStore.
     */
    public void unbanUser(String userId) {
        if (userId != null && currentUser != null) {
            if (userId.equals(currentUser.getId())) {
                currentUser.setBanned(false);
            }
        }
        SessionStore.INSTANCE.markUnbanned(userId);
    }
}
