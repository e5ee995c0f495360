/*
 * Same shape as the save icon, but draws the share drawable, tinted with iconTint and without any
 * content description.
 */
package io.jaldafen.android.lib.full_image_view.view

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import io.jaldafen.android.R

internal fun ShareIconContent(
    iconTint: Color
): @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_cq_lib_share),
        contentDescription = null,
        tint = iconTint
    )
}
