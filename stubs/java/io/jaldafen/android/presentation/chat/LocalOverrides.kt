// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.presentation.chat

/** The chat's items with the user's answers, votes and contact submits that the server has not sent back yet. */
internal object LocalOverrides {
    class Phase(val items: List<ChatItem>, val voteUpgrades: Map<String, Int>, val contactUpgrades: Map<String, SubmitState>)

    /** Local state wins where the server has none; state the server already has is handed back as an upgrade. */
    fun applyLocalOverrides(
        mappedItems: List<ChatItem>,
        localBotAnswers: Map<String, String>,
        localVoteStates: Map<String, Int>,
        localContactStates: Map<String, SubmitState>,
        typingItem: ChatItem.TypingIndicatorItem?,
    ): Phase {
        val voteUpgrades = mutableMapOf<String, Int>()
        val contactUpgrades = mutableMapOf<String, SubmitState>()
        val items = mappedItems.map { item ->
            when {
                item is ChatItem.BotOptions && item.answer == null && item.messageId in localBotAnswers ->
                    item.copy(answer = localBotAnswers[item.messageId])
                item is ChatItem.Vote && item.rating != null -> item.also { voteUpgrades[it.messageId] = item.rating }
                item is ChatItem.Vote -> item.copy(rating = localVoteStates[item.messageId])
                item is ChatItem.Message && item.content is MessageContent.ContactInputContent -> {
                    val content = item.content
                    if (content.state is SubmitState.Submitted) contactUpgrades[item.id] = content.state
                    val local = localContactStates[item.id]
                    if (local != null && content.state == SubmitState.Idle) item.copy(content = content.copy(state = local)) else item
                }
                else -> item
            }
        }
        return Phase(if (typingItem == null) items else items + typingItem, voteUpgrades, contactUpgrades)
    }
}
