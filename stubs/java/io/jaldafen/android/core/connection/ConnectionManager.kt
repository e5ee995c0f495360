// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.core.connection

import android.content.Context
import app.user.UserRepository
import io.jaldafen.android.lib.CarrotLib
import io.jaldafen.android.lib.network.responses.connect.ConnectResponse
import java.io.IOException

/** Connects to the chat server and its realtime channel; the server can't be had, so both fail. */
object ConnectionManager {
    fun connect(
        apiKey: String?, appId: String?, sdkVersion: String, referrer: String?, startSession: Boolean,
        context: Context, carrotLib: CarrotLib, userRepository: UserRepository,
    ): ConnectResponse = throw IOException("the chat service can't be reached (app $appId)")

    fun start(appId: String, userId: String) {
        throw IOException("the chat service's realtime channel can't be reached (app $appId)")
    }
}
