// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package realtime

import message.PushMessage

fun interface MessageListener {
    fun onMessage(message: PushMessage)
}
