/*
 * Treats null, zero-length text, empty collections and maps, and zero-length arrays as empty; any
 * other object, such as a number, counts as non-empty.
 */
package welnevan.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public final class ValidatorUtils {

    public static boolean isNullOrEmpty(final Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence sequence) {
            return sequence.length() == 0;
        }
        if (value instanceof Collection<?> collection) {
            return collection.isEmpty();
        }
        if (value instanceof Map<?, ?> map) {
            return map.isEmpty();
        }
        // Array.getLength also handles primitive arrays such as int[].
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }
}
