// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package model

data class UserState(
    val id: String,
    val token: String,
    val hasConversations: Boolean,
    val banned: Boolean,
    val conversationsUnread: List<String>,
)
