/*
 * Maps a cycle type id to the ids of its first and last preset time tags, with two constants per
 * cycle type told apart by the start flag. Both public lookups share one scan, and a constant
 * matches only when both the cycle type and the flag match.
 */
package kd.opmc.epa.business.domain.timetag.enums;

/**
 * 考核周期类型的默认起止时间标签（系统预置时间标签 hbss_timestamp）：
 * 年度 Y(101010)；半年度 H1(102010)~H2(102020)；季度 Q1(103010)~Q4(103040)；月度 M1(104010)~M12(104120)
 */
public enum TimeStampEnums {

    YEAR_START(1363179570613844992L, 101010L, true),
    YEAR_END(1363179570613844992L, 101010L, false),
    HALF_YEAR_START(1363179723043240960L, 102010L, true),
    HALF_YEAR_END(1363179723043240960L, 102020L, false),
    QUARTER_START(1363180109330260992L, 103010L, true),
    QUARTER_END(1363180109330260992L, 103040L, false),
    MONTH_START(1363180276724933632L, 104010L, true),
    MONTH_END(1363180276724933632L, 104120L, false);

    private final long cycleTypeId;

    private final long id;

    /**
     * True for the first tag of the cycle and false for the last; both yearly constants carry the
     * same tag id, so the start and end lookups for that cycle return the same getId value.
     */
    private final boolean start;

    TimeStampEnums(long cycleTypeId, long id, boolean start) {
        this.cycleTypeId = cycleTypeId;
        this.id = id;
        this.start = start;
    }

    /**
     * 时间标签id
     */
    public long getId() {
        return id;
    }

    /**
     * 周期类型的第一个时间标签，未知周期类型为null
     */
    public static TimeStampEnums getStartTimeStampByType(Long cycleTypeId) {
        return find(cycleTypeId, true);
    }

    /**
     * 周期类型的最后一个时间标签，未知周期类型为null
     */
    public static TimeStampEnums getEndTimeStampByType(Long cycleTypeId) {
        return find(cycleTypeId, false);
    }

    private static TimeStampEnums find(Long cycleTypeId, boolean start) {
        for (TimeStampEnums timeStamp : values()) {
            // The null check comes first because comparing a null Long with the long field would
            // unbox it and throw NullPointerException; a null cycle type therefore returns null,
            // like an unknown one.
            if (cycleTypeId != null && timeStamp.cycleTypeId == cycleTypeId && timeStamp.start == start) {
                return timeStamp;
            }
        }
        return null;
    }
}
