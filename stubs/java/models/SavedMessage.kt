// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package models

import io.jaldafen.android.lib.network.responses.messages.MessageData

/** A conversation's messages, newest first. */
class SavedMessage(val messages: List<MessageData>)
