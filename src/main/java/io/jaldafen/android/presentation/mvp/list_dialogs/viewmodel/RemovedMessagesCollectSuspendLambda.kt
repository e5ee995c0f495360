package io.jaldafen.android.presentation.mvp.list_dialogs.viewmodel

import io.jaldafen.android.data.repositories.MessageRepository
import kotlinx.coroutines.CoroutineScope

/**
 * When a message is removed and its conversation has more than 1 part, reloads the conversation.
 */
class RemovedMessagesCollectSuspendLambda : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        MessageRepository.getInstance().removedMessageFlow.collect(MessageReloadCollector)
    }
}
