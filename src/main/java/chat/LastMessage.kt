/*
 * Mutable record of the last chat message's text, admin icon and connection state.
 */
package chat

data class LastMessage(var text: String, var adminIcon: String, var state: ConnectionState)
