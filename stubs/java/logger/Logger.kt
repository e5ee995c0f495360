// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package logger

import io.jaldafen.android.core.logging.SdkLogCategory
import io.jaldafen.android.core.logging.SdkLogLevel

fun log(level: SdkLogLevel, category: SdkLogCategory, tag: String, message: String) {
    if (level != SdkLogLevel.NONE) android.util.Log.i(tag, "[$category] $message")
}
