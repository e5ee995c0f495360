/*
 * Creates and sends a chat message from the given text and the presenter's user id, then clears
 * expiration on every message of the conversation. The two phases sit in separate try blocks. A
 * send failure is logged, re-enables input, shows an error and ends the block. A cleanup failure
 * is only logged.
 */
package io.jaldafen.android.presentation.mvp.dialog.presenter

import io.jaldafen.android.core.util.Log
import io.jaldafen.android.data.repositories.MessageRepository
import io.jaldafen.android.domain.use_cases.conversations.GetConversationUseCase
import io.jaldafen.android.domain.use_cases.conversations.messages.CreateMessageUseCase
import io.jaldafen.android.domain.use_cases.conversations.messages.GetMessagesUseCase
import io.jaldafen.android.domain.use_cases.conversations.messages.SendMessageUseCase
import kotlinx.coroutines.CoroutineScope

class SendMessageCoroutine(
    private val textMessage: String,
    private val presenter: DialogPresenter,
    private val conversationId: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val createdMessage = CreateMessageUseCase.createMessage(textMessage, presenter.viewModel.userId)
            SendMessageUseCase.sendMessage(createdMessage)
            // Input is re-enabled both here and in the catch, so either outcome unlocks the view.
            presenter.viewInterface?.enableInput()
        } catch (e: Throwable) {
            Log.e(presenter.tag, e)
            presenter.viewInterface?.enableInput()
            presenter.viewInterface?.showErrorSendMessage()
            return
        }
        try {
            val conversation = GetConversationUseCase.getConversationSuspend(conversationId)
            // A missing conversation leaves response null and skips the loop.
            val response = conversation?.let { GetMessagesUseCase.getMessages(it) }
            if (response != null) {
                for (message in response.data) {
                    MessageRepository.getInstance().removeExpirationMessage(message.id)
                }
            }
        } catch (e: Throwable) {
            Log.e(presenter.tag, e)
        }
    }
}
