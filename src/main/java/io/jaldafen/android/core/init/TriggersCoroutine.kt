/*
 * Calls a new TriggersUseCase once and logs any Throwable under the InitCoordinator tag instead of
 * passing it up.
 */
package io.jaldafen.android.core.init

import io.jaldafen.android.core.util.Log
import io.jaldafen.android.domain.use_cases.triggers.TriggersUseCase
import kotlinx.coroutines.CoroutineScope

/** Runs the triggers use case; failures are logged. */
class TriggersCoroutine : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            TriggersUseCase().call()
        } catch (e: Throwable) {
            Log.e("InitCoordinator", e.toString())
        }
    }
}
