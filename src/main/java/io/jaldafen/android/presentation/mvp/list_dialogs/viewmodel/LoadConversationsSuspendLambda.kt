package io.jaldafen.android.presentation.mvp.list_dialogs.viewmodel

import io.jaldafen.android.domain.use_cases.conversations.ConversationsUseCase
import kotlinx.coroutines.CoroutineScope
import user.User2

/**
 * Loads the conversations of [user]. Always yields `true` once loading has finished.
 */
class LoadConversationsSuspendLambda(
    private val user: User2
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        ConversationsUseCase.loadConversations(user.userId())
        return true
    }
}
