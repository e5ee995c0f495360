// Stand-in for Icepick's Icepick class (frankiesardo:icepick, not served by any registry): saves and restores the
// @State fields of a target (its class and superclasses) through a Bundle by reflection instead of generated code.
// Values: Parcelable (Bundle included) or Serializable (String, boxed primitives, enums, collections, Serializable objects).
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class Icepick {
	private Icepick() {
	}

	public static void saveInstanceState(Object target, Bundle state) {
		if (target == null || state == null) return;
		try {
			for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields()) {
					if (!isState(f)) continue;
					Object v = f.get(target);
					String key = key(f);
					if (v instanceof Parcelable) state.putParcelable(key, (Parcelable) v);
					else if (v == null || v instanceof Serializable) state.putSerializable(key, (Serializable) v);
					else throw new IllegalArgumentException("@State field " + key + " is neither Parcelable nor Serializable");
				}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void restoreInstanceState(Object target, Bundle state) {
		if (target == null || state == null) return;
		try {
			for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields()) {
					String key = key(f);
					if (!isState(f) || !state.containsKey(key)) continue;
					Object v = state.get(key);
					if (v != null || !f.getType().isPrimitive()) f.set(target, v);
				}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean isState(Field f) {
		if (!f.isAnnotationPresent(State.class) || Modifier.isStatic(f.getModifiers())) return false;
		f.setAccessible(true);
		return true;
	}

	private static String key(Field f) {
		return "icepick:" + f.getDeclaringClass().getName() + "." + f.getName();
	}
}
