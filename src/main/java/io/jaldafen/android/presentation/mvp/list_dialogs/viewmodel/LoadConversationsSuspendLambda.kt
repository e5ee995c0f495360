package io.jaldafen.android.presentation.mvp.list_dialogs.viewmodel

import io.jaldafen.android.domain.use_cases.conversations.ConversationsUseCase
import kotlinx.coroutines.CoroutineScope
import io.jaldafen.android.lib.models.User

/**
 * Loads the conversations of [user]. Always yields `true` once loading has finished.
 */
class LoadConversationsSuspendLambda(
    private val user: User
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        ConversationsUseCase.loadConversations(user.id)
        return true
    }
}
