/*
 * Wraps a chosen country and a select-and-dismiss callback into a no-argument click handler.
 */
package io.jaldafen.android.presentation.mvp.bottom_sheets.countries

import country.CountryEntity

internal class CountryClickAction(
    private val selectAndDismiss: (CountryEntity) -> Unit,
    private val country: CountryEntity,
) : () -> Unit {
    override fun invoke() {
        selectAndDismiss(country)
    }
}
