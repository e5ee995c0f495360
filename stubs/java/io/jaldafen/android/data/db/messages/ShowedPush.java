// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.data.db.messages;

public class ShowedPush {
	private final String id;

	public ShowedPush(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
