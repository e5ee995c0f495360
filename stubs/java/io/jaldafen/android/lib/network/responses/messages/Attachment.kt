// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.lib.network.responses.messages

/** A file attached to a message. */
class Attachment(val url: String)
