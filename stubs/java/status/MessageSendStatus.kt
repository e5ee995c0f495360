// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package status

/** The send state of a message, as its attachments' JSON "status" holds it. */
enum class MessageSendStatus { LOADING }
