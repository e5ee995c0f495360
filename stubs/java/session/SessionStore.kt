// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package session

import model.UserState

/** The chat session as last published by the user repository. */
object SessionStore {
    var userState: UserState? = null
    val uid: String get() = userState?.id.orEmpty()
    private val banned = mutableSetOf<String>()

    fun markBanned(userId: String?) {
        if (userId != null) banned.add(userId)
    }

    fun markUnbanned(userId: String?) {
        banned.remove(userId)
    }

    fun removeUsers(userIds: List<String>) {
        banned.removeAll(userIds.toSet())
        if (userState?.id in userIds) userState = null
    }
}
