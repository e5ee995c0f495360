// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.presentation.mvp.view_entities.notifications;

import java.io.Serializable;

public class IncomingMessage implements Serializable {
	public enum DirectionMessage { USER_TO_ADMIN, ADMIN_TO_USER }

	public enum MessageType { TEXT, ATTACHMENT }

	private final DirectionMessage direction;
	private final MessageType messageType;
	private final String text;
	private final String conversationId;

	public IncomingMessage(DirectionMessage direction, MessageType messageType, String text, String conversationId) {
		this.direction = direction;
		this.messageType = messageType;
		this.text = text;
		this.conversationId = conversationId;
	}

	public DirectionMessage getDirection() { return direction; }

	public MessageType getMessageType() { return messageType; }

	public String getText() { return text; }

	public String getConversationId() { return conversationId; }
}
