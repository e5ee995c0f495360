/*
 * Sends a vote on a message and settles it: a true result marks voting done, while a throw or a
 * false result goes to wrongVoting.
 */
package io.jaldafen.android.presentation.mvp.dialog.presenter

import io.jaldafen.android.core.util.Log
import io.jaldafen.android.domain.use_cases.user.MessageVotingUseCase
import kotlinx.coroutines.CoroutineScope

class VoteMessageCoroutine(
    private val messageId: String,
    private val vote: Int,
    private val presenter: DialogPresenter,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val voted = try {
            MessageVotingUseCase.sendVoteOperator(messageId, vote)
        } catch (e: Throwable) {
            MessageVotingUseCase.wrongVoting(messageId)
            return
        }
        if (voted) {
            try {
                MessageVotingUseCase.doneVoting(messageId, vote)
            } catch (e: Throwable) {
                // A failure to record a completed vote is only logged, not turned into a wrong
                // vote.
                Log.e(presenter.tag, e)
            }
        } else {
            MessageVotingUseCase.wrongVoting(messageId)
        }
    }
}
