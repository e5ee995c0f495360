/*
 * Loading, failure with an error type, emptiness, or content split into recent and history row
 * lists.
 */
package app.inbox

// What the conversation list shows
sealed class ListState {
    data object Loading : ListState()

    data class Error(val type: ErrorType) : ListState()

    data object Empty : ListState()

    data class Content(
        val recentItems: List<ListItem>,
        val historyItems: List<ListItem>,
    ) : ListState()
}
