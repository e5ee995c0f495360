// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.presentation.mvp.dialog.presenter

import enums.ConversationType
import io.jaldafen.android.core.util.Log
import io.jaldafen.android.data.db.SdkDataBase
import io.jaldafen.android.data.repositories.MessageRepository
import io.jaldafen.android.lib.network.responses.conversation.DataConversation
import io.jaldafen.android.presentation.mvp.dialog.view.DialogView
import io.jaldafen.android.presentation.mvp.dialog.view.InputMod
import io.jaldafen.android.presentation.mvp.dialog.viewmodel.DialogViewModel
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/** Drives the chat dialog screen: its loading, errors, input and the subscriptions to the conversation's messages. */
class DialogPresenter(val viewModel: DialogViewModel) {
    val tag = "DialogPresenter"
    var viewInterface: DialogView? = null
    var db: SdkDataBase? = null
    var selectBotBrunchInProcess = false
    var isNewDialog = false
    var currentInputMod = InputMod.ENABLED
    val subscriptionsScope = CoroutineScope(SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { _, e -> Log.e(tag, e) })

    fun showErrorForThrowable(error: Throwable?) {
        if (error != null) Log.e(tag, error)
        viewInterface?.hideLoading()
        viewInterface?.showErrorSomething()
    }

    /** No conversation could be opened: the user starts a new one. */
    fun onOpenNewDialog() {
        isNewDialog = true
        viewInterface?.hideLoading()
        viewInterface?.enableInput()
    }

    /** Popups take no reply. */
    fun updateInput(conversation: DataConversation) {
        val popup = conversation.type == ConversationType.BLOCK_POPUP_BIG.value || conversation.type == ConversationType.BLOCK_POPUP_SMALL.value
        currentInputMod = if (popup) InputMod.DISABLED else InputMod.ENABLED
    }

    fun resetSubscriptions() = subscriptionsScope.coroutineContext.cancelChildren()

    /** A message arriving in the conversation ends any loading. */
    fun commonSubscribes() {
        resetSubscriptions()
        subscriptionsScope.launch {
            MessageRepository.getInstance().newMessagesFlow.collect {
                if (it.conversation == viewModel.conversationId()) viewInterface?.hideLoading()
            }
        }
    }
}
