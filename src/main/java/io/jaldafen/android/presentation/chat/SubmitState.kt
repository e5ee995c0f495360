package io.jaldafen.android.presentation.chat

/**
 * Submission state of a contact input bubble.
 */
internal sealed class SubmitState {
    data object Idle : SubmitState()
    data object Submitting : SubmitState()
    /** [value] is the submitted input. */
    data class Submitted(val value: String) : SubmitState()
}
