/*
 * Suspend block that sends user properties for the current session user and returns the backend's
 * response as is.
 */
package io.jaldafen.android.data.service

import io.jaldafen.android.lib.network.responses.base.NetworkResponse
import io.jaldafen.android.models.UserProperty
import session.SessionStore

class SetPropertiesSuspend(private val carrotService: CarrotService, private val userProperty: List<UserProperty>) :
    suspend () -> NetworkResponse {

    override suspend fun invoke(): NetworkResponse {
        // Read at invoke time, so a session change after construction is picked up.
        val uId = SessionStore.uid
        return carrotService.carrotLib.setPropertySuspend(uId, userProperty)
    }
}
