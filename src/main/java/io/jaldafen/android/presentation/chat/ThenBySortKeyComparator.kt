/*
 * Wraps a given comparator and breaks its ties by sortKey, larger keys first. Any nonzero result
 * from the wrapped comparator is returned unchanged.
 */
package io.jaldafen.android.presentation.chat

import io.jaldafen.android.lib.network.responses.messages.MessageData

internal class ThenBySortKeyComparator(
    private val thenByDescending: Comparator<MessageData>,
) : Comparator<MessageData> {
    override fun compare(
        first: MessageData,
        second: MessageData
    ): Int {
        var result = thenByDescending.compare(first, second)
        if (result == 0) {
            result = compareValues(second.sortKey(), first.sortKey())
        }
        return result
    }
}
