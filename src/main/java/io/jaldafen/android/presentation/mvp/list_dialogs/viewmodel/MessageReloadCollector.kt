/*
 * For each emitted message, reloads its conversation only when the repository holds that
 * conversation and it has more than one part.
 */
package io.jaldafen.android.presentation.mvp.list_dialogs.viewmodel

import io.jaldafen.android.data.repositories.ConversationsRepository
import io.jaldafen.android.domain.use_cases.conversations.ConversationsUseCase
import io.jaldafen.android.lib.network.responses.messages.MessageData
import kotlinx.coroutines.flow.FlowCollector

object MessageReloadCollector : FlowCollector<MessageData?> {
    override suspend fun emit(value: MessageData?) {
        // A null emission does nothing.
        val msg = value ?: return
        // A conversation the repository doesn't hold is ignored.
        val conversation = ConversationsRepository.getInstance().getConversationById(msg.conversation)
            ?: return
        // A missing partsCount counts as 0, so there is no reload.
        if ((conversation.partsCount ?: 0) > 1) {
            ConversationsUseCase.reloadConversation(msg.conversation)
        }
    }
}
