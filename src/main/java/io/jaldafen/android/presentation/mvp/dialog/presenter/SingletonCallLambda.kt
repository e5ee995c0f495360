/*
 * Coroutine body that only suspends in InitGate.awaitInit and does nothing else.
 */
package io.jaldafen.android.presentation.mvp.dialog.presenter

import initialization.InitGate
import kotlinx.coroutines.CoroutineScope

internal class SingletonCallLambda : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        InitGate.awaitInit()
    }
}
