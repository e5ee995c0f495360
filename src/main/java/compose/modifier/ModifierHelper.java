/*
 * Chains two modifiers: returns first unchanged when second is Modifier.Companion, otherwise wraps both in
 * a CombinedModifier.
 */
package compose.modifier;

import androidx.compose.ui.CombinedModifier;
import androidx.compose.ui.Modifier;

public abstract class ModifierHelper {
    public static Modifier combineModifiers(Modifier first, Modifier second) {
        return second != Modifier.Companion ? new CombinedModifier(first, second) : first;
    }
}
