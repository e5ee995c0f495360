/*
 * Suspending task that rebuilds the chat view model each time the repository's data flow emits,
 * ignoring the emitted value.
 */
package io.jaldafen.android.presentation.chat

import io.jaldafen.android.data.repositories.MessageRepository
import kotlinx.coroutines.CoroutineScope

internal class DataObserver(
    private val repo: MessageRepository,
    private val viewModel: ChatViewModel,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        repo.dataFlow.collect {
            viewModel.triggerRebuild()
        }
    }
}
