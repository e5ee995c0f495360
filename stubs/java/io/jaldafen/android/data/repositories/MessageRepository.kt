// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.data.repositories

import io.jaldafen.android.lib.network.responses.messages.MessageData
import kotlinx.coroutines.flow.MutableSharedFlow

/** Message events from the realtime channel; with no server, nothing is emitted. */
class MessageRepository private constructor() {
    val removedMessageFlow = MutableSharedFlow<MessageData?>()

    companion object {
        private val instance = MessageRepository()

        @JvmStatic
        fun getInstance(): MessageRepository = instance
    }
}
