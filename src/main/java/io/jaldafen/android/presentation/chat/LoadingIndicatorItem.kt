/*
 * Draws a lazy-list row holding a small centred spinner in the given accent colour, full row width
 * with vertical padding. The colour is fixed when the object is built, so a different colour needs
 * a new instance.
 */
package io.jaldafen.android.presentation.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class LoadingIndicatorItem(
    private val accentColor: Color,
) : Function3<
        LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Keeps the earlier output when the flags masked with 17 equal 16 and the composer allows
        // skipping. For example, changed = 16 skips, while 17 or 0 runs the body.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    47191873,
                    changed,
                    -1,
                    "io.jaldafen.android.presentation.chat.MessageList.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MessageList.kt:283)"
                )
            }
            Box(
                modifier = Modifier.fillMaxWidth()
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = accentColor,
                    strokeWidth = 2.dp
                )
            }
            // Closes the trace section under the same check that opened it, so start and end stay
            // paired.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
