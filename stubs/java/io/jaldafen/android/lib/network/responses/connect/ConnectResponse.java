// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.lib.network.responses.connect;

import io.jaldafen.android.lib.models.User;
import io.jaldafen.android.lib.network.responses.base.NetworkResponse;

public class ConnectResponse extends NetworkResponse {
	private Data data;

	public Data getData() { return data; }

	public static class Data {
		private App app;
		private User user;

		public App getApp() { return app; }

		public User getUser() { return user; }
	}

	public static class App {
		private boolean blocked;

		public boolean isBlocked() { return blocked; }
	}
}
