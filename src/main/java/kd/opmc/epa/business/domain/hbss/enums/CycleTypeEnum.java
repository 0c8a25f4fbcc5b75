/*
 * Enum of assessment cycle types; each constant's ref holds the id of a cycle type base data
 * record.
 */
package kd.opmc.epa.business.domain.hbss.enums;

/**
 * 考核周期类型（引用值为周期类型基础资料的id）
 */
public enum CycleTypeEnum {

    // 年度
    YEAR("1363179570613844992");

    private final String ref;

    CycleTypeEnum(String ref) {
        this.ref = ref;
    }

    public String getRef() {
        return ref;
    }
}
