// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.presentation.mvp.dialog.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import session.SessionStore

/** The chat dialog's conversation, user and routing bot. */
class DialogViewModel : ViewModel() {
    private val conversationIdFlow = MutableStateFlow<String?>(null)
    val routingBotEnabled = MutableStateFlow(false)
    var botId: String? = null
    val userId: String? get() = SessionStore.userState?.id

    fun setConversationId(id: String) {
        conversationIdFlow.value = id
    }

    fun conversationId(): String = conversationIdFlow.value.orEmpty()

    fun setRoutingBotEnabled(enabled: Boolean) {
        routingBotEnabled.value = enabled
    }
}
