/*
 * Load status flags, whose defaults describe a page still loading.
 */
package io.jaldafen.android.lib.full_image_view.view

data class PageState(
    val isLoading: Boolean = true,
    val hasError: Boolean = false,
    val hasDrawable: Boolean = false
)
