// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.data.repositories

import io.jaldafen.android.lib.network.responses.conversation.DataConversation
import kotlinx.coroutines.flow.MutableStateFlow

/** The conversations loaded so far and the paging cursor for the next page. */
class ConversationsRepository private constructor() {
    val conversationsFlow = MutableStateFlow<List<DataConversation>>(emptyList())
    var currentAfter: String? = null

    fun getConversationById(id: String): DataConversation? = conversationsFlow.value.firstOrNull { it.id == id }

    companion object {
        private val instance = ConversationsRepository()

        @JvmStatic
        fun getInstance(): ConversationsRepository = instance
    }
}
