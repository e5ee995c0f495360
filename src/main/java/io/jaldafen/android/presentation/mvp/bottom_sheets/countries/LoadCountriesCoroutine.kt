/*
 * Builds the country list from the regions the phone-number library supports. Each region code is
 * mapped to a CountryEntity with the same PhoneNumberUtil instance, and the results are sorted by
 * name.
 */
package io.jaldafen.android.presentation.mvp.bottom_sheets.countries

import android.content.Context
import country.CountryEntity
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import kotlinx.coroutines.CoroutineScope
import mappers.toCountryEntity

internal class LoadCountriesCoroutine(
    private val context: Context,
) : suspend (CoroutineScope) -> List<CountryEntity> {
    override suspend fun invoke(scope: CoroutineScope): List<CountryEntity> {
        // A new PhoneNumberUtil is created on each call.
        val phoneNumberUtil = PhoneNumberUtil.createInstance(context)

        return phoneNumberUtil
            .supportedRegions
            .map { it.toCountryEntity(phoneNumberUtil) }
            .sortedWith(CountryNameComparator())
    }
}
