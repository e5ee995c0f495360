/*
 * Packages a push-token deletion as a suspendable function object that, when invoked, forwards the
 * stored user and device ids to carrotLib.
 */
package io.jaldafen.android.data.service

import io.jaldafen.android.lib.network.responses.PushSubResponse
import kotlinx.coroutines.CoroutineScope

internal class DeletePushTokenLambda(
    private val carrotService: CarrotService,
    private val userId: String,
    private val deviceId: String?
) : suspend (CoroutineScope) -> PushSubResponse {
    override suspend operator fun invoke(scope: CoroutineScope): PushSubResponse {
        return carrotService.carrotLib.deletePushTokenSuspend(
            userId, deviceId!!, "mobile"
        )
    }
}
