// Stand-in for the performance base services' date utility.
package kd.opmc.pbs.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class OpmcDateUtils {

    public static int getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    /** Today at 00:00:00. */
    public static Date getMidnight() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** "yyyy-MM-dd HH:mm". */
    public static String formatTimeUser(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    /** The open end of an effective period: 9999-12-31. */
    public static Date getDefaultBsled() {
        return new GregorianCalendar(9999, Calendar.DECEMBER, 31).getTime();
    }
}
