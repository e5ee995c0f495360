// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.core.init

import android.content.Context
import app.user.UserRepository
import initialization.InitGate
import io.jaldafen.android.Callback
import io.jaldafen.android.core.connection.ConnectionManager
import io.jaldafen.android.core.util.Log
import io.jaldafen.android.lib.CarrotLib
import io.jaldafen.android.lib.network.responses.connect.ConnectResponse
import kotlinx.coroutines.delay
import java.io.IOException

/** Connects the SDK to the chat server, retrying a few times. */
object InitCoordinator {
    private const val ATTEMPTS = 3

    suspend fun connectWithRetry(
        apiKey: String?, appId: String?, sdkVersion: String, referrer: String?, startSession: Boolean,
        context: Context, carrotLib: CarrotLib, userRepository: UserRepository,
    ): ConnectResponse {
        var attempt = 1
        while (true) {
            try {
                return ConnectionManager.connect(apiKey, appId, sdkVersion, referrer, startSession, context, carrotLib, userRepository)
            } catch (e: IOException) {
                if (attempt++ >= ATTEMPTS) throw e
                delay(1000L * attempt)
            }
        }
    }

    fun initError(error: Throwable) {
        Log.e("InitCoordinator", error)
    }
}

/** A connected app: keeps the user, opens the init gate and starts the push and token services. */
fun handleConnectResponse(
    appId: String?, response: ConnectResponse, userRepository: UserRepository,
    onPushInit: Runnable, onRefreshTokenService: Runnable, callback: Callback<Boolean>?,
) {
    if (response.meta.status != 200) {
        callback?.onFailure(IOException("connect of app $appId failed with status ${response.meta.status}"))
        return
    }
    response.data?.user?.let { userRepository.onUserUpdated(it) }
    InitGate.complete()
    onPushInit.run()
    onRefreshTokenService.run()
    callback?.onResponse(true)
}

fun reportInitError(callback: Callback<Boolean>?, error: Throwable) {
    callback?.onFailure(error)
}
