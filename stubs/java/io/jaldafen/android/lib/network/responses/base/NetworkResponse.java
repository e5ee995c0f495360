// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.lib.network.responses.base;

public class NetworkResponse {
	protected Meta meta;

	public Meta getMeta() { return meta; }

	public static class Meta {
		private String error;
		private int status;

		public String getError() { return error; }

		public int getStatus() { return status; }
	}
}
