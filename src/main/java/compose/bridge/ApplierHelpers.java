/*
 * Hooks for driving a Compose applier from Java: the begin and end calls do nothing, and each
 * change is a two-argument function run against the node the applier currently points at.
 */
package compose.bridge;

import androidx.compose.runtime.Applier;

import kotlin.jvm.functions.Function2;

public abstract class ApplierHelpers {

    public static void beginChanges(final Applier<?> applier) {
        // No-op.
    }

    public static void endChanges(final Applier<?> applier) {
        // No-op.
    }

    /**
     * The raw Function2 cast lets a wildcard-typed change take the current node and value as plain
     * Objects.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Applier<?>> void applyChange(
            final T applier,
            final Function2<?, ?, ?> change,
            final Object value
    ) {
        // Runs the change against the applier's current node.
        ((Function2) change).invoke(applier.getCurrent(), value);
    }
}
