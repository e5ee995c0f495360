// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.lib.network.responses.messages

/** A chat message as the server sends it. */
class MessageData(val id: String, val conversation: String, val created: String?) {
    fun sortKey(): String = id
}
