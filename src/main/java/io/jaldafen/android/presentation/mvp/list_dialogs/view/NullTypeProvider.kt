package io.jaldafen.android.presentation.mvp.list_dialogs.view

// Returns a null content type for any item.
object NullTypeProvider : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
