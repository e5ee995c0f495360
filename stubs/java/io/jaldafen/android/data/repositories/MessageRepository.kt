// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.data.repositories

import io.jaldafen.android.lib.network.responses.messages.MessageData
import io.jaldafen.android.presentation.chat.MessageCreatedComparator
import io.jaldafen.android.presentation.chat.ThenBySortKeyComparator
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import models.SavedMessage

/** The messages kept on the device and the message events of the realtime channel (with no server, none come from it). */
class MessageRepository private constructor() {
    val dataFlow = MutableStateFlow<List<MessageData>>(emptyList())
    val newMessagesFlow = MutableSharedFlow<MessageData>(extraBufferCapacity = 16)
    val removedMessageFlow = MutableSharedFlow<MessageData?>()
    /** Who is typing (name, avatar url), or null. */
    val typingIndicatorFlow = MutableStateFlow<Pair<String?, String?>?>(null)
    /** Ids of messages that expire unless a send confirms them. */
    val expiringIds = mutableSetOf<String>()

    fun getMessage(id: String): MessageData? = dataFlow.value.firstOrNull { it.id == id }

    fun addMessages(messages: List<MessageData>, needHardUpdate: Boolean) {
        val ids = messages.map { it.id }.toSet()
        dataFlow.value = (if (needHardUpdate) emptyList() else dataFlow.value.filter { it.id !in ids }) + messages
        messages.forEach { newMessagesFlow.tryEmit(it) }
    }

    /** Replaces the message with the same id (or, for a sent one, the same random id). */
    fun updateMessage(message: MessageData) {
        dataFlow.value = dataFlow.value.filter { it.id != message.id && (it.randomId == null || it.randomId != message.randomId) } + message
    }

    fun removeExpirationMessage(id: String) {
        expiringIds.remove(id)
    }

    fun messagesDataFromResponseWithTimeSortedValues(): SavedMessage =
        SavedMessage(dataFlow.value.sortedWith(ThenBySortKeyComparator(MessageCreatedComparator())))

    companion object {
        private val instance = MessageRepository()

        @JvmStatic
        fun getInstance(): MessageRepository = instance
    }
}
