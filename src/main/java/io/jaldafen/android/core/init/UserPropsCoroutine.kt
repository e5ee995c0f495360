/*
 * Reads the user id from the connect response data and loads that user's properties with
 * UserPropsUseCase. Any Throwable, including one from reading the response fields, is logged under
 * the InitCoordinator tag and not rethrown.
 */
package io.jaldafen.android.core.init

import io.jaldafen.android.core.util.Log
import io.jaldafen.android.domain.use_cases.user.UserPropsUseCase
import io.jaldafen.android.lib.network.responses.connect.ConnectResponse
import kotlinx.coroutines.CoroutineScope

/** Loads the properties of the connected user; failures are logged. */
class UserPropsCoroutine(
    private val connectResponse: ConnectResponse,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val userId = connectResponse.data.user.id
            UserPropsUseCase.loadUserProps(userId)
        } catch (e: Throwable) {
            Log.e("InitCoordinator", e.toString())
        }
    }
}
