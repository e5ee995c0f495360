/*
 * Suspend block that passes the stored Throwable to the auth-user observer's onFailure; with a
 * null observer it does nothing.
 */
package io.jaldafen.android.data.service

import io.jaldafen.android.Callback
import io.jaldafen.android.lib.models.User
import kotlinx.coroutines.CoroutineScope

class NotifyAuthFailure(
    private val getAuthUserObserver: Callback<User>?,
    private val e: Throwable,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        getAuthUserObserver?.onFailure(e)
    }
}
