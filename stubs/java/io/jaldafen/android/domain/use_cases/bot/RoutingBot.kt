// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.domain.use_cases.bot

import io.jaldafen.android.lib.unreachable

/** The routing bot of the app as the server describes it; [found] is false when there is none. */
class RoutingBotData(val bot: Bot?, val found: Boolean?) {
    class Bot(val startBrunch: Brunch?)
    class Brunch(var conversation: String?)
}

/** Loads the routing bot of a conversation from the chat server, which can't be had. */
suspend fun loadRoutingBot(conversationId: String): RoutingBotData? = unreachable()

object RoutingBotUseCase {
    suspend fun loadRoutingBot(botId: String?): RoutingBotData? = unreachable()
}

object StartRoutingBotUseCase {
    suspend fun startRoutingBot(botId: String, branchId: String, answerBody: String, randomId: String, convId: String): Unit = unreachable()
}
