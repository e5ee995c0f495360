/*
 * Adapts a per-country key function to an index-based lookup, returning the key for the item at
 * that index.
 */
package io.jaldafen.android.presentation.mvp.bottom_sheets.countries

import country.CountryEntity

internal class ItemKeyLambda(
    private val key: (CountryEntity) -> Any?,
    private val items: List<CountryEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
