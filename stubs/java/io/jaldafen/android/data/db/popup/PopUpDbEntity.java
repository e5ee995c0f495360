// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.data.db.popup;

public class PopUpDbEntity {
	private final String id;
	private final String state;
	private final String bodyJson;
	private final long expirationTime;
	private final String backgroundColor;

	public PopUpDbEntity(String id, String state, String bodyJson, long expirationTime, String backgroundColor) {
		this.id = id;
		this.state = state;
		this.bodyJson = bodyJson;
		this.expirationTime = expirationTime;
		this.backgroundColor = backgroundColor;
	}

	public String getId() {
		return id;
	}

	public String getState() {
		return state;
	}

	public String getBodyJson() {
		return bodyJson;
	}

	public long getExpirationTime() {
		return expirationTime;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}
}
