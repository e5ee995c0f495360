// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package device

import android.content.Context

object TabletChecker {
    fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600
}
