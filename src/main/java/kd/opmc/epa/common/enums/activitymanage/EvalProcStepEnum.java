/*
 * Step codes that tag process information as belonging to indicator setup, evaluation or
 * interview; getCode supplies the stored string.
 */
package kd.opmc.epa.common.enums.activitymanage;

/**
 * 过程信息所属的考核步骤（过程信息控件数据 evalProcStep）
 */
public enum EvalProcStepEnum {

    // 指标分配/制定
    IND_ASSIGN("indassign"),
    // 绩效评估
    ACT_EVAL("acteval"),
    // 绩效面谈
    INTERVIEW("interview");

    private final String code;

    EvalProcStepEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
