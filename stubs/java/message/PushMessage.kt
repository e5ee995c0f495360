// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package message

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** A realtime frame; time and tag mark the position to resume from. */
class PushMessage(val json: JsonObject) {
    fun time(): String = json.get("time")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
    fun tag(): String = json.get("tag")?.takeIf { !it.isJsonNull }?.asString.orEmpty()

    companion object {
        fun fromJson(element: JsonElement): PushMessage =
            PushMessage(if (element.isJsonObject) element.asJsonObject else JsonObject())
    }
}
