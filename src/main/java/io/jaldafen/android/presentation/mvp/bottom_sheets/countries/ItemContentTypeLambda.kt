/*
 * Adapts a per-country content-type function to an index-based lookup into items. An index outside
 * items throws.
 */
package io.jaldafen.android.presentation.mvp.bottom_sheets.countries

import country.CountryEntity

internal class ItemContentTypeLambda(
    private val contentType: (CountryEntity) -> Any?,
    private val items: List<CountryEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
