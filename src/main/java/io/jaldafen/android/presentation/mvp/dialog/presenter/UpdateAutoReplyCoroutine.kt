/*
 * Applies an auto-reply choice to a message by storing it as a property of the current user. It
 * then records the result through updateAutoReplay and in the message's metadata through
 * updateAutoReplayLocal. The value returned by setUserProperty becomes the replied flag used for
 * both updates. If the message or current user is missing, the block stops quietly. If any step of
 * the first phase throws, the message is re-read and marked with a warning status, and errors in
 * that recovery are swallowed.
 */
package io.jaldafen.android.presentation.mvp.dialog.presenter

import io.jaldafen.android.domain.use_cases.conversations.messages.GetMessageUseCase
import io.jaldafen.android.domain.use_cases.conversations.messages.MessageUpdateUseCase
import io.jaldafen.android.domain.use_cases.user.GetCurrentUserUseCase
import io.jaldafen.android.domain.use_cases.user.SetUserPropertyUseCase
import kotlinx.coroutines.CoroutineScope

import java.util.Locale

class UpdateAutoReplyCoroutine(
    private val messageId: String,
    private val type: String,
    private val value: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val replied = try {
            val message = GetMessageUseCase.getMessage(messageId) ?: return
            MessageUpdateUseCase.updateAutoReplayLoading(message.id, false)
            val currentUser = GetCurrentUserUseCase.getCurrentUser() ?: return
            SetUserPropertyUseCase.setUserProperty(currentUser.id, type, value)
        } catch (e: Throwable) {
            // Mark the message with a warning status if it can still be loaded
            val message = runCatching { GetMessageUseCase.getMessage(messageId) }.getOrNull()
            if (message?.id != null) {
                runCatching {
                    MessageUpdateUseCase.updateStatusMessage(
                        message, "WARNING".lowercase(Locale.getDefault())
                    )
                }
            }
            return
        }
        // Failures from here on are not caught and reach the caller.
        MessageUpdateUseCase.updateAutoReplay(messageId, replied)
        val message = GetMessageUseCase.getMessage(messageId)
        if (message?.messageMetaData != null) {
            val metaData = message.messageMetaData
            metaData?.replied = replied
            metaData?.loading = false
            message.messageMetaData = metaData
            MessageUpdateUseCase.updateAutoReplayLocal(message)
        }
    }
}
