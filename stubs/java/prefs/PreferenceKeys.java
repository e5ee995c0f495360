// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package prefs;

public final class PreferenceKeys {
	public static final String USER_ID = "user_id";
	public static final String TOKEN = "token";
	public static final String CONVERSATIONS_UNREAD = "conversations_unread";
	public static final String BANNED = "banned";

	private PreferenceKeys() {}
}
