// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.models;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventParams {
	public final Map<String, String> params;

	private EventParams(Map<String, String> params) {
		this.params = params;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final Map<String, String> params = new LinkedHashMap<>();

		public Builder put(String key, String value) {
			params.put(key, value);
			return this;
		}

		public EventParams build() {
			return new EventParams(new LinkedHashMap<>(params));
		}
	}
}
