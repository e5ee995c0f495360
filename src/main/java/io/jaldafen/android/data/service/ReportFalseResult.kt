/*
 * Suspend block that answers a Boolean callback with false through onResponse, never through
 * onFailure.
 */
package io.jaldafen.android.data.service

import io.jaldafen.android.Callback
import kotlinx.coroutines.CoroutineScope

class ReportFalseResult(private val callback: Callback<Boolean>) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        callback.onResponse(false)
    }
}
