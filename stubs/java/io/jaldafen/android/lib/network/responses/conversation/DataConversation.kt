// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.lib.network.responses.conversation

/** A conversation as the server sends it. */
class DataConversation(val id: String?, val type: String?, val lastUpdate: String?, val partsCount: Int?)
