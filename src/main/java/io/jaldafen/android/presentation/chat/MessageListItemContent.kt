/*
 * Draws one chat row in a lazy list, choosing the composable by the item's subtype: date divider,
 * typing indicator, message bubble, bot options or vote card. A message looks at its neighbours in
 * the full item list to decide whether it joins a group above or below. Bot-option and vote rows
 * wrap the shared event callback in per-item callbacks. These are remembered and rebuilt only when
 * the callback or the item changes. Each branch sits in its own keyed group, so rows of different
 * kinds do not reuse each other's slots.
 */
package io.jaldafen.android.presentation.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

internal class MessageListItemContent(
    private val chatItem: ChatItem,
    private val isDark: Boolean,
    private val accentColor: Color,
    private val items: List<ChatItem>,
    private val index: Int,
    private val onEvent: (ChatEvent) -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // This is the same skip rule as the loading row: masked flags of 16 with a skipping
        // composer keep the earlier output.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1266142834,
                    changed,
                    -1,
                    "io.jaldafen.android.presentation.chat.MessageList.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MessageList.kt:243)"
                )
            }
            // Each branch opens a group with its own key and closes it before leaving. Switching
            // an item's kind then drops the old branch's slots instead of misreading them.
            if (this.chatItem is ChatItem.DateDivider) {
                composer.startReplaceableGroup(-1287515505)
                DateDividerItem(this.chatItem, this.isDark, composer, 0)
                composer.endReplaceableGroup()
            } else if (this.chatItem is ChatItem.TypingIndicatorItem) {
                composer.startReplaceableGroup(-1287512512)
                TypingIndicatorItem(this.chatItem, this.isDark, this.accentColor, composer, 0)
                composer.endReplaceableGroup()
            } else if (this.chatItem is ChatItem.Message) {
                composer.startReplaceableGroup(-1258029190)
                // getOrNull yields null at the edges. At index 0 the previous item is null, and at
                // the last index the next one is, so the matching grouping flag is false.
                val prev =
                    this.items.getOrNull(this.index - 1)
                val next =
                    this.items.getOrNull(this.index + 1)
                // Incoming neighbours with the same sender avatar are drawn as one group
                val isConsecutiveWithNext =
                    next is ChatItem.Message && (next.direction == MessageDirection.INCOMING && next.sender?.avatarUrl == this.chatItem.sender?.avatarUrl)
                // Only the neighbour's direction is checked, not this item's. Two messages whose
                // avatars are both null still match, because null equals null.
                val isConsecutiveWithPrev =
                    prev is ChatItem.Message && (prev.direction == MessageDirection.INCOMING && prev.sender?.avatarUrl == this.chatItem.sender?.avatarUrl)
                MessageBubble(
                    this.chatItem,
                    this.accentColor,
                    this.isDark,
                    this.onEvent,
                    isConsecutiveWithNext,
                    isConsecutiveWithPrev,
                    null,
                    composer,
                    0,
                    64
                )
                composer.endReplaceableGroup()
            } else if (this.chatItem is ChatItem.BotOptions) {
                composer.startReplaceableGroup(-1287460033)
                val chatItem = this.chatItem
                val accentColor = this.accentColor
                val isDark = this.isDark
                // Cached callback, recreated only when onEvent or the item changes
                composer.startReplaceableGroup(-1633490746)
                // The non-short-circuit or makes both changed calls run on every pass, so each
                // records its current value for the next comparison.
                val invalid = (composer.changed(this.onEvent) or composer.changed(this.chatItem))
                val onEvent = this.onEvent
                var item = this.chatItem
                // Composer.Empty marks a slot with nothing stored yet, as on first composition,
                // which also forces the callback to be built.
                var cached = composer.rememberedValue()
                if (invalid || cached == Composer.Empty) {
                    // The callback captures local copies rather than the object. The cast cannot
                    // fail because this branch runs only for BotOptions, and it pairs the chosen
                    // option with the item's message id.
                    cached = { option: BotOption ->
                        onEvent(
                            ChatEvent.BotOptionSelected(
                                (item as ChatItem.BotOptions).messageId,
                                option
                            )
                        )
                    }
                    composer.updateRememberedValue(cached)
                }
                // The remembered slot is untyped, so it is cast back to the callback shape stored
                // above.
                val onOptionSelected = cached as Function1<BotOption, Unit>
                composer.endReplaceableGroup()
                BotOptionsGroupItem(chatItem, accentColor, isDark, onOptionSelected, null, composer, 0, 16)
                composer.endReplaceableGroup()
            } else if (this.chatItem is ChatItem.Vote) {
                composer.startReplaceableGroup(-1287452186)
                val chatItem = this.chatItem
                val isDark = this.isDark
                val accentColor = this.accentColor
                composer.startReplaceableGroup(-1633490746)
                var invalid = (composer.changed(this.onEvent) or composer.changed(this.chatItem))
                val onEvent = this.onEvent
                var item = this.chatItem
                var cached = composer.rememberedValue()
                if (invalid || cached == Composer.Empty) {
                    cached = { rating: Int ->
                        onEvent(
                            ChatEvent.VoteRatingSelected(
                                (item as ChatItem.Vote).messageId,
                                rating
                            )
                        )
                    }
                    composer.updateRememberedValue(cached)
                }
                val onRatingSelected = cached as Function1<Int, Unit>
                composer.endReplaceableGroup()
                // The comment-submission callback gets its own sibling group with the same key.
                // Its position after the first group keeps their stored values apart.
                composer.startReplaceableGroup(-1633490746)
                // The changed checks run again here because each group compares against its own
                // stored values.
                invalid = (composer.changed(this.onEvent) or composer.changed(this.chatItem))
                val onEvent2 = this.onEvent
                var item2 = this.chatItem
                cached = composer.rememberedValue()
                if (invalid || cached == Composer.Empty) {
                    cached = { rating: Int, comment: String ->
                        onEvent2(
                            ChatEvent.VoteCommentSubmitted(
                                (item2 as ChatItem.Vote).messageId,
                                rating,
                                comment
                            )
                        )
                    }
                    composer.updateRememberedValue(cached)
                }
                val onCommentSubmitted = cached as Function2<Int, String, Unit>
                composer.endReplaceableGroup()
                VoteCardItem(
                    chatItem,
                    isDark,
                    accentColor,
                    onRatingSelected,
                    onCommentSubmitted,
                    null,
                    composer,
                    0,
                    32
                )
                composer.endReplaceableGroup()
            } else {
                // This is reached only by a ChatItem subtype that none of the branches above
                // tests. The empty group keeps groups balanced before the exception is thrown.
                composer.startReplaceableGroup(-1287515497)
                composer.endReplaceableGroup()
                throw NoWhenBranchMatchedException()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
