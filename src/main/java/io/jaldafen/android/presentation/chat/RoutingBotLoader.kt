/*
 * Loads the routing bot for a conversation and stores it in the view model. It then marks the bot
 * resolved and triggers a rebuild, whether or not loading succeeded.
 */
package io.jaldafen.android.presentation.chat

import io.jaldafen.android.domain.use_cases.bot.loadRoutingBot
import kotlinx.coroutines.CoroutineScope

internal class RoutingBotLoader(
    private val convId: String,
    private val viewModel: ChatViewModel,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val data = loadRoutingBot(convId)
            // When the start brunch has a null or empty conversation, it is given this
            // conversation id.
            data?.bot?.startBrunch?.let { brunch ->
                if (brunch.conversation.isNullOrEmpty()) {
                    brunch.conversation = convId
                }
            }
            viewModel._routingBotData.value = data
        } catch (e: Exception) {
            // A failed load still resolves the routing bot so the chat can be rebuilt without it
        } finally {
            viewModel.routingBotResolved = true
            viewModel.triggerRebuild()
        }
    }
}
