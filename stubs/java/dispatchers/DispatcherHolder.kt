// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package dispatchers

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object DispatcherHolder {
    /** Where results are handed back to the app. */
    val dispatcher: CoroutineDispatcher get() = Dispatchers.Main
    val ioDispatcher: CoroutineDispatcher get() = Dispatchers.IO

    object IoDispatcherProvider {
        fun dispatcher(): CoroutineDispatcher = Dispatchers.IO
        fun provide(): CoroutineDispatcher = Dispatchers.IO
    }
}
