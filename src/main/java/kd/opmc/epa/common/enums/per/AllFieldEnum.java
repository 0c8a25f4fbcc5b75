/*
 * Lists area field ids for process permission settings, including the adjustment fields of the
 * batch adjustment step.
 */
package kd.opmc.epa.common.enums.per;

/**
 * 流程权限设置：区域字段（epa_areafield 的 id），含批量调整环节的调整字段
 */
public enum AllFieldEnum {

    // 常规指标区：指标名称
    NORAML_NAME(101L),
    // 常规指标区：评分方式
    NORAML_EVALUATION_TYPE(105L),
    // 常规指标区：评估方式
    NORAML_EVALMODE(107L),
    // 常规指标区：权重
    NORAML_WEIGHT(FieldEnum.WEIGHT.getValue()),
    // 常规指标区：得分（分值）
    NORAML_INDICATOR_SCORE(1539747497394589696L),
    // 加减分项区：评分方式
    PLUS_MINUS_EVALUATION_TYPE(205L),
    // 合计区：总分
    SUM_OSE(FieldEnum.OSE.getValue()),
    // 合计区：绩效等级
    SUM_OLE(FieldEnum.OLE.getValue()),
    // 合计区：调整分
    SUM_ADJUSTSCORE(1023L),
    // 合计区：调整说明
    SUM_ADJUSTSDESC(1024L),
    // 合计区：调整后等级
    SUM_ADJUSTRANK(1025L);

    /**
     * Boxed id; the weight, total score and grade entries copy FieldEnum's ids when this enum
     * initialises, so they always equal those FieldEnum values.
     */
    private final Long value;

    AllFieldEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
