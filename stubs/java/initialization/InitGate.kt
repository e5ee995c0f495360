// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package initialization

import kotlinx.coroutines.CompletableDeferred

/** Opens once the SDK has connected; operations wait for it. */
object InitGate {
    private val gate = CompletableDeferred<Unit>()
    val instance: InitGate get() = this

    fun isInitialized(): Boolean = gate.isCompleted

    suspend fun awaitInit() = gate.await()

    fun complete() {
        gate.complete(Unit)
    }
}
