// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.domain.use_cases.conversations

import java.io.IOException

/** Loads conversations from the chat server, which can't be had. */
object ConversationsUseCase {
    private fun unreachable(): Nothing = throw IOException("the chat service can't be reached")

    fun loadConversations(userId: String?): Unit = unreachable()

    fun loadMoreConversations(userId: String?, after: String?): Unit = unreachable()

    fun reloadConversation(conversationId: String): Unit = unreachable()
}
