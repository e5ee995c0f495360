// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.domain.use_cases.user

import java.io.IOException

/** Loads a user's properties from the chat server, which can't be had. */
object UserPropsUseCase {
    fun loadUserProps(userId: String?): Unit = throw IOException("the chat service can't be reached (user $userId)")
}
