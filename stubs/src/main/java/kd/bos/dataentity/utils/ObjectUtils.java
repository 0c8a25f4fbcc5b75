// Stand-in for the host platform's object helpers.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class ObjectUtils {
    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Null, an empty text, an empty collection, map or array. */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence s) {
            return s.length() == 0;
        }
        if (o instanceof Collection<?> c) {
            return c.isEmpty();
        }
        if (o instanceof Map<?, ?> m) {
            return m.isEmpty();
        }
        return o.getClass().isArray() && Array.getLength(o) == 0;
    }
}
