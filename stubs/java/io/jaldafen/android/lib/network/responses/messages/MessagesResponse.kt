// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.lib.network.responses.messages

/** A page of a conversation's messages. */
class MessagesResponse(val data: List<MessageData>)
