/*
 * Loads a conversation into the dialog in a fixed order. It fetches the conversation by id,
 * launches ConversationOpener unless the type is a popup block, and marks the conversation read.
 * It then requests its messages and reads the time-sorted saved messages from MessageRepository.
 * Failures while fetching or marking read fall back to presenter.onOpenNewDialog, while failures
 * with messages go through showErrorForThrowable. On success it subscribes right away and hides
 * loading after a delay.
 */
package io.jaldafen.android.presentation.mvp.dialog.presenter

import enums.ConversationType

import io.jaldafen.android.domain.use_cases.conversations.ConversationOpener
import io.jaldafen.android.domain.use_cases.conversations.ConversationReadUseCase
import io.jaldafen.android.domain.use_cases.conversations.GetConversationUseCase
import io.jaldafen.android.domain.use_cases.conversations.messages.GetMessagesUseCase
import io.jaldafen.android.lib.network.responses.conversation.DataConversation
import io.jaldafen.android.lib.network.responses.messages.MessagesResponse

import models.SavedMessage

import io.jaldafen.android.data.repositories.MessageRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoadConversationCoroutine(
    private val conversationId: String,
    private val presenter: DialogPresenter
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val savedConversation: DataConversation?
        try {
            savedConversation = GetConversationUseCase.getConversationSuspend(conversationId)
        } catch (error: Throwable) {
            presenter.onOpenNewDialog()
            return
        }

        val conversation: DataConversation?
        try {
            if (savedConversation == null) {
                // Even after this error, markConversationAsRead is still called with null, and its
                // result decides whether loading continues.
                presenter.showErrorForThrowable(null)
            } else {
                if (savedConversation.type != ConversationType.BLOCK_POPUP_BIG.value
                    && savedConversation.type != ConversationType.BLOCK_POPUP_SMALL.value
                ) {
                    // The opener runs in the presenter's subscriptionsScope and is not awaited, so
                    // marking read proceeds at the same time.
                    presenter.subscriptionsScope.launch {
                        ConversationOpener.openConversation(conversationId)
                    }
                }
            }
            conversation = ConversationReadUseCase.markConversationAsRead(savedConversation)
        } catch (error: Throwable) {
            presenter.onOpenNewDialog()
            return
        }

        // A null result ends loading silently: no error is shown and the loading indicators stay
        // visible.
        if (conversation == null) return

        val messagesResponse: MessagesResponse?
        try {
            messagesResponse = GetMessagesUseCase.getMessages(conversation)
        } catch (error: Throwable) {
            presenter.showErrorForThrowable(error)
            return
        }
        if (messagesResponse == null) {
            presenter.showErrorForThrowable(null)
            return
        }
        val conversationData: SavedMessage?
        try {
            // The messages shown come from the repository singleton; the response above is only
            // checked for null.
            conversationData = MessageRepository.getInstance().messagesDataFromResponseWithTimeSortedValues()
        } catch (error: Throwable) {
            presenter.showErrorForThrowable(error)
            return
        }
        if (conversationData == null) {
            presenter.showErrorForThrowable(null)
            return
        }
        // Because this is launched rather than awaited, commonSubscribes runs immediately, while
        // the view changes wait 1000 ms in the passed scope.
        scope.launch {
            delay(1000)
            presenter.viewInterface?.hideLoadError()
            presenter.viewInterface?.hideLoading()
            presenter.viewInterface?.enableInput()
        }
        presenter.commonSubscribes()
    }
}
