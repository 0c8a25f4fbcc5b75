/*
 * Codes recording where mpsop and mplop came from; PerfSumCalDomainService.save stores RULE_CALC
 * after a rule calculation.
 */
package kd.opmc.epa.business.domain.mp.enums;

/**
 * 汇总得分与汇总等级的来源（评估对象 mpsopgenway）
 */
public enum MpSopGenWayEnum {

    // 规则计算
    RULE_CALC("1"),
    // 手工修改
    RESULT_MODIFY("2"),
    // 结果导入
    RESULT_IMPORT("3");

    private final String code;

    MpSopGenWayEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
