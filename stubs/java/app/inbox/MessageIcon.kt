// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package app.inbox

// The icon before a conversation's last message; the first commit's files name no kind, so the list shows none.
enum class MessageIcon { NONE }
