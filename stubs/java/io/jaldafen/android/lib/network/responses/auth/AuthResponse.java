// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.lib.network.responses.auth;

import io.jaldafen.android.lib.models.User;
import io.jaldafen.android.lib.network.responses.base.NetworkResponse;

public class AuthResponse extends NetworkResponse {
	private Data data;

	public Data getData() { return data; }

	public static class Data {
		private User user;
		private String authToken;
		private String result;

		public User getUser() { return user; }

		public String getAuthToken() { return authToken; }

		public String getResult() { return result; }
	}
}
