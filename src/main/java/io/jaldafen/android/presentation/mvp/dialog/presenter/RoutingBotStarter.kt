/*
 * Starts the routing bot for a conversation with the chosen branch and answer, then turns off the
 * view model's routing-bot flag. It waits one second before letting the presenter accept another
 * branch selection.
 */
package io.jaldafen.android.presentation.mvp.dialog.presenter

import io.jaldafen.android.core.util.Log
import io.jaldafen.android.domain.use_cases.bot.StartRoutingBotUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class RoutingBotStarter(
    private val botId: String,
    private val branchId: String,
    private val answerBody: String,
    private val randomId: String,
    private val convId: String,
    private val presenter: DialogPresenter
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            StartRoutingBotUseCase.startRoutingBot(
                botId = botId,
                branchId = branchId,
                answerBody = answerBody,
                randomId = randomId,
                convId = convId
            )
            presenter.viewModel.setRoutingBotEnabled(false)
            delay(1000)
        } catch (e: Throwable) {
            Log.e("Conversations", e)
        }
        // Outside the try, so the in-process flag is cleared even when starting fails; in that
        // case the routing-bot flag is left as it was.
        presenter.selectBotBrunchInProcess = false
    }
}
