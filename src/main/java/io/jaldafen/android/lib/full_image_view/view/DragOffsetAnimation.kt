package io.jaldafen.android.lib.full_image_view.view

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Moves the image by the drag delta without letting it go above its origin.
internal suspend fun DragOffsetAnimation(
    offsetY: Animatable<Float, AnimationVector1D>,
    dy: Float
) {
    offsetY.snapTo(
        (offsetY.value + dy).coerceAtLeast(0f)
    )
}
