/*
 * Orders countries by the natural ordering of their name, compared with compareValues.
 */
package io.jaldafen.android.presentation.mvp.bottom_sheets.countries

import country.CountryEntity

internal class CountryNameComparator : Comparator<CountryEntity> {
    override fun compare(
        a: CountryEntity,
        b: CountryEntity,
    ): Int = compareValues(a.name, b.name)
}
