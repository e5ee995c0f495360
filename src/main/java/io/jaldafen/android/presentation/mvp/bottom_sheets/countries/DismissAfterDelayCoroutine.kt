/*
 * Hides the sheet through the shared visibility state, waits 250 ms, then calls onFinish.
 */
package io.jaldafen.android.presentation.mvp.bottom_sheets.countries

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DismissAfterDelayCoroutine(
    private val onFinish: () -> Unit,
    private val visibleState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Hide the sheet first, then finish after a short delay
        visibleState.value = false
        // Cancelling the coroutine during this delay leaves onFinish uncalled.
        delay(250L)
        onFinish()
    }
}
