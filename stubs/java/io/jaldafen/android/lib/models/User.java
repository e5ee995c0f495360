// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.lib.models;

import java.util.ArrayList;

public class User {
	private String id;
	private String token;
	private ArrayList<String> conversationsUnread;
	private boolean banned;
	private boolean hasConversations;

	public String getId() { return id; }

	public void setId(String id) { this.id = id; }

	public String getToken() { return token; }

	public void setToken(String token) { this.token = token; }

	public ArrayList<String> getConversationsUnread() { return conversationsUnread; }

	public void setConversationsUnread(ArrayList<String> conversationsUnread) { this.conversationsUnread = conversationsUnread; }

	public boolean isBanned() { return banned; }

	public void setBanned(boolean banned) { this.banned = banned; }

	public boolean isHasConversations() { return hasConversations; }

	public void setHasConversations(boolean hasConversations) { this.hasConversations = hasConversations; }
}
