/*
 * Suspending task that mirrors the repository's typing indicator into the view model and triggers
 * a rebuild on each emission.
 */
package io.jaldafen.android.presentation.chat

import io.jaldafen.android.data.repositories.MessageRepository
import kotlinx.coroutines.CoroutineScope

internal class TypingIndicatorObserver(
    private val repo: MessageRepository,
    private val viewModel: ChatViewModel,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A null emission clears the stored indicator before the rebuild.
        repo.typingIndicatorFlow.collect { typingData ->
            viewModel.currentTypingIndicator = typingData?.let { ChatItem.TypingIndicatorItem(it.first, it.second) }
            viewModel.triggerRebuild()
        }
    }
}
