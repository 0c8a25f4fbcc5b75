/*
 * Registered content areas for process permission settings with their ids; four come from
 * AssessRuleConstants, while the employee info and summary areas use literal ids.
 */
package kd.opmc.epa.common.enums.per;

import kd.opmc.epa.common.constants.AssessRuleConstants;

/**
 * 流程权限设置：区域注册项
 */
public enum AreaEnum {

    // 常规指标区
    NORMINDCTR(AssessRuleConstants.NORM_INDCTR_AREA_PK),
    // 加减分项区
    PLUSMINUS(AssessRuleConstants.PLUS_MINUS_AREA_PK),
    // 附件区
    ATTACH(AssessRuleConstants.ATTACH_AREA_PK),
    // 自定义区
    CUSTOM(AssessRuleConstants.CUSTOM_AREA_PK),
    // 员工信息区
    EMPINFO(5L),
    // 合计区
    SUM(6L);

    /**
     * Boxed Long returned as is by getValue.
     */
    private final Long value;

    AreaEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
