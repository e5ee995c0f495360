/*
 * Merges the view model's local answers, vote and contact states and typing indicator into the
 * mapped chat items, stores the upgrades it returns, and publishes the items in the loaded state.
 */
package io.jaldafen.android.presentation.chat

import kotlinx.coroutines.CoroutineScope

internal class LocalOverridesApplier(
    private val viewModel: ChatViewModel,
    private val mappedItems: List<ChatItem>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Returns without changing anything when the state is not loaded.
        val current = viewModel._state.value as? ChatState.LoadedState ?: return
        val phase = LocalOverrides.applyLocalOverrides(
            mappedItems = mappedItems,
            localBotAnswers = viewModel.localBotAnswers,
            localVoteStates = viewModel.localVoteStates,
            localContactStates = viewModel.localContactStates,
            typingItem = viewModel.currentTypingIndicator,
        )
        // Stored so later rebuilds start from the upgraded states.
        viewModel.localVoteStates.putAll(phase.voteUpgrades)
        viewModel.localContactStates.putAll(phase.contactUpgrades)
        viewModel._state.value = current.copy(items = phase.items.ifEmpty { emptyList() })
    }
}
