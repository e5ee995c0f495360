/*
 * After a 100 ms pause, hides the view's load error and loading state and enables input; calls are
 * skipped when no view is attached.
 */
package io.jaldafen.android.presentation.mvp.dialog.presenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DelayedInputEnabler(
    private val presenter: DialogPresenter
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(100)
        presenter.viewInterface?.hideLoadError()
        presenter.viewInterface?.hideLoading()
        presenter.viewInterface?.enableInput()
    }
}
