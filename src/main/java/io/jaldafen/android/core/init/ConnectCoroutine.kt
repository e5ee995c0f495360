/*
 * Runs the connect step of SDK init as a suspend function object that takes a CoroutineScope. It
 * calls InitCoordinator.connectWithRetry. It then either hands the response to
 * handleConnectResponse on DispatcherHolder.dispatcher or only completes InitGate. Any failure
 * other than cancellation is recorded with InitCoordinator.initError and then reported to the
 * callback on that same dispatcher.
 */
package io.jaldafen.android.core.init

import initialization.InitGate
import android.content.Context
import dispatchers.DispatcherHolder
import io.jaldafen.android.Callback
import io.jaldafen.android.lib.CarrotLib
import app.user.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Connects with retry. Depending on the response it either handles the response on the
 * holder's dispatcher or completes the init gate. Errors are passed to InitCoordinator
 * and reported to the callback.
 */
class ConnectCoroutine(
    private val apiKey: String?, private val appId: String?, private val sdkVersion: String,
    private val referrer: String?, private val startSession: Boolean, private val context: Context?,
    private val carrotLib: CarrotLib, private val userRepository: UserRepository,
    private val onPushInit: Runnable, private val onRefreshTokenService: Runnable,
    private val callback: Callback<Boolean>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val error = try {
            // A null context throws at the !! below, and that failure takes the error path at the
            // end of the method.
            val response = InitCoordinator.connectWithRetry(
                apiKey, appId, sdkVersion, referrer, startSession, context!!, carrotLib, userRepository
            )
            // By Kotlin precedence this reads as (app present and not blocked) or (status not
            // 200). For example, status 200 with a blocked app skips handling and only opens the
            // gate.
            if (response.getData() != null && response.data?.app != null && !response.data.app.isBlocked
                || response.meta.status != 200
            ) {
                withContext(DispatcherHolder.dispatcher) {
                    handleConnectResponse(appId, response, userRepository, onPushInit, onRefreshTokenService, callback)
                }
            } else {
                InitGate.complete()
            }
            // Both success branches return here, so the error reporting below runs only when the
            // try produced a caught Throwable.
            return
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as an init error.
            throw e
        } catch (e: Throwable) {
            e
        }
        InitCoordinator.initError(error)
        withContext(DispatcherHolder.dispatcher) { reportInitError(callback, error) }
    }
}
