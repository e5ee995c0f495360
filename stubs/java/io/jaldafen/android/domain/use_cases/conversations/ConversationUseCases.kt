// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.domain.use_cases.conversations

import io.jaldafen.android.data.repositories.ConversationsRepository
import io.jaldafen.android.lib.network.responses.conversation.DataConversation
import io.jaldafen.android.lib.models.User
import io.jaldafen.android.lib.network.responses.messages.MessageData
import java.io.File
import io.jaldafen.android.lib.unreachable

/** A conversation among those loaded so far. */
object GetConversationUseCase {
    suspend fun getConversationSuspend(id: String): DataConversation? = ConversationsRepository.getInstance().getConversationById(id)
}

/** Starts a conversation on the chat server (which can't be had) with a file as its first message. */
object ConversationCreator {
    suspend fun createConversationSuspend(file: File): String = unreachable()
}

/** Tells the chat server that the user opened a conversation. */
object ConversationOpener {
    suspend fun openConversation(id: String): Unit = unreachable()
}

/** Marks a conversation read on the chat server. */
object ConversationReadUseCase {
    suspend fun markConversationAsRead(conversation: DataConversation?): DataConversation? = unreachable()
}

/** Loads the popup messages of the user's unread conversations from the chat server. */
object LastUnreadPopupUseCase {
    suspend fun findLastUnreadPopup(user: User): List<MessageData>? = unreachable()
}
