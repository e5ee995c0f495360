/*
 * Builds a pointer-input block that follows one finger and turns downward movement into an image
 * offset. On release, it hands the measured speed to DismissAnimation. Each move event updates
 * offsetY through DragOffsetAnimation in a coroutine launched on scope. Meanwhile a
 * VelocityTracker records positions for the final speed.
 */
package io.jaldafen.android.lib.full_image_view.view

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

internal fun DragGestureHandler(
    scope: CoroutineScope,
    offsetY: Animatable<Float, AnimationVector1D>,
    dismissThresholdPx: Float,
    velocityThreshold: Float,
    onDismiss: () -> Unit
): suspend AwaitPointerEventScope.() -> Unit = gesture@{
    // requireUnconsumed = false lets the gesture start even when a child already consumed the down
    // event.
    val down = awaitFirstDown(requireUnconsumed = false)
    val velocityTracker = VelocityTracker()
    velocityTracker.addPosition(down.uptimeMillis, down.position)
    var isDragging = false
    var accumulatedOffsetY = 0f
    do {
        // The Initial pass sees events before children, so consuming here keeps descendants from
        // also reacting to the drag.
        val eventBeforePointer = awaitPointerEvent(PointerEventPass.Initial)
        val change = eventBeforePointer.changes.firstOrNull { p: PointerInputChange ->
            p.id == down.id
        }
        if (change != null) {
            val dy = change.position.y - change.previousPosition.y
            val dx = change.position.x - change.previousPosition.x
            velocityTracker.addPosition(change.uptimeMillis, change.position)
            if (!isDragging) {
                // Only downward movement counts; the drag starts once it passes the touch slop
                // and outweighs the horizontal movement.
                if (dy > 0f) {
                    accumulatedOffsetY = accumulatedOffsetY + dy
                }
                // With a touch slop of 8 px, moves of dy 5 then 5 total 10 > 8, so the drag starts
                // if that event's dx is under 10.
                if (accumulatedOffsetY > viewConfiguration.touchSlop && accumulatedOffsetY > abs(dx)) {
                    isDragging = true
                }
            }
            if (isDragging) {
                change.consume()
                // Every event after the drag starts adds its raw dy, upward ones too, and
                // DragOffsetAnimation clamps the result at 0.
                scope.launch {
                    DragOffsetAnimation(
                        offsetY,
                        dy
                    )
                }
            }
        }
    } while (change?.pressed == true)
    // A tap or sideways swipe never sets isDragging, so the offset is left without a dismiss
    // decision.
    if (isDragging) {
        val velocityPerSecond = velocityTracker.calculateVelocity().y
        scope.launch {
            DismissAnimation(
                offsetY,
                dismissThresholdPx,
                velocityPerSecond,
                velocityThreshold,
                this@gesture,
                onDismiss
            )
        }
    }
}
