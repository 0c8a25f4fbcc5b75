/*
 * Task type codes for summary calculation jobs; the single type "1" recalculates after a summary
 * group changes.
 */
package kd.opmc.epa.common.enums.activitymanage;

/**
 * 结果汇总计算任务类型
 */
public enum PerfSumTaskTypeEnum {

    // 按汇总分组修改后重算
    GROUP_MODIFY("1");

    private final String code;

    PerfSumTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
