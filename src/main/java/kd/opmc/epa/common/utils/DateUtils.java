/*
 * Formats dates for display to users.
 */
package kd.opmc.epa.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期显示
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 用户看到的时间：yyyy-MM-dd HH:mm:ss；空时为空串
     */
    public static String formatTimeUser(Date date) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; it uses the JVM
        // default time zone.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
