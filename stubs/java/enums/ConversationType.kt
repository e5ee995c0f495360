// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package enums

/** Kinds of conversation by the server's type string. */
enum class ConversationType(val value: String) { BLOCK_POPUP_BIG("popup_big"), BLOCK_POPUP_SMALL("popup_small") }
