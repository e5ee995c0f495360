package io.jaldafen.android.presentation.chat

import io.jaldafen.android.lib.network.responses.messages.MessageData

// Newest first; a missing or non-numeric creation time counts as 0
internal class MessageCreatedComparator : Comparator<MessageData> {
    override fun compare(first: MessageData, second: MessageData): Int = compareValues(
        second.created?.toLongOrNull() ?: 0L,
        first.created?.toLongOrNull() ?: 0L
    )
}
