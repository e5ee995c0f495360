/*
 * A single shared chat state, created on first request, holding the enabled and typing flags and
 * one LastMessage.
 */
package chat

class ChatState {
    companion object {
        fun getInstance(): ChatState {
            if (instance == null) instance = ChatState()
            return instance as ChatState
        }

        private var instance: ChatState? = null
    }

    var isEnabled = true
    var isTyping = false
    /**
     * Starts with empty text and icon and UNKNOWN state; each setter below changes one field of
     * this same object.
     */
    val lastMessage = LastMessage("", "", ConnectionState.UNKNOWN)

    fun setLastState(state: ConnectionState) {
        lastMessage.state = state
    }

    fun setLastAdminIcon(adminIcon: String) {
        lastMessage.adminIcon = adminIcon
    }

    fun setLastText(text: String) {
        lastMessage.text = text

    }
}
