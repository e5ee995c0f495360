// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.models;

public class UserProperty {
	public final String key;
	public final String value;

	public UserProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
