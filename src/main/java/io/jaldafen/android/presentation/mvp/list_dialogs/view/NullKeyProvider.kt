package io.jaldafen.android.presentation.mvp.list_dialogs.view

// Returns null for any item.
object NullKeyProvider : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
