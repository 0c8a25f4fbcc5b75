// Stand-in for the HR base app's date utility.
package kd.hr.hbp.common.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtils {
    /** Whole days between the two dates (never negative). */
    public static int getIntervalDays(Date a, Date b) {
        return (int) TimeUnit.MILLISECONDS.toDays(Math.abs(a.getTime() - b.getTime()));
    }
}
