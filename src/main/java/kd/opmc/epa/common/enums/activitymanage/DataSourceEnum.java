/*
 * Codes for where a performance result came from: manual entry "1", external integration "2",
 * historical result "3"; callers read them via getCode.
 */
package kd.opmc.epa.common.enums.activitymanage;

/**
 * 绩效结果数据来源（字段 datasource）
 */
public enum DataSourceEnum {

    // 手工新增
    MANUAL_ADDITION("1"),
    // 外部集成
    EXT_INTEGRATION("2"),
    // 历史绩效结果
    HIS_PERRESULT("3");

    private final String code;

    DataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
