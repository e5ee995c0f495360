/*
 * Sends a vote and comment for one message. On success it reports through doneVotingComment; if
 * the send returns false or throws, it reports through wrongVoting.
 */
package io.jaldafen.android.presentation.mvp.dialog.presenter

import io.jaldafen.android.domain.use_cases.user.MessageVotingUseCase

import kotlinx.coroutines.CoroutineScope

class SendVoteCoroutine(
        private val messageId: String,
        private val vote: Int,
        private val comment: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val isSent: Boolean
        try {
            isSent = MessageVotingUseCase.sendVoteOperator(messageId, vote, comment)
        } catch (th: Throwable) {
            MessageVotingUseCase.wrongVoting(messageId)
            return
        }
        if (isSent) {
            MessageVotingUseCase.doneVotingComment(messageId, vote)
        } else {
            MessageVotingUseCase.wrongVoting(messageId)
        }
    }
}
