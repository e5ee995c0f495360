/*
 * Finds the user's last unread popups, waits two seconds, then saves each one through
 * SavePopUpUseCase, logging failures under the InitCoordinator tag.
 */
package io.jaldafen.android.core.init

import io.jaldafen.android.core.util.Log
import io.jaldafen.android.domain.use_cases.conversations.LastUnreadPopupUseCase
import io.jaldafen.android.domain.use_cases.popup.SavePopUpUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import io.jaldafen.android.lib.models.User as UserEntity

/** Saves the user's unread popups after a short delay; failures are logged. */
class PopupSyncCoroutine(
    private val userEntity: UserEntity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val unreadPopupMessages = LastUnreadPopupUseCase.findLastUnreadPopup(userEntity)
                ?: emptyList()
            delay(2000)
            for (message in unreadPopupMessages) {
                // Each save has its own try, so a popup that fails is logged and the remaining
                // popups are still saved.
                try {
                    SavePopUpUseCase.saveNewPopUp(message)
                } catch (e: Throwable) {
                    Log.e("InitCoordinator", e.toString())
                }
            }
        } catch (e: Throwable) {
            Log.e("InitCoordinator", e.toString())
        }
    }
}
