/*
 * Sorts conversations by numeric lastUpdate, descending; a null or non-numeric value counts as 0.
 */
package io.jaldafen.android.presentation.mvp.list_dialogs.viewmodel

import io.jaldafen.android.lib.network.responses.conversation.DataConversation
import kotlin.comparisons.compareValues

/**
 * Orders conversations by last update, newest first.
 */
class LastUpdateComparator : Comparator<DataConversation> {
    /**
     * o2 is compared first to reverse the order: lastUpdate 200 against 100 gives a negative
     * result, so 200 sorts earlier.
     */
    override fun compare(o1: DataConversation, o2: DataConversation): Int =
        compareValues(
            o2.lastUpdate?.toLongOrNull() ?: 0L,
            o1.lastUpdate?.toLongOrNull() ?: 0L
        )
}
