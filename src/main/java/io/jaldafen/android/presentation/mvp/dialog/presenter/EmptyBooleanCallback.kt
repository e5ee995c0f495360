/*
 * A Boolean callback that ignores both the result and any failure.
 */
package io.jaldafen.android.presentation.mvp.dialog.presenter

import io.jaldafen.android.Callback

internal class EmptyBooleanCallback : Callback<Boolean> {
    override fun onResponse(data: Boolean?) {}
    override fun onFailure(throwable: Throwable) {}
}
