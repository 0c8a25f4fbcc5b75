/*
 * Cycle types with their record ids, declared from longest to shortest; getFilterById depends on
 * this declaration order.
 */
package kd.opmc.epa.business.domain.scheme.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 考核周期类型，由长到短：年度、半年度、季度、月度。
 * 期间考核只能选比上一个周期类型更短的周期类型。
 */
public enum CycleTypeFilterEnum {

    YEAR(1363179570613844992L),

    HALF_YEAR(1363179723043240960L),

    QUARTER(1363180109330260992L),

    MONTH(1363180276724933632L);

    private final long id;

    CycleTypeFilterEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * 可选周期类型的过滤条件：比给定周期类型更短的周期类型，如年度可选半年度、季度、月度，月度没有可选的
     */
    public static QFilter getFilterById(Long cycleTypeId) {
        List<Long> shorterIds = new ArrayList<>(3);
        boolean shorter = false;
        // Every constant declared after the match is collected. QUARTER gives [MONTH], and MONTH
        // gives an empty list. A null or unknown id also gives an empty list, and the "in" filter
        // is built from it.
        for (CycleTypeFilterEnum cycleType : values()) {
            if (shorter) {
                shorterIds.add(cycleType.getId());
            }
            if (cycleTypeId != null && cycleType.getId() == cycleTypeId) {
                shorter = true;
            }
        }
        return new QFilter("id", "in", shorterIds);
    }
}
