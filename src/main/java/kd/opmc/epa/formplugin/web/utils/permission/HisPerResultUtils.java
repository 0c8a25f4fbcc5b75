/*
 * Picks the key in a date-keyed map that lies nearest to the first day of a period in a given
 * year. getClosestDateFromMap maps a period code to a start month: M1 to M12, quarters Q1 to Q4,
 * halves H1 and H2, or Y for January. getClosestDate then scans every key for the smallest
 * absolute distance in milliseconds.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HisPerResultUtils {

    public static Date getClosestDateFromMap(int year, String monthString, Map<Date, DynamicObject> map) {

        // A null monthString makes the switch throw NullPointerException, and an unknown code
        // throws IllegalArgumentException.
        switch (monthString) {
            case "M1": case "Q1": case "H1": case "Y":
                return getClosestDate(LocalDate.of(year, 1, 1),map);
            case "M2":
                return getClosestDate(LocalDate.of(year, 2, 1),map);
            case "M3":
                return getClosestDate(LocalDate.of(year, 3, 1),map);
            case "M4": case "Q2":
                return getClosestDate(LocalDate.of(year, 4, 1),map);
            case "M5":
                return getClosestDate(LocalDate.of(year, 5, 1),map);
            case "M6":
                return getClosestDate(LocalDate.of(year, 6, 1),map);
            case "M7": case "Q3": case "H2":
                return getClosestDate(LocalDate.of(year, 7, 1),map);
            case "M8":
                return getClosestDate(LocalDate.of(year, 8, 1),map);
            case "M9":
                return getClosestDate(LocalDate.of(year, 9, 1),map);
            case "M10": case "Q4":
                return getClosestDate(LocalDate.of(year, 10, 1),map);
            case "M11":
                return getClosestDate(LocalDate.of(year, 11, 1),map);
            case "M12":
                return getClosestDate(LocalDate.of(year, 12, 1),map);
            default:
                throw new IllegalArgumentException("Invalid month: " + monthString);
        }
    }

    private static Date getClosestDate(LocalDate localDate,Map<Date, DynamicObject> map) {
        List<Date> dateList = new ArrayList<>(map.keySet());
        // The target is midnight in the JVM's default time zone. For example, year 2023 with "Q3"
        // targets 2023-07-01; keys 2023-06-30 and 2023-07-05 are 1 and 4 days away, so June 30 is
        // returned.
        Instant instant = localDate.atStartOfDay(ZoneId.systemDefault()).toInstant();
        long timestamp = instant.toEpochMilli();
        int closestIndex = 0;
        for (int i = 0; i < dateList.size(); i++) {
            // The strict less-than keeps the earlier key in keySet iteration order on ties. An
            // empty map makes the final get(0) throw IndexOutOfBoundsException.
            if (Math.abs(dateList.get(i).getTime() - timestamp) < Math.abs(dateList.get(closestIndex).getTime() - timestamp)) {
                closestIndex = i;
            }
        }
        return dateList.get(closestIndex);
    }


}
