/*
 * Passes each value emitted by a collected flow straight to onDragOffsetChanged, with no
 * filtering.
 */
package io.jaldafen.android.lib.full_image_view.view

import kotlinx.coroutines.flow.FlowCollector

internal class DragOffsetCollector(
    private val onDragOffsetChanged: (Float) -> Unit,
) : FlowCollector<Float> {
    override suspend fun emit(
        value: Float
    ) {
        onDragOffsetChanged(value)
    }
}
