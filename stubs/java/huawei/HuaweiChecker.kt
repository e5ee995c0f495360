// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package huawei

import android.os.Build

object HuaweiChecker {
    fun isHuawei(): Boolean = Build.MANUFACTURER.equals("huawei", ignoreCase = true)
}
