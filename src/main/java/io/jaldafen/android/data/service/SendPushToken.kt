/*
 * Registers a push token with the backend for a user and device. It gathers the user agent, form
 * factor, push provider label and SDK version, sends them through carrotLib, then writes an info
 * log entry.
 */
package io.jaldafen.android.data.service

import logger.log
import huawei.HuaweiChecker
import io.jaldafen.android.core.logging.SdkLogCategory
import io.jaldafen.android.core.logging.SdkLogLevel
import io.jaldafen.android.core.main.getVersion
import io.jaldafen.android.domain.use_cases.user.getUserAgent
import io.jaldafen.android.lib.network.responses.PushSubResponse
import device.TabletChecker

class SendPushToken(
    private val carrotService: CarrotService,
    private val userId: String,
    private val token: String,
    private val deviceId: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val userAgent = getUserAgent()
        val deviceType = if (TabletChecker.isTablet(carrotService.contextSdk)) "tablet" else "phone"
        // Huawei devices get a fixed provider label with version text; every other device is sent
        // as plain Android.
        val pushType = if (HuaweiChecker.isHuawei()) "Huawei [huawei_push] 1.0.0" else "Android"
        val sdkVersion = "sdk ${getVersion().orEmpty()}"
        // Arguments are positional, so their order must match sendPushTokenSuspend's parameters.
        val response: PushSubResponse = carrotService.carrotLib.sendPushTokenSuspend(
            userId,
            token,
            deviceId,
            "mobile",
            deviceType,
            pushType,
            sdkVersion,
            userAgent
        )

        // Reached only if the send call returns; an exception from it skips this log.
        log(
            level = SdkLogLevel.INFO,
            category = SdkLogCategory.PUSH,
            tag = "CarrotService",
            message = "push token sent to backend"
        )
    }
}
