// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.domain.use_cases.conversations

import io.jaldafen.android.lib.unreachable

/** Loads conversations from the chat server, which can't be had. */
object ConversationsUseCase {
    fun loadConversations(userId: String?): Unit = unreachable()

    fun loadMoreConversations(userId: String?, after: String?): Unit = unreachable()

    fun reloadConversation(conversationId: String): Unit = unreachable()
}
