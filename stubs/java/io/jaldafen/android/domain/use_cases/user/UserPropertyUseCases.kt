// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.domain.use_cases.user

import model.UserState
import session.SessionStore
import java.io.IOException

/** The user as the user repository last published it. */
object GetCurrentUserUseCase {
    fun getCurrentUser(): UserState? = SessionStore.userState
}

/** Sets a user property on the chat server (which can't be had); true once it is set. */
object SetUserPropertyUseCase {
    suspend fun setUserProperty(userId: String, key: String, value: String): Boolean =
        throw IOException("the chat service can't be reached (user $userId)")
}
