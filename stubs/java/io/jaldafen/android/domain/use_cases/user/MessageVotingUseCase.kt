// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.domain.use_cases.user

import java.io.IOException

/** Sends a message's rating to the chat server (which can't be had) and keeps each message's vote state. */
object MessageVotingUseCase {
    /** Message id to the vote that was accepted; a failed vote is dropped so it can be given again. */
    val votes = mutableMapOf<String, Int>()

    fun sendVoteOperator(messageId: String, vote: Int, comment: String? = null): Boolean =
        throw IOException("the chat service can't be reached (message $messageId)")

    fun doneVoting(messageId: String, vote: Int) {
        votes[messageId] = vote
    }

    fun doneVotingComment(messageId: String, vote: Int) {
        votes[messageId] = vote
    }

    fun wrongVoting(messageId: String) {
        votes.remove(messageId)
    }
}
