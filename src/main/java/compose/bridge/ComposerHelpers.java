/*
 * Reduces the composer's 64-bit compound key hash to an int.
 */
package compose.bridge;

import androidx.compose.runtime.Composer;

public abstract class ComposerHelpers {

    public static int currentKeyHash(final Composer composer) {
        // Long.hashCode XORs the high and low halves, so a key of 1L << 32 gives 1.
        return Long.hashCode(composer.getCompoundKeyHash());
    }
}
