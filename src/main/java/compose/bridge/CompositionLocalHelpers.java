/*
 * Looks up what a composition local resolves to in a persistent locals map, handing the lookup to
 * the runtime's read function.
 */
package compose.bridge;

import androidx.compose.runtime.CompositionLocal;
import androidx.compose.runtime.CompositionLocalMapKt;
import androidx.compose.runtime.PersistentCompositionLocalMap;

public abstract class CompositionLocalHelpers {

    public static Object getLocalValue(
            final PersistentCompositionLocalMap locals,
            final CompositionLocal key
    ) {
        return CompositionLocalMapKt.read(locals, key);
    }
}
