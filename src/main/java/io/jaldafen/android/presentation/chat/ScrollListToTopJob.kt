/*
 * Suspending block that snaps the given list state to item 0 without animation, for launching in a
 * coroutine scope.
 */
package io.jaldafen.android.presentation.chat

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollListToTopJob(
    private val listState: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.scrollToItem(0)
    }
}
