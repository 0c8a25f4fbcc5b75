// Stand-in for the HR base app's string utility.
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;

public class HRStringUtils {

    public static boolean equals(CharSequence a, CharSequence b) {
        return StringUtils.equals(a, b);
    }

    /** Whether both are null or have the same text. */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
        return StringUtils.equalsIgnoreCase(a, b);
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        return StringUtils.isBlank(s);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
