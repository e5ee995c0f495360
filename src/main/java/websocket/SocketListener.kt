/*
 * Handles WebSocket events for one app id. Each text frame is parsed into a PushMessage. Its time
 * and tag are saved to preferences under keys suffixed with that app id. The message is then
 * passed to the current listener if one is set. Pong frames and disconnects are forwarded to the
 * optional callbacks given at construction, and errors are only logged.
 */
package websocket

import realtime.MessageListener
import message.PushMessage
import android.content.Context
import com.google.gson.JsonParser
import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketAdapter
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFrame
import io.jaldafen.android.lib.utils.loging.cqa
import storage.PrefsStorage

class SocketListener(private val appId: String, private val onDisconnect: (() -> Unit)?, private val onPong: (() -> Unit)?) : WebSocketAdapter() {
    private var listener: MessageListener? = null
    private val context: Context = io.jaldafen.android.lib.cqa.getLibComponents().context

    fun setListener(listener: MessageListener?) {
        this.listener = listener
    }

    override fun onPongFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
        super.onPongFrame(websocket, frame)
        onPong?.invoke()
    }

    /**
     * Called when an error occurred.
     */
    override fun onError(websocket: WebSocket?, cause: WebSocketException) {
        cqa.i("SocketListener", "Error -->" + cause.message)

    }

    /**
     * Called when a text message has been received.
     */
    override fun onTextMessage(websocket: WebSocket?, text: String?) {
        super.onTextMessage(websocket, text)

        val message = PushMessage.fromJson(JsonParser().parse(text))
        // UrlBuilder reads these same keys back, so the next connection URL carries this frame's
        // time and tag as query parameters.
        PrefsStorage.putString(context,  "TIME_$appId", message.time())
        PrefsStorage.putString(context,  "TAG_$appId", message.tag())

        // Preferences are written before this check, so a frame that arrives with no listener
        // still updates the stored time and tag and is then dropped.
        if (listener == null) {
            cqa.w("SocketListener", "onTextMessage but listener is null (appId=$appId) — RTS frame dropped")
        }
        listener?.onMessage(message)
    }

    override fun onConnected(websocket: WebSocket?, headers: MutableMap<String, MutableList<String>>?) {
        super.onConnected(websocket, headers)

    }

    override fun onDisconnected(websocket: WebSocket?, serverCloseFrame: WebSocketFrame?, clientCloseFrame: WebSocketFrame?, closedByServer: Boolean) {
        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer)
        onDisconnect?.invoke()
    }

}
