/*
 * Java-facing accessors for a mutable long state that read and write it either as a primitive or
 * through boxed Objects.
 */
package compose.bridge;

import androidx.compose.runtime.MutableLongState;

public abstract class LongStateHelpers {

    public static void setLongValue(final MutableLongState state, final long value) {
        state.setLongValue(value);
    }

    public static Long getBoxedValue(final MutableLongState state) {
        return state.getLongValue();
    }

    public static void setValueFromObject(final MutableLongState state, final Object value) {
        // longValue truncates toward zero, so a Double of -1.5 is stored as -1; non-Number values
        // throw ClassCastException.
        state.setValue(((Number) value).longValue());
    }

    public static Object getValueAsObject(final MutableLongState state) {
        return state.getValue();
    }
}
