/*
 * Runs the load that follows authentication. It first fetches the user's conversations through
 * OperationQueue, then, on the IO dispatcher, reports the user to the optional observer and starts
 * ConnectionManager. Any throwable from these steps goes to the observer's onFailure instead.
 */
package io.jaldafen.android.data.service

import dispatchers.DispatcherHolder
import io.jaldafen.android.Callback
import io.jaldafen.android.core.connection.ConnectionManager
import io.jaldafen.android.core.init.OperationQueue
import io.jaldafen.android.lib.models.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class LoadUserDataLambda(
    private val carrotService: CarrotService,
    private val user: User,
    private val getAuthUserObserver: Callback<User>?
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // Conversations are loaded before the user is reported and the connection is started
            OperationQueue.execute { carrotService.carrotLib.getConversationsSuspend(user.id) }
            withContext(DispatcherHolder.IoDispatcherProvider.dispatcher()) {
                getAuthUserObserver?.onResponse(user)
                // Null app or user ids reach ConnectionManager as empty strings instead of failing
                // here.
                val appId = carrotService.appId ?: ""
                val userId = user.id ?: ""
                ConnectionManager.start(appId, userId)
            }
        } catch (e: Throwable) {
            withContext(DispatcherHolder.IoDispatcherProvider.dispatcher()) {
                getAuthUserObserver?.onFailure(e)
            }
        }
    }
}
