/*
 * Maps an assessment cycle type id to the tag of its last period by scanning the constants in
 * order.
 */
package kd.opmc.epa.business.domain.timetag.enums;

/**
 * 考核周期类型的最后一个时间标签（名称即期号）：年度 Y、半年度 H2、季度 Q4、月度 M12
 */
public enum ActivityTimeStampEnums {

    YEAR_END(1363179570613844992L, "Y"),
    HALF_YEAR_END(1363179723043240960L, "H2"),
    QUARTER_END(1363180109330260992L, "Q4"),
    MONTH_END(1363180276724933632L, "M12");

    /**
     * Cycle type this constant belongs to; the four constants carry four distinct values, so at
     * most one constant matches a lookup.
     */
    private final long cycleTypeId;

    private final String tag;

    ActivityTimeStampEnums(long cycleTypeId, String tag) {
        this.cycleTypeId = cycleTypeId;
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * 周期类型的最后一个时间标签，未知周期类型为null
     */
    public static ActivityTimeStampEnums getEndTimeStampByType(long cycleTypeId) {
        // Returns the first constant whose cycle type matches; an id that no constant carries
        // falls through to null, so a caller must check before calling getTag.
        for (ActivityTimeStampEnums timeStamp : values()) {
            if (timeStamp.cycleTypeId == cycleTypeId) {
                return timeStamp;
            }
        }
        return null;
    }
}
