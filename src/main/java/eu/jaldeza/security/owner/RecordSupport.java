/*
 * The value classes build an Object array of their components and pass it here; each class does
 * its own equality check.
 */
package eu.jaldeza.security.owner;

import java.util.Arrays;
import java.util.Set;

/* Shared hashCode, toString and set helpers for the record-style value classes. */
public final class RecordSupport {
    private RecordSupport() {}

    public static int hash(Class<?> type, Object[] values) {
        // Mixing in the class hash means two value types with equal components usually hash apart.
        return Arrays.hashCode(values) * 31 + type.hashCode();
    }

    public static String describe(Object[] values, Class<?> type, String names) {
        // names holds field names separated by semicolons, in the same order as values, giving for
        // example Place[longitude=1, latitude=2, name=a]. An empty string yields just the type
        // name and brackets.
        String[] fieldNames = names.isEmpty() ? new String[0] : names.split(";");
        StringBuilder result = new StringBuilder().append(type.getSimpleName()).append("[");
        for (int i = 0; i < fieldNames.length; i++) {
            result.append(fieldNames[i]).append("=").append(values[i]);
            if (i != fieldNames.length - 1) result.append(", ");
        }
        return result.append("]").toString();
    }

    public static <T> Set<T> setOf(T first, T second, T third, T fourth, T fifth, T sixth, T seventh, T eighth) {
        @SuppressWarnings("unchecked")
        T[] values = (T[]) new Object[]{first, second, third, fourth, fifth, sixth, seventh, eighth};
        // Set.of throws on a null or repeated element, so all eight values must be distinct and
        // non-null.
        return Set.of(values);
    }
}
