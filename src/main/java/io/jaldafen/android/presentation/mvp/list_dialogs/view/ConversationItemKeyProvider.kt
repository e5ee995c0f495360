package io.jaldafen.android.presentation.mvp.list_dialogs.view

// Provides stable keys for LazyColumn items based on a key function.
class ConversationItemKeyProvider(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(value: Int): Any? = key(items[value])
}
