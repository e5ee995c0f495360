// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.domain.use_cases.triggers

import java.io.IOException

/** Loads the app's triggers from the chat server, which can't be had. */
class TriggersUseCase {
    fun call(): Unit = throw IOException("the chat service can't be reached")
}
