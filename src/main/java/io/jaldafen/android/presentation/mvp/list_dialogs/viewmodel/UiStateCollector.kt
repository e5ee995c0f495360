/*
 * On each Unit signal, rebuilds the list UI state from the repository's current conversations,
 * unless a load is in progress.
 */
package io.jaldafen.android.presentation.mvp.list_dialogs.viewmodel

import io.jaldafen.android.data.repositories.ConversationsRepository
import kotlinx.coroutines.flow.FlowCollector
import app.inbox.ListState

class UiStateCollector(
    private val viewModel: ConversationsListViewModel
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        // A Loading state is left untouched.
        if (viewModel._uiState.value is ListState.Loading) return

        // Conversations lacking an id or type are dropped first.
        val currentList = ConversationsRepository
            .getInstance()
            .conversationsFlow
            .value
            .filter { it.id != null && it.type != null }

        viewModel._uiState.value = when {
            // If every entry was dropped, the state is Empty.
            currentList.isEmpty() -> ListState.Empty
            else -> {
                val items = viewModel.toSortedUiItems(currentList)
                viewModel.buildContent(items)
            }
        }
    }
}
