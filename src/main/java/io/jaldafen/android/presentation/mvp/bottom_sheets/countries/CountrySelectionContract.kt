/*
 * Activity result contract that starts CountriesBottomSheetSdkActivity and reads the selected
 * country back from its result intent.
 */
package io.jaldafen.android.presentation.mvp.bottom_sheets.countries

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.result.contract.ActivityResultContract
import country.CountryEntity

internal class CountrySelectionContract : ActivityResultContract<String, CountryEntity?>() {
    override fun createIntent(context: Context, input: String): Intent =
        Intent(context, CountriesBottomSheetSdkActivity::class.java)

    /**
     * Only a RESULT_OK result yields a country; any other result code gives null.
     */
    @Suppress("DEPRECATION")
    override fun parseResult(resultCode: Int, intent: Intent?): CountryEntity? =
        if (resultCode == Activity.RESULT_OK) {
            // From API 33 the typed getSerializableExtra overload is used. Older versions use the
            // deprecated untyped call plus a cast, which the suppression covers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent?.getSerializableExtra(
                    "SELECTED_COUNTRY",
                    CountryEntity::class.java,
                )
            } else {
                intent?.getSerializableExtra(
                    "SELECTED_COUNTRY",
                ) as CountryEntity
            }
        } else null
}
