/*
 * Supplies a merge step for snapshot mutation policies that ignores the policy and every value it
 * is given.
 */
package compose.bridge;

import androidx.compose.runtime.SnapshotMutationPolicy;

public abstract class SnapshotPolicyHelpers {

    // Never merges: always reports no merged value.
    public static Object merge(
            final SnapshotMutationPolicy<?> policy,
            final Object previous,
            final Object current,
            final Object applied
    ) {
        return null;
    }
}
