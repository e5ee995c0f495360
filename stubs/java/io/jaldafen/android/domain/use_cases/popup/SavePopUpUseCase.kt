// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.domain.use_cases.popup

import io.jaldafen.android.lib.network.responses.messages.MessageData
import kotlinx.coroutines.flow.MutableStateFlow

/** Keeps the popups still to be shown, one per message. */
object SavePopUpUseCase {
    val popUps = MutableStateFlow<List<MessageData>>(emptyList())

    fun saveNewPopUp(message: MessageData) {
        popUps.value = popUps.value.filter { it.id != message.id } + message
    }
}
