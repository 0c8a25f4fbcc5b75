/*
 * Builds the periods of one calendar year (the whole year, two halves, four quarters or twelve
 * months), each with a date-range text, and can link them into a parent-child tree. Each instance
 * holds a year, a period code from the fixed code lists and a format template whose two %s slots
 * are filled with the year when read. genCyclePeriodDateRange returns the flat periods of a single
 * cycle type. genAllCyclePeriodDateRange first generates several levels into one list, then links
 * each period under its parent by period code and returns only the top-level entries. Templates
 * come from a cycle scheme's "entryentity" rows, where row i belongs to the period at index i.
 */
package kd.opmc.epa.formplugin.web.activity.bo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class CyclePeriodDateRange {

    /**
     * Put into both %s slots of the template and prefixed to the code in getFormatPeriod.
     */
    private int year;

    /**
     * Period code such as "Y", "H2" or "M7"; it is also the key that children use to find their
     * parent.
     */
    private String period;

    /**
     * Format template shaped "%s-start~%s-end", or "" when no cycle scheme is configured.
     */
    private String dateRange;

    /**
     * Code of the parent period, "P0" for the year root, or null when no level rule applied.
     */
    private String parentId;

    /**
     * Stays null until the first addChildCyclePeriodDateRange call.
     */
    private List<CyclePeriodDateRange> childCyclePeriodDateRange;

    private static final String YEAR_NUMBER = "Y";

    /**
     * Index i of each code list matches row i of the scheme's "entryentity" collection.
     */
    private static final List<String> HALF_YEAR_NUMBER = Arrays.asList("H1", "H2");

    private static final List<String> QUARTER_YEAR_NUMBER = Arrays.asList("Q1", "Q2", "Q3", "Q4");

    private static final List<String> MONTH_YEAR_NUMBER = Arrays.asList("M1", "M2", "M3", "M4", "M5", "M6", "M7", "M8",
            "M9", "M10", "M11", "M12");

    public CyclePeriodDateRange(String period, int year, String dateRange) {
        this.period = period;
        this.year = year;
        this.dateRange = dateRange;
    }

    /**
     * Leaves dateRange null; every caller in this class sets it afterwards, because getDateRange
     * passes it to String.format.
     */
    public CyclePeriodDateRange(String period, int year) {
        this.period = period;
        this.year = year;
    }

    public void setDateRange(String dateRange) {
        this.dateRange = dateRange;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setChildCyclePeriodDateRange(List<CyclePeriodDateRange> childCyclePeriodDateRange) {
        this.childCyclePeriodDateRange = childCyclePeriodDateRange;
    }

    public List<CyclePeriodDateRange> getChildCyclePeriodDateRange() {
        return childCyclePeriodDateRange;
    }

    /**
     * The list is created even when child is null, so after any call the getter returns a list
     * rather than null.
     */
    public void addChildCyclePeriodDateRange(CyclePeriodDateRange child) {
        if( getChildCyclePeriodDateRange() == null ){
            setChildCyclePeriodDateRange(new ArrayList<>());
        }
        if( child != null ) getChildCyclePeriodDateRange().add(child);
    }

    /**
     * For example, year 2024 and period "Q3" give "2024Q3".
     */
    public String getFormatPeriod() {
        return year + period;
    }

    public String getPeriod() {
        return period;
    }

    /**
     * Both slots receive the same year, so if periodstart were "01-01" and periodend "06-30", the
     * template "%s-01-01~%s-06-30" with year 2024 reads "2024-01-01~2024-06-30"; an empty template
     * stays "".
     */
    public String getDateRange() {
        return String.format(dateRange, year, year);
    }

    /**
     * Picks the branch by the cycle type's id and emits one period per code of that type, in code
     * order; an id that matches none of the four yields an empty list.
     */
    public static List<CyclePeriodDateRange> genCyclePeriodDateRange(DynamicObject cycleSchemeDynObj,
            DynamicObject cycleTypeDynObj, int year) {
        List<CyclePeriodDateRange> resultList = new ArrayList<>(10);
        // cycle type ids: year, half year, quarter, month
        if (1363179570613844992L == cycleTypeDynObj.getLong("id")) {
            CyclePeriodDateRange cyclePeriodYearDateRange = new CyclePeriodDateRange(YEAR_NUMBER, year);
            if( cycleSchemeDynObj == null ){
                cyclePeriodYearDateRange.setDateRange("");
            }else {
                // Only the first scheme row is read for the year type; any further rows are
                // ignored.
                String periodStart = cycleSchemeDynObj.getDynamicObjectCollection("entryentity").get(0).getString("periodstart");
                String periodEnd = cycleSchemeDynObj.getDynamicObjectCollection("entryentity").get(0).getString("periodend");
                String dataRange =  "%s-" + periodStart + "~%s-" + periodEnd;
                cyclePeriodYearDateRange.setDateRange(dataRange);
            }
            resultList.add(cyclePeriodYearDateRange);
        } else if (1363179723043240960L == cycleTypeDynObj.getLong("id")) {
            // H1 takes scheme row 0 and H2 row 1.
            for (int i = 0; i < HALF_YEAR_NUMBER.size(); i++) {
                String period = HALF_YEAR_NUMBER.get(i);
                genCyclePeriodDateRangeByCycleScheme(cycleSchemeDynObj, year, resultList, i, period);
            }
        } else if (1363180109330260992L == cycleTypeDynObj.getLong("id")) {
            for (int i = 0; i < QUARTER_YEAR_NUMBER.size(); i++) {
                String period = QUARTER_YEAR_NUMBER.get(i);
                genCyclePeriodDateRangeByCycleScheme(cycleSchemeDynObj, year, resultList, i, period);
            }
        } else if (1363180276724933632L == cycleTypeDynObj.getLong("id")) {
            for (int i = 0; i < MONTH_YEAR_NUMBER.size(); i++) {
                String period = MONTH_YEAR_NUMBER.get(i);
                genCyclePeriodDateRangeByCycleScheme(cycleSchemeDynObj, year, resultList, i, period);
            }
        }

        return resultList;
    }

    /**
     * The index i selects both the period's code and its scheme row, so the scheme needs at least
     * as many rows as the type has codes, or get(i) throws IndexOutOfBoundsException.
     */
    private static void genCyclePeriodDateRangeByCycleScheme(DynamicObject cycleSchemeDynObj, int year,
            List<CyclePeriodDateRange> resultList, int i, String period) {
        CyclePeriodDateRange cyclePeriodRange = new CyclePeriodDateRange(period, year);
        if( cycleSchemeDynObj == null ){
            cyclePeriodRange.setDateRange("");
        }else {
            String periodStart = cycleSchemeDynObj.getDynamicObjectCollection("entryentity").get(i).getString("periodstart");
            String periodEnd = cycleSchemeDynObj.getDynamicObjectCollection("entryentity").get(i).getString("periodend");
            String dataRange =  "%s-" + periodStart + "~%s-" + periodEnd;
            cyclePeriodRange.setDateRange(dataRange);
        }

        resultList.add(cyclePeriodRange);
    }

    public static List<CyclePeriodDateRange> genAllCyclePeriodDateRange(Map<String, String> periodParentMap, DynamicObjectCollection periodConfColl,
            Date dateTime) {
        // Every generated period carries this one year, taken from dateTime.
        int periodYear = HRDateTimeUtils.getYear(dateTime);
        List<CyclePeriodDateRange> cyclePeriodDateRangeList = new ArrayList<>(10);

        // Keys the configurations by cycle type id; toMap throws IllegalStateException if two
        // share a type, and each level requested below needs an entry here, otherwise get returns
        // null and the pcyclescheme read fails.
        Map<Long, DynamicObject> cycleTypePeriodConfMap = periodConfColl.stream()
                .collect(Collectors.toMap(periodConf -> periodConf.getLong("pcycletype.id"), periodConf -> periodConf));
        // Each key names a level to build and its value names that level's parent level; keys
        // other than Y, H, Q and M are skipped.
        periodParentMap.forEach((key, parentId) -> {
            switch (key) {
                case "Y":
                    genYCyclePeriodDateRange(cyclePeriodDateRangeList, periodYear, cycleTypePeriodConfMap);
                    break;
                case "H":
                    genHCyclePeriodDateRange(cyclePeriodDateRangeList, periodYear, parentId, cycleTypePeriodConfMap);
                    break;
                case "Q":
                    genQCyclePeriodDateRange(cyclePeriodDateRangeList, periodYear, parentId, cycleTypePeriodConfMap);
                    break;
                case "M":
                    genMCyclePeriodDateRange(cyclePeriodDateRangeList, periodYear, parentId, cycleTypePeriodConfMap);
                    break;
                default:
            }
        });

        // Linking runs as a second pass over the finished list, so a parent is found whatever
        // order the levels were generated in.
        List<CyclePeriodDateRange> resultList = new ArrayList<>(10);
        Map<String, CyclePeriodDateRange> periodDateRangeMap = cyclePeriodDateRangeList.stream()
                .collect(Collectors.toMap(CyclePeriodDateRange::getPeriod, Function.identity(), (key1, key2) -> key2));
        for (CyclePeriodDateRange cyclePeriodDateRange : cyclePeriodDateRangeList) {
            String parentId = cyclePeriodDateRange.getParentId();
            // Only the year period is given "P0", so it is always a root.
            if ("P0".equals(parentId)) {
                resultList.add(cyclePeriodDateRange);
                continue;
            }
            CyclePeriodDateRange parentCyclePeriodDateRange = periodDateRangeMap.get(parentId);
            // A parent code with no generated period, or a null parent, makes this period a root
            // too.
            if (parentCyclePeriodDateRange == null) {
                resultList.add(cyclePeriodDateRange);
                continue;
            }
            // For example, with {"Y":"P0","Q":"Y","M":"Q"} the year holds Q1 to Q4 and Q1 holds M1
            // to M3.
            parentCyclePeriodDateRange.addChildCyclePeriodDateRange(cyclePeriodDateRange);
        }

        return resultList;
    }

    private static void genYCyclePeriodDateRange(List<CyclePeriodDateRange> cyclePeriodDateRangeList, int periodYear,
            Map<Long, DynamicObject> cycleTypePeriodConfMap) {
        // The year level ignores the map's parent value and is always parented to "P0".
        DynamicObject periodConfDynObj = cycleTypePeriodConfMap.get(1363179570613844992L)
                .getDynamicObject("pcyclescheme");
        String dataRange;
        if( periodConfDynObj == null ){
            dataRange = "";
        }else {
            String periodStart = periodConfDynObj.getDynamicObjectCollection("entryentity").get(0).getString("periodstart");
            String periodEnd = periodConfDynObj.getDynamicObjectCollection("entryentity").get(0).getString("periodend");
            dataRange = "%s-" + periodStart + "~%s-" + periodEnd;
        }

        CyclePeriodDateRange yearCyclePeriodDateRange = new CyclePeriodDateRange(YEAR_NUMBER, periodYear, dataRange);
        yearCyclePeriodDateRange.setParentId("P0");

        cyclePeriodDateRangeList.add(yearCyclePeriodDateRange);
    }

    private static void genHCyclePeriodDateRange(List<CyclePeriodDateRange> cyclePeriodDateRangeList, int periodYear,
            String parentId, Map<Long, DynamicObject> cycleTypePeriodConfMap) {
        List<String> dateRangeList = new ArrayList<>(10);
        DynamicObject cycleSchemeDynObj = cycleTypePeriodConfMap.get(1363179723043240960L)
                .getDynamicObject("pcyclescheme");

        // Empty strings keep one template per half-year, so the get(i) below stays in range.
        if( cycleSchemeDynObj == null ){
            for (int i = 0; i < HALF_YEAR_NUMBER.size(); i++) {
                dateRangeList.add("");
            }
        }else {
            genDataRangeByPeriodConfColl(cycleSchemeDynObj, dateRangeList);
        }
        for (int i = 0; i < HALF_YEAR_NUMBER.size(); i++) {
            CyclePeriodDateRange halfYearCyclePeriodDateRange = new CyclePeriodDateRange(HALF_YEAR_NUMBER.get(i), periodYear,
                    dateRangeList.get(i));
            // The map value is used as is, so "Y" hangs both halves under the year period.
            halfYearCyclePeriodDateRange.setParentId(parentId);
            cyclePeriodDateRangeList.add(halfYearCyclePeriodDateRange);
        }
    }

    private static void genQCyclePeriodDateRange(List<CyclePeriodDateRange> cyclePeriodDateRangeList, int periodYear,
            String parentId, Map<Long, DynamicObject> cycleTypePeriodConfMap) {
        DynamicObject cycleSchemeDynObj = cycleTypePeriodConfMap.get(1363180109330260992L)
                .getDynamicObject("pcyclescheme");
        List<String> dateRangeList = new ArrayList<>(10);
        if( cycleSchemeDynObj == null ){
            for (int i = 0; i < QUARTER_YEAR_NUMBER.size(); i++) {
                dateRangeList.add("");
            }
        }else {
            genDataRangeByPeriodConfColl(cycleSchemeDynObj, dateRangeList);
        }

        for (int i = 0; i < QUARTER_YEAR_NUMBER.size(); i++) {
            CyclePeriodDateRange quarterPeriod = new CyclePeriodDateRange(QUARTER_YEAR_NUMBER.get(i), periodYear,
                    dateRangeList.get(i));
            // Under a year the quarters sit directly below it; for any other parent value Q1 and
            // Q2 go to H1 and Q3 and Q4 to H2.
            if ("Y".equals(parentId)) {
                quarterPeriod.setParentId(parentId);
            } else {
                // Indexes 0 and 1 are Q1 and Q2, the first half.
                if (i < 2) {
                    quarterPeriod.setParentId(HALF_YEAR_NUMBER.get(0));
                } else {
                    quarterPeriod.setParentId(HALF_YEAR_NUMBER.get(1));
                }
            }
            cyclePeriodDateRangeList.add(quarterPeriod);
        }
    }

    private static void genMCyclePeriodDateRange(List<CyclePeriodDateRange> cyclePeriodDateRangeList, int periodYear,
            String parentId, Map<Long, DynamicObject> cycleTypePeriodConfMap) {
        DynamicObject cycleSchemeDynObj = cycleTypePeriodConfMap.get(1363180276724933632L)
                .getDynamicObject("pcyclescheme");
        List<String> dateRangeList = new ArrayList<>(10);
        if( cycleSchemeDynObj == null ){
            for (int i = 0; i < MONTH_YEAR_NUMBER.size(); i++) {
                dateRangeList.add("");
            }
        }else {
            genDataRangeByPeriodConfColl(cycleSchemeDynObj, dateRangeList);
        }

        for (int i = 0; i < MONTH_YEAR_NUMBER.size(); i++) {
            CyclePeriodDateRange monthPeriod = new CyclePeriodDateRange(MONTH_YEAR_NUMBER.get(i), periodYear,
                    dateRangeList.get(i));
            // A parent value other than "Y", "H" or "Q" leaves parentId null, so the month becomes
            // a root.
            if ("Y".equals(parentId)) {
                monthPeriod.setParentId(parentId);
            } else if ("H".equals(parentId)) {
                // Indexes 0 to 5 are M1 to M6, the first half.
                if (i < 6) {
                    monthPeriod.setParentId(HALF_YEAR_NUMBER.get(0));
                } else {
                    monthPeriod.setParentId(HALF_YEAR_NUMBER.get(1));
                }
            } else if ("Q".equals(parentId)) {
                // Each block of three indexes maps to one quarter, so index 4 (M5) falls under Q2.
                if (i <= 2) {
                    monthPeriod.setParentId(QUARTER_YEAR_NUMBER.get(0));
                } else if (i <= 5) {
                    monthPeriod.setParentId(QUARTER_YEAR_NUMBER.get(1));
                } else if (i <= 8) {
                    monthPeriod.setParentId(QUARTER_YEAR_NUMBER.get(2));
                } else {
                    monthPeriod.setParentId(QUARTER_YEAR_NUMBER.get(3));
                }
            }
            cyclePeriodDateRangeList.add(monthPeriod);
        }
    }

    /**
     * Appends one template per scheme row in row order; callers read only as many as the level has
     * codes, so extra rows are ignored and too few cause an out-of-range read.
     */
    private static void genDataRangeByPeriodConfColl(DynamicObject cycleSchemeDynObj, List<String> dateRangeList) {
        DynamicObjectCollection dynObjColl = cycleSchemeDynObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject periodConfDynObj : dynObjColl) {
            String periodStart = periodConfDynObj.getString("periodstart");
            String periodEnd = periodConfDynObj.getString("periodend");
            String dataRange =  "%s-" + periodStart + "~%s-" + periodEnd;
            dateRangeList.add(dataRange);
        }
    }

}
