// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.lib

import io.jaldafen.android.lib.network.responses.PushSubResponse
import io.jaldafen.android.lib.network.responses.auth.AuthResponse
import io.jaldafen.android.lib.network.responses.base.NetworkResponse
import io.jaldafen.android.models.UserProperty
import java.io.IOException

/** How every request to the chat server ends: the server can't be had. */
internal fun unreachable(): Nothing = throw IOException("the chat service can't be reached")

/** The chat server's API. The server can't be had, so every request fails as unreachable. */
class CarrotLib {
    suspend fun authSuspend(userId: String, userAuthKey: String): AuthResponse = unreachable()

    suspend fun hashedAuthSuspend(userId: String, hash: String): AuthResponse = unreachable()

    suspend fun getConversationsSuspend(userId: String?): List<String> = unreachable()

    suspend fun setPropertySuspend(userId: String, properties: List<UserProperty>): NetworkResponse = unreachable()

    suspend fun sendPushTokenSuspend(
        userId: String, token: String, deviceId: String, platform: String,
        deviceType: String, pushType: String, sdkVersion: String, userAgent: String,
    ): PushSubResponse = unreachable()

    suspend fun deletePushTokenSuspend(userId: String, deviceId: String, platform: String): PushSubResponse = unreachable()
}
