/*
 * Writes a value into a Bundle under a fixed key, and reads values back with a runtime type check.
 */
package app.measurement;

import android.os.Bundle;

import androidx.annotation.NonNull;

public final class BundleUtils {
    /**
     * Always stores under the key "value". Double and Long keep their types, and anything else
     * becomes a string, so Integer 5 is stored as "5".
     */
    public static void putValue(@NonNull Bundle bundle, @NonNull Object value) {
        if (value instanceof Double) {
            bundle.putDouble("value", (Double)value);
        } else if (value instanceof Long) {
            bundle.putLong("value", (Long)value);
        } else {
            bundle.putString("value", value.toString());
        }
    }

    /**
     * An absent or null entry returns the fallback. A stored Long read as Long.class is returned,
     * while a stored Integer read as Long.class throws IllegalStateException.
     */
    public static <T> T getValue(@NonNull Bundle bundle, String key, Class<T> type, T fallback) {
        Object value = bundle.get(key);
        if (value == null) {
            return fallback;
        } else if (type.isAssignableFrom(value.getClass())) {
            return (T) value;
        } else {
            throw new IllegalStateException(String.format("Invalid conditional user property field type. '%s' expected [%s] but was [%s]", key, type.getCanonicalName(), value.getClass().getCanonicalName()));
        }
    }
}
