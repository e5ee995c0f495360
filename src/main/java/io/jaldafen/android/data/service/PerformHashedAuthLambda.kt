/*
 * Works like the key-based login wrapper, but the block it gives to performAuth calls
 * hashedAuthSuspend with the stored hash instead of a user auth key.
 */
package io.jaldafen.android.data.service

import io.jaldafen.android.Callback
import io.jaldafen.android.lib.models.User

internal class PerformHashedAuthLambda(
    private val carrotService: CarrotService,
    private val id: String,
    private val callback: Callback<User>?,
    private val hash: String
) : suspend () -> Unit {

    override suspend operator fun invoke() {
        carrotService.performAuth(id, callback) {
            carrotService.carrotLib.hashedAuthSuspend(id, hash)
        }
    }
}
