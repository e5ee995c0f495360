/*
 * Draws the lazy-list row that opens the history section, with a themed divider across the free
 * width and the label at its right end. The receiver scope is ignored, and only the dark-mode flag
 * captured at construction changes how it looks.
 */
package io.jaldafen.android.presentation.mvp.list_dialogs.view

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.jaldafen.android.R
import io.jaldafen.android.presentation.ui.ListDialogTheme

/** Section header: a divider followed by the history section label. */
class HistorySectionHeaderContent(private val isDark: Boolean) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the divider whatever width is left after the spacer and the label,
            // so the line shrinks to fit the label.
            HorizontalDivider(
                modifier = Modifier.weight(1f),
                thickness = 1.dp,
                color = ListDialogTheme.divider(isDark)
            )
            // A fixed 12dp gap keeps the label clear of the divider's end.
            Spacer(Modifier.width(12.dp))
            // The label color is the same in both themes, and only the divider follows isDark.
            Text(
                text = stringResource(R.string.list_history_section),
                color = ListDialogTheme.sectionLabel,
                fontSize = 12.sp
            )
        }
    }
}
