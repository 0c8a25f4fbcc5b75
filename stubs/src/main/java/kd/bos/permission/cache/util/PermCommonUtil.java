// Stand-in for the host platform's permission utility: every entity uses the host's default organisation view.
package kd.bos.permission.cache.util;

public class PermCommonUtil {
    /** The organisation view scheme of the entity's permission control. */
    public static String getPermOrgViewScheme(String entityNumber) {
        return "15";
    }
}
