// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.presentation.chat

/** One row of the chat's message list. */
internal sealed class ChatItem {
    data class DateDivider(val date: String) : ChatItem()

    /** [name] and [avatarUrl] of whoever is typing. */
    data class TypingIndicatorItem(val name: String?, val avatarUrl: String?) : ChatItem()

    data class Message(val id: String, val direction: MessageDirection, val sender: Sender?, val content: MessageContent) : ChatItem()

    /** A bot's answer options; [answer] is the one given, if any. */
    data class BotOptions(val messageId: String, val options: List<BotOption>, val answer: String? = null) : ChatItem()

    /** A rating request; [rating] is the rating given, if any. */
    data class Vote(val messageId: String, val rating: Int? = null) : ChatItem()
}

enum class MessageDirection { INCOMING, OUTGOING }

data class BotOption(val id: String, val text: String)

/** What the user does in the chat's list. */
internal sealed class ChatEvent {
    data class BotOptionSelected(val messageId: String, val option: BotOption) : ChatEvent()
    data class VoteRatingSelected(val messageId: String, val rating: Int) : ChatEvent()
    data class VoteCommentSubmitted(val messageId: String, val rating: Int, val comment: String) : ChatEvent()
}

/** What the chat screen shows. */
internal sealed class ChatState {
    data object Loading : ChatState()
    data class LoadedState(val items: List<ChatItem>) : ChatState()
}

/** The kind of value a contact prompt asks for. */
enum class InputType { EMAIL, PHONE }

/** A message's attachment as the chat shows it. */
sealed class Attachment2 {
    data class VoiceAttachment(val url: String) : Attachment2()
}
