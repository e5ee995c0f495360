/*
 * Java-facing accessors for a mutable float state that read and write it either as a primitive or
 * through boxed Objects.
 */
package compose.bridge;

import androidx.compose.runtime.MutableFloatState;

public abstract class FloatStateHelpers {

    public static void setFloatValue(final MutableFloatState state, final float value) {
        state.setFloatValue(value);
    }

    public static Float getBoxedValue(final MutableFloatState state) {
        return state.getFloatValue();
    }

    public static void setValueFromObject(final MutableFloatState state, final Object value) {
        // Any Number is accepted, so Integer 3 is stored as 3.0f; a non-Number value throws
        // ClassCastException.
        state.setValue(((Number) value).floatValue());
    }

    public static Object getValueAsObject(final MutableFloatState state) {
        return state.getValue();
    }
}
