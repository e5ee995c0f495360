/*
 * Suspend block matching ReportSuccessResult: it reports true unless r.meta carries a non-null
 * error, so a missing meta also counts as success.
 */
package io.jaldafen.android.data.service

import io.jaldafen.android.Callback
import io.jaldafen.android.lib.network.responses.base.NetworkResponse
import kotlinx.coroutines.CoroutineScope

class ReportSuccessResultAlt(private val callback: Callback<Boolean>, private val r: NetworkResponse) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        callback.onResponse(r.meta?.error == null)
    }
}
