package kd.opmc.epa.common.constants;

/**
 * 评估表单向导页签常量
 */
public interface AssessTabConstants {

    /**
     * 基本信息页签（basepageap）的必填字段
     */
    String[] BASE_PAGE_AP_MUST_INPUT = {"number", "name", "evalway", "scorecalcway", "numaccuracy"};
}
