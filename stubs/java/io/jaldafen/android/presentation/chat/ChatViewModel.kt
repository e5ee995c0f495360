// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.presentation.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.jaldafen.android.data.repositories.MessageRepository
import io.jaldafen.android.domain.use_cases.bot.RoutingBotData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The chat screen's state: the device's messages as list items, with the user's local answers laid over them. */
class ChatViewModel : ViewModel() {
    internal val _state = MutableStateFlow<ChatState>(ChatState.Loading)
    internal val _routingBotData = MutableStateFlow<RoutingBotData?>(null)
    internal var routingBotResolved = false
    internal var currentTypingIndicator: ChatItem.TypingIndicatorItem? = null
    internal val localBotAnswers = mutableMapOf<String, String>()
    internal val localVoteStates = mutableMapOf<String, Int>()
    internal val localContactStates = mutableMapOf<String, SubmitState>()

    init {
        val repo = MessageRepository.getInstance()
        viewModelScope.launch(block = DataObserver(repo, this))
        viewModelScope.launch(block = NewMessagesObserver(repo, this))
        viewModelScope.launch(block = RemovedMessageObserver(repo, this))
        viewModelScope.launch(block = TypingIndicatorObserver(repo, this))
    }

    /** Maps the messages (oldest first) to items, then lays the local state over them. */
    fun triggerRebuild() {
        if (_state.value is ChatState.Loading) _state.value = ChatState.LoadedState(emptyList())
        val items = MessageRepository.getInstance().messagesDataFromResponseWithTimeSortedValues().messages.asReversed().map {
            // Messages made on the device carry a random id until the server answers
            ChatItem.Message(it.id, if (it.randomId != null) MessageDirection.OUTGOING else MessageDirection.INCOMING, null,
                MessageContent.TextContent(it.sourceJsonData.optString("body")))
        }
        viewModelScope.launch(block = LocalOverridesApplier(this, items))
    }
}
