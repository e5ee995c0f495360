/*
 * Runs an optional Runnable when invoked and does nothing if none was given; the scope is unused.
 */
package io.jaldafen.android.data.service

import kotlinx.coroutines.CoroutineScope

internal class RunOnCompleteLambda(
    private val onComplete: Runnable?
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        if (onComplete == null)
            return
        onComplete.run()
    }
}
