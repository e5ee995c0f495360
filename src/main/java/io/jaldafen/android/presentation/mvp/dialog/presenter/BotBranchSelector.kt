/*
 * Runs as a coroutine body that asks for a bot branch to be selected for one message, skipping the
 * request when the stored message already has an answer action. Every path, whether it skips,
 * succeeds or fails, clears the presenter's selectBotBrunchInProcess flag, so the presenter can
 * take another selection.
 */
package io.jaldafen.android.presentation.mvp.dialog.presenter

import io.jaldafen.android.core.util.Log
import io.jaldafen.android.domain.use_cases.conversations.messages.GetMessageUseCase
import io.jaldafen.android.domain.use_cases.conversations.messages.SelectBotBranchUseCase
import kotlinx.coroutines.CoroutineScope

internal class BotBranchSelector(
    private val messageId: String,
    private val presenter: DialogPresenter,
    private val branchId: String,
    private val answerBody: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val message = GetMessageUseCase.getMessage(messageId)
            // A message that already has an answer action needs no branch selection
            val isNeedSelect = message == null || message.messageMetaData.answerActionId == null
            if (!isNeedSelect) {
                presenter.selectBotBrunchInProcess = false
                return
            }
            try {
                SelectBotBranchUseCase.selectBotBrunch(messageId, branchId, answerBody)
            } catch (e: Throwable) {
                Log.e(presenter.tag, e.toString())
                // When the selection fails, the user sees an error only if the message was not
                // found locally; otherwise the failure is just logged.
                if (message == null) {
                    presenter.viewInterface?.showErrorSomething()
                }
            }
            presenter.selectBotBrunchInProcess = false
        } catch (e: Throwable) {
            Log.e(presenter.tag, e.toString())
            presenter.selectBotBrunchInProcess = false
        }
    }
}
