/*
 * Archive status codes of evaluation results: "10" not archived, "20" archived; read via getCode.
 */
package kd.opmc.epa.common.enums.evaluat;

/**
 * 评估结果同步（归档）状态（评估对象字段 ressyncstatus）
 */
public enum ResSyncStatusEnum {

    // 未归档
    NOT_ARCHIVED("10"),
    // 已归档
    ARCHIVED("20");

    private final String code;

    ResSyncStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
