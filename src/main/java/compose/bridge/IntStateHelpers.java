package compose.bridge;

import androidx.compose.runtime.MutableIntState;

public abstract class IntStateHelpers {

    public static void setIntValue(final MutableIntState state, final int value) {
        state.o(value);
    }

    public static Integer getBoxedValue(final MutableIntState state) {
        return state.h();
    }

    public static void setValueFromObject(final MutableIntState state, final Object value) {
        state.r(((Number) value).intValue());
    }

    public static Object getValueAsObject(final MutableIntState state) {
        return state.getValue();
    }
}
