/*
 * Composable lambda that shows the search hint string resource as 16 sp text in subColor.
 */
package io.jaldafen.android.presentation.mvp.bottom_sheets.countries

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import io.jaldafen.android.R

internal class SearchHintText(
    private val subColor: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The string is resolved from resources during composition, so it follows the current
        // locale.
        Text(
            text = stringResource(R.string.cq_search_hint),
            color = subColor,
            fontSize = 16.sp,
        )
    }
}
