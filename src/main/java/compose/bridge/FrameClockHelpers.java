/*
 * Exposes the coroutine context key under which a monotonic frame clock is stored.
 */
package compose.bridge;

import androidx.compose.runtime.MonotonicFrameClock;

import kotlin.coroutines.CoroutineContext;

public abstract class FrameClockHelpers {

    public static CoroutineContext.Key<?> getKey(final MonotonicFrameClock clock) {
        // The clock argument is ignored; the shared companion key is returned.
        return MonotonicFrameClock.Key;
    }
}
