/*
 * Java-facing accessors for a mutable int state that read and write it either as a primitive or
 * through boxed Objects.
 */
package compose.bridge;

import androidx.compose.runtime.MutableIntState;

public abstract class IntStateHelpers {

    public static void setIntValue(final MutableIntState state, final int value) {
        state.setIntValue(value);
    }

    public static Integer getBoxedValue(final MutableIntState state) {
        return state.getIntValue();
    }

    public static void setValueFromObject(final MutableIntState state, final Object value) {
        // intValue truncates toward zero, so a Double of 2.9 is stored as 2; non-Number values
        // throw ClassCastException.
        state.setValue(((Number) value).intValue());
    }

    public static Object getValueAsObject(final MutableIntState state) {
        return state.getValue();
    }
}
