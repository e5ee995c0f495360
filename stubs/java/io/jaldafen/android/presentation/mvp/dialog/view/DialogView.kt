// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.presentation.mvp.dialog.view

/** Whether the chat's input takes the user's text. */
enum class InputMod { ENABLED, DISABLED }

/** The chat dialog screen as its presenter drives it. */
interface DialogView {
    fun showErrorSomething()
    fun showErrorSendMessage()
    fun hideLoading()
    fun hideLoadError()
    fun enableInput()
    fun updateHint(hint: String?)
    fun setInputMod(mode: InputMod)
}
