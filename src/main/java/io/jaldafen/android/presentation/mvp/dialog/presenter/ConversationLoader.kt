/*
 * Loads one conversation by id in a coroutine and refreshes the dialog input from it. The hint is
 * cleared, the presenter updates its input from the conversation when one is found, and the view
 * then gets the presenter's current input mode. Failures are only logged.
 */
package io.jaldafen.android.presentation.mvp.dialog.presenter

import io.jaldafen.android.core.util.Log
import io.jaldafen.android.domain.use_cases.conversations.GetConversationUseCase
import kotlinx.coroutines.CoroutineScope

internal class ConversationLoader(
    private val convId: String,
    private val presenter: DialogPresenter
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val conversation = GetConversationUseCase.getConversationSuspend(convId)
            presenter.viewInterface?.updateHint(null)
            if (conversation != null)
                presenter.updateInput(conversation)
            // Also runs when no conversation comes back, reapplying the mode the presenter already
            // holds.
            presenter.viewInterface?.setInputMod(presenter.currentInputMod)
        } catch (e: Throwable) {
            Log.e("Conversations", e)
        }
    }
}
