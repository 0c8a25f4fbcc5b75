// Stand-in for the HR base app's collection utility.
package kd.hr.hbp.common.util;

import java.util.Collection;

public class HRCollUtil {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
