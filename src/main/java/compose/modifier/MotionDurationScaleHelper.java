/*
 * Returns MotionDurationScale.Key as the coroutine context key, ignoring the instance passed in.
 */
package compose.modifier;

import androidx.compose.ui.MotionDurationScale;

import kotlin.coroutines.CoroutineContext;

public abstract class MotionDurationScaleHelper {
    public static CoroutineContext.Key getKey(MotionDurationScale motionDurationScale) {
        return MotionDurationScale.Key;
    }
}
