/*
 * Suspend block that hands the captured Throwable to a Boolean callback's onFailure, ignoring its
 * scope argument.
 */
package io.jaldafen.android.data.service

import io.jaldafen.android.Callback
import kotlinx.coroutines.CoroutineScope

class ReportFailure(private val callback: Callback<Boolean>, private val e: Throwable) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        callback.onFailure(e)
    }
}
