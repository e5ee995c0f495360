/*
 * Wraps one ConnectionManager.connect call as a suspend function object that takes a
 * CoroutineScope, so a caller can run a single connect attempt and get its ConnectResponse. The
 * scope argument is not used. Nothing here retries or catches, so any failure from connect reaches
 * the caller.
 */
package io.jaldafen.android.core.init

import android.content.Context
import io.jaldafen.android.core.connection.ConnectionManager
import io.jaldafen.android.lib.CarrotLib
import io.jaldafen.android.lib.network.responses.connect.ConnectResponse
import app.user.UserRepository
import kotlinx.coroutines.CoroutineScope

/** Runs a single connect request and returns its response. */
class ConnectRequestCoroutine(
    private val apiKey: String?, private val appId: String?, private val sdkVersion: String,
    private val referrer: String?, private val startSession: Boolean, private val context: Context,
    private val carrotLib: CarrotLib, private val userRepository: UserRepository,
) : suspend (CoroutineScope) -> ConnectResponse {

    override suspend fun invoke(scope: CoroutineScope): ConnectResponse =
        ConnectionManager.connect(apiKey, appId, sdkVersion, referrer, startSession, context, carrotLib, userRepository)
}
