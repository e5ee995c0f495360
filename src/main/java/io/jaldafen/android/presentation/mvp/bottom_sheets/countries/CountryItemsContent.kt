/*
 * Renders one row of the lazy country list by index. It looks up that row's country and builds a
 * CountryItem with the shared colors. Clicking the row passes that country to the
 * select-and-dismiss callback.
 */
package io.jaldafen.android.presentation.mvp.bottom_sheets.countries

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import country.CountryEntity

internal class CountryItemsContent(
    private val items: List<CountryEntity>,
    private val textColor: Color,
    private val subColor: Color,
    private val dividerColor: Color,
    private val selectAndDismiss: (CountryEntity) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val country = items[index]
        CountryItem(
            country = country,
            textColor = textColor,
            subColor = subColor,
            dividerColor = dividerColor,
            onClick = remember(selectAndDismiss, country) {
                CountryClickAction(selectAndDismiss, country)
            },
        )
    }
}
