/*
 * Function object that, when invoked, passes the stored user to the observer's onResponse and
 * ignores the scope argument.
 */
package io.jaldafen.android.data.service

import io.jaldafen.android.Callback
import io.jaldafen.android.lib.models.User
import kotlinx.coroutines.CoroutineScope

internal class NotifyUserLambda(
    private val obs: Callback<User>,
    private val user: User
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        obs.onResponse(user)
    }
}
