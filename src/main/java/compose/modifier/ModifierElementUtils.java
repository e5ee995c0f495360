/*
 * Applies a predicate or a fold step to one modifier element. testElement unboxes the predicate's
 * Boolean, and foldElement passes the accumulator first and then the element.
 */
package compose.modifier;

import androidx.compose.ui.Modifier;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public abstract class ModifierElementUtils {
    public static boolean testElement(Modifier.Element element, Function1 function1) {
        return (Boolean) function1.invoke(element);
    }

    public static Object foldElement(Modifier.Element element, Object obj, Function2 function2) {
        return function2.invoke(obj, element);
    }
}
