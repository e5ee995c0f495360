/*
 * Decides at the end of a vertical drag whether the image leaves or returns, from its current
 * offset and release speed.
 */
package io.jaldafen.android.lib.full_image_view.view

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Slides the image out and dismisses it, or springs it back to its origin.
internal suspend fun DismissAnimation(
    offsetY: Animatable<Float, AnimationVector1D>,
    dismissThresholdPx: Float,
    velocity: Float,
    velocityThreshold: Float,
    scope: AwaitPointerEventScope,
    onDismiss: () -> Unit
) {
    // Either test alone is enough: with a 300 px threshold, an offset of 120 px still dismisses if
    // velocity beats velocityThreshold.
    val shouldDismiss =
        offsetY.value > dismissThresholdPx || velocity > velocityThreshold
    if (shouldDismiss) {
        // onDismiss runs only after this 250 ms slide to the input area's height finishes.
        offsetY.animateTo(scope.size.height.toFloat(), tween(250))
        onDismiss()
    } else {
        offsetY.animateTo(
            targetValue = 0f,
            animationSpec = spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMedium)
        )
    }
}
