// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.presentation.mvp.list_dialogs.viewmodel

import androidx.lifecycle.ViewModel
import app.inbox.ConversationUiItem
import app.inbox.ListState
import app.inbox.MessageIcon
import io.jaldafen.android.data.repositories.ConversationsRepository
import io.jaldafen.android.lib.network.responses.conversation.DataConversation
import kotlinx.coroutines.flow.MutableStateFlow

/** The conversation list screen: the repository's conversations, newest first, the newest one as recent. */
class ConversationsListViewModel : ViewModel() {
    val _uiState = MutableStateFlow<ListState>(ListState.Loading)
    val expandedGroupIds = mutableSetOf<String>()

    fun showConversationsFromRepo() {
        val conversations = ConversationsRepository.getInstance().conversationsFlow.value.filter { it.id != null && it.type != null }
        _uiState.value = if (conversations.isEmpty()) ListState.Empty else buildContent(toSortedUiItems(conversations))
    }

    fun toSortedUiItems(conversations: List<DataConversation>): List<ConversationUiItem> =
        conversations.sortedWith(LastUpdateComparator()).mapIndexed { i, c ->
            ConversationUiItem(c.id!!, "", null, MessageIcon.NONE, c.lastUpdate.orEmpty(), 0, null, null, null, false, i == 0, false)
        }

    fun buildContent(items: List<ConversationUiItem>): ListState = ConversationListBuilder.build(items, expandedGroupIds)
}
