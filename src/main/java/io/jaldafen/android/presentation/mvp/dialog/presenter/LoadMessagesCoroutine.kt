/*
 * Fetches a conversation's messages and passes them to the shared MessageRepository, packaged as a
 * suspend function of a CoroutineScope so a caller can launch it. If InitGate is not yet
 * initialized, it first runs SingletonCallLambda under a 15-second timeout. The finally block
 * hides the presenter's loading view in every outcome.
 */
package io.jaldafen.android.presentation.mvp.dialog.presenter

import initialization.InitGate

import io.jaldafen.android.core.util.Log
import io.jaldafen.android.data.repositories.MessageRepository
import io.jaldafen.android.domain.use_cases.conversations.GetConversationUseCase
import io.jaldafen.android.domain.use_cases.conversations.messages.GetMessagesUseCase
import io.jaldafen.android.lib.network.responses.messages.MessageData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

class LoadMessagesCoroutine(
        private val conversationId: String,
        private val needHardUpdate: Boolean,
        private val presenter: DialogPresenter
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (!InitGate.instance.isInitialized()) {
                withTimeout(15000, SingletonCallLambda()) // 15 секунд
            }
            val conversation = GetConversationUseCase.getConversationSuspend(conversationId)
            conversation?.let {
                val messages = GetMessagesUseCase.getMessages(it)
                // A null conversation or null message result adds nothing and is not treated as an
                // error.
                messages?.let {
                    val messageData = arrayListOf<MessageData>()
                    messageData.addAll(it.data)
                    MessageRepository.getInstance().addMessages(messageData, needHardUpdate)
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown, not logged, so the coroutine really ends. This includes
            // the TimeoutCancellationException that withTimeout throws after 15000 ms.
            throw e
        } catch (th: Throwable) {
            Log.e("Conversations", th)
        } finally {
            presenter.viewInterface?.hideLoading()
        }
    }
}
