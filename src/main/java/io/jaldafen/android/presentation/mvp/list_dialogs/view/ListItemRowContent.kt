/*
 * Feeds a list of ListItem values into a lazy list's indexed item slot. For each index it hands
 * one row, the shared theme values and the callbacks to ListItemRow.
 */
package io.jaldafen.android.presentation.mvp.list_dialogs.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import app.inbox.ListItem

// Lazy list item content rendering the row at the given index.
class ListItemRowContent(
    private val items: List<ListItem>,
    private val isDark: Boolean,
    private val accentColor: Color,
    private val onItemClick: (ListItem) -> Unit,
    private val onToggleGroup: (ListItem) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below items.size, so the lazy list's item count has to come from this
        // same list.
        ListItemRow(
            item = items[index],
            isDark = isDark,
            accentColor = accentColor,
            onItemClick = onItemClick,
            onToggleGroup = onToggleGroup
        )
    }
}
