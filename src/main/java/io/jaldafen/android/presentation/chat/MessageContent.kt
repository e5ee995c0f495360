package io.jaldafen.android.presentation.chat

/**
 * Content of a chat message, one subclass per kind of content. Sealed so
 * `when` over it is exhaustive.
 */
internal sealed class MessageContent {

    /** Plain text body with its attachments (none by default). */
    data class TextContent(
        val body: String,
        val attachments: List<Attachment2> = emptyList(),
    ) : MessageContent()

    /** Prompt asking the user for contact data. [body] is the prompt,
     *  [placeholder] the optional input hint and [inputType] the kind of
     *  value asked for. */
    data class ContactInputContent(
        val body: String,
        val placeholder: String?,
        val inputType: InputType,
        /** The submit state; idle by default. */
        val state: SubmitState = SubmitState.Idle,
    ) : MessageContent()

    data class ArticleLinkContent(
        val name: String,
        val shortDescription: String?,
        val url: String,
    ) : MessageContent()

    /** Content of an unrecognised type. Keeps the raw type string. */
    data class UnknownContent(val rawType: String?) : MessageContent()
}
