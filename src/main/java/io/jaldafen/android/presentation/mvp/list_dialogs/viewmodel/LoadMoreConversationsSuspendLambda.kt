/*
 * Requests the next page of a user's conversations, using the repository singleton's currentAfter
 * as the position.
 */
package io.jaldafen.android.presentation.mvp.list_dialogs.viewmodel

import io.jaldafen.android.data.repositories.ConversationsRepository
import io.jaldafen.android.domain.use_cases.conversations.ConversationsUseCase
import kotlinx.coroutines.CoroutineScope
import io.jaldafen.android.lib.models.User

/**
 * Loads the next page of conversations (pagination).
 */
class LoadMoreConversationsSuspendLambda(
    private val user: User
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // currentAfter is read each time invoke runs, not when the lambda is built, so it reflects
        // the repository's state at that moment.
        ConversationsUseCase.loadMoreConversations(
            user.id,
            ConversationsRepository.getInstance().currentAfter
        )
    }
}
