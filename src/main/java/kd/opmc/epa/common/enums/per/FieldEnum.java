package kd.opmc.epa.common.enums.per;

/**
 * 流程权限设置：区域字段（epa_areafield 的 id）
 */
public enum FieldEnum {

    // 常规指标区：评估得分
    EVALSCORE(1001L),
    // 常规指标区：评估说明
    EVALDESC(1002L),
    // 常规指标区：权重
    WEIGHT(1539295507585707008L),
    // 加减分项区：评估得分
    PLUSEVALSCORE(1011L),
    // 加减分项区：评估说明
    PLUSEVALDESC(1012L),
    // 合计区：总分
    OSE(1021L),
    // 合计区：绩效等级
    OLE(1539882034862772224L),
    // 合计区：总评
    EVAL(1022L);

    private final Long value;

    FieldEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
