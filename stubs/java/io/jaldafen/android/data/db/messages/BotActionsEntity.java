// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.data.db.messages;

public class BotActionsEntity {
	private final String messageId;
	private final String conversationId;
	private final String actionsJson;
	private final long created;

	public BotActionsEntity(String messageId, String conversationId, String actionsJson, long created) {
		this.messageId = messageId;
		this.conversationId = conversationId;
		this.actionsJson = actionsJson;
		this.created = created;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getConversationId() {
		return conversationId;
	}

	public String getActionsJson() {
		return actionsJson;
	}

	public long getCreated() {
		return created;
	}
}
