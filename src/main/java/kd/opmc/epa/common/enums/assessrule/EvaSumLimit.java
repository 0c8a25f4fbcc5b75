/*
 * Limit modes for the evaluation form's summary row: "0" none, "1" fixed bounds, "2" bounds of the
 * score scale, "3" weight-ratio limit; read via getValue.
 */
package kd.opmc.epa.common.enums.assessrule;

/**
 * 评估表单聚合行上下限（字段 evasumlimit）
 */
public enum EvaSumLimit {

    // 不限制
    NOT_LIMIT("0"),
    // 指定上下限（limitminscore ~ limitmaxscore）
    APPOINT_SUM_LIMIT("1"),
    // 按分制上下限
    SUM_LIMIT("2"),
    // 权重占比达标限制（limitmaxratio）
    WEIGHT_RATIO_LIMIT("3");

    private final String value;

    EvaSumLimit(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
