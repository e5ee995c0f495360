// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.lib.network.responses.messages

import org.json.JSONObject

/** A chat message as the server sends it; [sourceJsonData] is its JSON, kept in step by the callers. */
class MessageData(val id: String, var conversation: String, val created: String?) {
    var randomId: String? = null
    var attachments: List<Attachment> = emptyList()
    var sourceJsonData = JSONObject()
    var messageMetaData = MessageMetaData()

    fun sortKey(): String = id

    class MessageMetaData {
        var answerActionId: String? = null
        var replied: Boolean? = null
        var loading = false
    }
}
