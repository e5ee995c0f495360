// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.domain.use_cases.user

import android.content.Context
import prefs.PreferenceKeys
import storage.PrefsStorage

/** Keeps the id of a user the server already knows. */
fun saveAuthedUserIdUseCase(userId: String, uid: String, context: Context) {
    PrefsStorage.putString(context, PreferenceKeys.USER_ID, userId.ifEmpty { uid })
}

fun getUserAgent(): String = System.getProperty("http.agent").orEmpty()
