package io.jaldafen.android.presentation.mvp.list_dialogs.view

// Provides LazyColumn content types based on a content type function.
class ListItemTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(value: Int): Any? = contentType(items[value])
}
