package kd.opmc.epa.common.enums.per;

/**
 * 流程权限设置：评分内容（范围区域分录 scorecontent）
 */
public enum ScoreContentEnum {

    // 其他评价
    OTHER_EVA(1L),
    // 评估得分
    EVALSCORE(2L),
    // 评估说明
    EVALDESC(3L),
    // 权重
    WEIGHT(4L),
    // 总分
    OSE(5L),
    // 绩效等级
    OLE(6L),
    // 总评
    EVAL(7L);

    private final Long value;

    ScoreContentEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
