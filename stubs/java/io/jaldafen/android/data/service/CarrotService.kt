// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.data.service

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import app.user.UserRepository
import io.jaldafen.android.Callback
import io.jaldafen.android.lib.CarrotLib
import io.jaldafen.android.lib.models.User
import io.jaldafen.android.lib.network.responses.auth.AuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Runs the user's auth and push registration against the chat server. */
class CarrotService(val contextSdk: Context, val appId: String?, val carrotLib: CarrotLib, private val users: UserRepository) {
    val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    var pushToken: String? = null
    val authedUser: User get() = users.user

    fun repo(): CarrotService = this

    fun persistAuthedUser(user: User, id: String) {
        if (user.id.isNullOrEmpty()) user.id = id
        users.onUserUpdated(user)
    }

    suspend fun performAuth(id: String, callback: Callback<User>?, request: suspend () -> AuthResponse) {
        try {
            HandleAuthResponse(request(), this, id, callback).invoke(serviceScope)
        } catch (e: Throwable) {
            NotifyAuthFailure(callback, e).invoke(serviceScope)
        }
    }

    @SuppressLint("HardwareIds")
    fun initPushesService() {
        val token = pushToken ?: return
        val userId = authedUser.id ?: return
        val deviceId = Settings.Secure.getString(contextSdk.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        serviceScope.launch {
            try {
                SendPushToken(this@CarrotService, userId, token, deviceId).invoke()
            } catch (e: Exception) {
                io.jaldafen.android.core.util.Log.e("CarrotService", e)
            }
        }
    }
}
