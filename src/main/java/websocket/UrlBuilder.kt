/*
 * Builds the WebSocket connection URL from a host, the subscribed channels and the time and tag
 * values that SocketListener stored for the app id. Each channel becomes a path segment ending in
 * a slash, and the last slash is trimmed. The stored values are URL-encoded as query parameters.
 */
package websocket

import android.text.TextUtils
import realtime.Channel
import io.jaldafen.android.lib.cqa
import storage.PrefsStorage
import java.net.URLEncoder

abstract class UrlBuilder {

    companion object {

        /**
         * For method "chat", appId "a1" and modifiers ["x"] this returns "chat.a1.x/". For "ping"
         * it returns "ping/". An empty method returns an empty string, adding nothing to the path.
         */
        private fun appendChannel(appId: String, channel: Channel): String {
            var appMethodBuilder = StringBuilder(channel.method())
            if (!TextUtils.isEmpty(appMethodBuilder)) {
// ping method must be without app id name
                if (appMethodBuilder.toString() != "ping") {
                    appMethodBuilder.append(".").append(appId);
                }
// Append Channel Modifiers
                if (channel.hasModifiers()) {
                    for (modifier in channel.modifiers()) {
                        appMethodBuilder.append(".").append(modifier)
                    }
                }
                appMethodBuilder.append("/")
                return appMethodBuilder.toString()
            }
            return ""
        }

        private fun getTimeValue(appId: String): String {
            return PrefsStorage.getString(cqa.getLibComponents().getContext(), "TIME_" + appId)
        }

        private fun getTagValue(appId: String): String {
            return PrefsStorage.getString(cqa.getLibComponents().getContext(), "TAG_" + appId)
        }

        @JvmStatic
        fun buildSocketUrl(host: String, appId: String, channels: ArrayList<Channel>, token: String): String {
            var socketUrl = host
            if (!socketUrl.startsWith("wss:") && !socketUrl.startsWith("ws:")) {
                socketUrl = "wss://$socketUrl"
            }
            if (!socketUrl.endsWith("/", true)) {
                socketUrl = "$socketUrl/"
            }
            var urlBuilder = StringBuilder()
            urlBuilder.append(socketUrl)
            if (!channels.isEmpty()) {
                for (channel in channels) {
                    if (channel.hasModifiers()) {
                        for (point in channel.modifiers()) {
                        }
                    }
                    urlBuilder.append(appendChannel(appId, channel))
                }
                if (channels.size > 0) {
                    urlBuilder.setLength(urlBuilder.length - 1)
                }
            }
            urlBuilder.append("?id_as_string=true&")
            val time = getTimeValue(appId)
            val timeParam = URLEncoder.encode(time, "utf-8")
            // URLEncoder turns spaces into "+", so they are rewritten as "%20". Literal plus signs
            // are already encoded as "%2B" and stay unchanged.
            urlBuilder.append("time=").append(timeParam.replace("+", "%20")).append("&tag=")
            val tag = getTagValue(appId)
            val tagParam = URLEncoder.encode(tag, "utf-8")
            urlBuilder.append(tagParam.replace("+", "%20"))
            return urlBuilder.toString()
        }
    }
}
