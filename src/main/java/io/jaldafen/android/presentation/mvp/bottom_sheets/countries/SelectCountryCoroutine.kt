/*
 * Coroutine body that hides the sheet via the shared visibility state, waits 250 ms, then reports
 * the stored country to onCountrySelected.
 */
package io.jaldafen.android.presentation.mvp.bottom_sheets.countries

import androidx.compose.runtime.MutableState
import country.CountryEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class SelectCountryCoroutine(
    private val onCountrySelected: (CountryEntity) -> Unit,
    private val country: CountryEntity,
    private val visibleState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Hide the sheet first, then report the selection after a short delay
        visibleState.value = false
        // If the coroutine is cancelled during the delay, the selection is never reported.
        delay(250L)
        onCountrySelected(country)
    }
}
