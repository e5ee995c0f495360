/*
 * Splits conversations into recent ones, each shown singly on top, and older ones merged below
 * into per-operator groups whose expansion follows the given id set.
 */
package io.jaldafen.android.presentation.mvp.list_dialogs.viewmodel

import app.inbox.ConversationUiItem
import app.inbox.ListItem
import app.inbox.ListState

/**
 * Builds the list items for the conversation list screen
 */
object ConversationListBuilder {

    fun build(
        conversations: List<ConversationUiItem>,
        expandedGroupIds: Set<String>
    ): ListState {
        // An empty input yields Empty, not Content with two empty lists.
        if (conversations.isEmpty()) return ListState.Empty

        val topConversations = conversations.filter { it.isRecent }

        val bottomConversations = conversations.filter { !it.isRecent }

        val topItems = topConversations.map { ListItem.Single(it) }

        // Older conversations are grouped by their last operator; those without one stay separate
        val bottomItems = bottomConversations
            .groupBy { it.lastAdminId ?: "no_operator_${it.id}" }
            .values
            .flatMap { group ->
                if (group.size == 1) {
                    // A lone conversation, including any without an operator, stays Single; e.g.
                    // operators A, A, B give Group(A, two items) then Single(B), in first-seen
                    // order.
                    listOf(ListItem.Single(group.first()))
                } else {
                    val adminId = group.first().lastAdminId!!
                    // Name and avatar come from the group's first conversation; expansion state
                    // comes from the caller's set.
                    listOf(
                        ListItem.Group(
                            operatorId = adminId,
                            operatorName = group.first().adminName,
                            operatorAvatarUrl = group.first().adminAvatarUrl,
                            conversations = group,
                            isExpanded = adminId in expandedGroupIds
                        )
                    )
                }
            }

        return ListState.Content(topItems, bottomItems)
    }
}
