/*
 * Composable lambda that draws the search drawable as a 20 dp icon tinted with subColor.
 */
package io.jaldafen.android.presentation.mvp.bottom_sheets.countries

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import io.jaldafen.android.R

internal class SearchIcon(
    private val subColor: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // With a null contentDescription, accessibility services treat the icon as decorative and
        // skip it.
        Icon(
            painter = painterResource(R.drawable.ic_cq_search),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = subColor,
        )
    }
}
