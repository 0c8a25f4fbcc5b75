/*
 * Maps each registered assessment-form area, keyed by its epa_areareg id from AssessRuleConstants,
 * to the page ids used to show it. There is one page id each for evaluating, assigning indicators,
 * evaluation results and result confirmation. Callers look up a constant with get, then read the
 * page id for the current context.
 */
package kd.opmc.epa.common.enums.activitymanage;

import kd.opmc.epa.common.constants.AssessRuleConstants;

/**
 * 区域注册枚举
 */
public enum AreaRegEnum {

    // 常规指标区
    NORM_INDCTR_AREA(AssessRuleConstants.NORM_INDCTR_AREA_PK, "epa_genarearecord", "epa_genareains_assign", "epa_genarearesult",
            "epa_genareaconfirm"),
    // 加减分项区
    PLUS_MINUS_AREA(AssessRuleConstants.PLUS_MINUS_AREA_PK, "epa_addsubarearecord", "epa_addsubareains_assign",
            "epa_addsubarearesult", "epa_addsubareaconfirm"),
    // 附件区
    ATTACH_AREA(AssessRuleConstants.ATTACH_AREA_PK, "epa_attacharearecord", "epa_attachareains_assign", "epa_attacharearesult",
            "epa_attachareaconfirm"),
    // 自定义区（不分配指标）
    CUSTOM_AREA(AssessRuleConstants.CUSTOM_AREA_PK, "epa_objcustomareains", null, "epa_customarearesult",
            "epa_customareaconfirm");

    /**
     * The area's epa_areareg key. get returns the first constant with a matching key, so each key
     * should appear only once.
     */
    private final Long areaPkId;

    private final String evalObjAreaPageIdOfEval;

    private final String evalObjAreaPageIdOfAssign;

    private final String evalResultPageId;

    private final String evalConfirmPageId;

    AreaRegEnum(Long areaPkId, String evalObjAreaPageIdOfEval, String evalObjAreaPageIdOfAssign, String evalResultPageId,
                String evalConfirmPageId) {
        this.areaPkId = areaPkId;
        this.evalObjAreaPageIdOfEval = evalObjAreaPageIdOfEval;
        this.evalObjAreaPageIdOfAssign = evalObjAreaPageIdOfAssign;
        this.evalResultPageId = evalResultPageId;
        this.evalConfirmPageId = evalConfirmPageId;
    }

    /**
     * @return 区域注册主键（epa_areareg 的 id）
     */
    public Long getAreaPkId() {
        return areaPkId;
    }

    /**
     * @return 评估时该区域的页面标识
     */
    public String getEvalObjAreaPageIdOfEval() {
        return evalObjAreaPageIdOfEval;
    }

    /**
     * @return 分配指标时该区域的页面标识
     */
    public String getEvalObjAreaPageIdOfAssign() {
        // Null for CUSTOM_AREA, the only constant without an assignment page.
        return evalObjAreaPageIdOfAssign;
    }

    /**
     * @return 评估记录中展示该区域结果的页面标识
     */
    public String getEvalResultPageId() {
        return evalResultPageId;
    }

    /**
     * @return 结果确认中展示该区域的页面标识
     */
    public String getEvalConfirmPageId() {
        return evalConfirmPageId;
    }

    /**
     * 按区域注册主键取枚举
     *
     * @param areaPkId 区域注册主键
     * @return 枚举，未注册的区域返回null
     */
    public static AreaRegEnum get(Long areaPkId) {
        for (AreaRegEnum areaRegEnum : values()) {
            // Keys are compared with equals, so a null argument matches nothing. Keys not in this
            // enum, such as the interview areas 7 to 10, also give null.
            if (areaRegEnum.getAreaPkId().equals(areaPkId)) {
                return areaRegEnum;
            }
        }
        return null;
    }
}
