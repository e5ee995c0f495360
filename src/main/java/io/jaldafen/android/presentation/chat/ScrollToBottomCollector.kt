/*
 * Takes pairs of last visible index and pixel offset from the end, and sets the shared flag when
 * either passes its limit.
 */
package io.jaldafen.android.presentation.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollToBottomCollector(
    private val thresholdPx: Float,
    private val showScrollToBottom: MutableState<Boolean>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val lastVisibleIndex = value.first
        val offsetFromEnd = value.second
        // With thresholdPx 100, the pair (1, 50) clears the flag, while (2, 0) or (0, 150) sets
        // it.
        val showScrollToBottom = lastVisibleIndex > 1 || offsetFromEnd > thresholdPx
        this.showScrollToBottom.value = showScrollToBottom
    }
}
