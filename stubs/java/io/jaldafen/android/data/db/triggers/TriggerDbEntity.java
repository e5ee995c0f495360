// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.data.db.triggers;

public class TriggerDbEntity {
	private final String id;
	private final int kind;
	private final String url;
	private final String comparison;

	public TriggerDbEntity(String id, int kind, String url, String comparison) {
		this.id = id;
		this.kind = kind;
		this.url = url;
		this.comparison = comparison;
	}

	public String getId() {
		return id;
	}

	public int getKind() {
		return kind;
	}

	public String getUrl() {
		return url;
	}

	public String getComparison() {
		return comparison;
	}
}
