/*
 * Creates the welcome message from the saved settings and waits one second. It then looks up the
 * routing bot for the view model's bot id and stores whether it is enabled in the view model.
 * Failures are logged and leave the flag unchanged.
 */
package io.jaldafen.android.presentation.mvp.dialog.presenter

import io.jaldafen.android.core.util.Log
import io.jaldafen.android.domain.use_cases.bot.RoutingBotUseCase
import io.jaldafen.android.domain.use_cases.conversations.messages.WelcomeMessageUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import models.SavedMessage

internal class RoutingBotChecker(
    private val settings: SavedMessage,
    private val presenter: DialogPresenter
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            WelcomeMessageUseCase.createWelcomeMessage(settings)
            delay(1000)
            val loadRoutingBot = presenter.viewModel.botId.let {
                RoutingBotUseCase.loadRoutingBot(it)
            }
            // Enabled only when the result exists, has a bot, and found is not false; a null found
            // still counts as enabled.
            val enabled = loadRoutingBot != null && loadRoutingBot.bot != null && loadRoutingBot.found != false
            presenter.viewModel.setRoutingBotEnabled(enabled)
        } catch (e: Throwable) {
            Log.e("Conversations", e)
        }
    }
}
