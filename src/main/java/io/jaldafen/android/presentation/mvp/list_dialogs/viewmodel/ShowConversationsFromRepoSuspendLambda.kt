/*
 * Wraps the view model's showConversationsFromRepo as a suspend lambda over CoroutineScope.
 */
package io.jaldafen.android.presentation.mvp.list_dialogs.viewmodel

import kotlinx.coroutines.CoroutineScope

/**
 * Shows the conversations the repository already holds.
 */
class ShowConversationsFromRepoSuspendLambda(
    private val viewModel: ConversationsListViewModel
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is unused; the call runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.showConversationsFromRepo()
    }
}
