/*
 * Finishes handling an auth response. It stores the returned user, or only the id when the result
 * is "not_need", then reloads the authed user from the repository. It starts loading that user's
 * data on the service scope and sets up pushes. The scope argument is not used.
 */
package io.jaldafen.android.data.service

import io.jaldafen.android.Callback
import io.jaldafen.android.core.util.Log
import io.jaldafen.android.domain.use_cases.user.saveAuthedUserIdUseCase
import io.jaldafen.android.lib.models.User
import io.jaldafen.android.lib.network.responses.auth.AuthResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import session.SessionStore

class HandleAuthResponse(
    private val response: AuthResponse,
    private val carrotService: CarrotService,
    private val id: String,
    private val getAuthUserObserver: Callback<User>?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val data = response.data

        if (data?.user != null) {
            val user = data.user

            // Use the auth token when the returned user carries none
            if (user.token.isNullOrEmpty() && !data.authToken.isNullOrEmpty()) {
                user.token = data.authToken
            }
            carrotService.persistAuthedUser(user, id)
        } else if (data != null && "not_need" == data.result) {
            try {
                saveAuthedUserIdUseCase(id, SessionStore.uid, carrotService.contextSdk)
            } catch (e: Exception){
                Log.e("CarrotService", e)
            }
        }


        // Reached whichever branch ran, or none; launch returns at once, so push setup does not
        // wait for the user data to load.
        val user = carrotService.repo().authedUser
        carrotService.serviceScope.launch(block = LoadUserDataLambda(carrotService, user, getAuthUserObserver))

        carrotService.initPushesService()
    }
}
