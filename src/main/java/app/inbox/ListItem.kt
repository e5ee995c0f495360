/*
 * A row wraps either one conversation or several grouped under one operator.
 */
package app.inbox

// One row in the conversation list
sealed class ListItem {
    data class Single(val conversation: ConversationUiItem) : ListItem()

    /**
     * isExpanded holds whether the group is open.
     */
    data class Group(
        val operatorId: String,
        val operatorName: String?,
        val operatorAvatarUrl: String?,
        val conversations: List<ConversationUiItem>,
        val isExpanded: Boolean,
    ) : ListItem()
}
