package io.jaldafen.android.core.init

import initialization.InitGate
import io.jaldafen.android.core.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Runs SDK operations once the init gate is open: each operation waits for the gate, then runs.
 */
object OperationQueue {

    private const val TAG = "OperationQueue"

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /** Cancels all pending and future enqueue() operations. */
    fun cancelAll() = scope.coroutineContext.cancel()

    /** Launches block once the init gate is open; errors are logged. */
    fun enqueue(block: Runnable) {
        scope.launch {
            try {
                InitGate.awaitInit()
                block.run()
            } catch (e: CancellationException) {
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    /** For suspend calls: wait for the gate, then run. */
    suspend fun <T> execute(block: suspend () -> T): T {
        InitGate.awaitInit()
        return block()
    }
}
