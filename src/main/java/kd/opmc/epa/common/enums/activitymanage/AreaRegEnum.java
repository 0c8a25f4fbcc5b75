package kd.opmc.epa.common.enums.activitymanage;

import kd.opmc.epa.common.constants.AssessRuleConstants;

/**
 * 区域注册枚举
 */
public enum AreaRegEnum {

    // 常规指标区
    NORM_INDCTR_AREA(AssessRuleConstants.NORM_INDCTR_AREA_PK, "epa_genarearecord"),
    // 加减分项区
    PLUS_MINUS_AREA(AssessRuleConstants.PLUS_MINUS_AREA_PK, "epa_addsubarearecord"),
    // 附件区
    ATTACH_AREA(AssessRuleConstants.ATTACH_AREA_PK, "epa_attacharearecord");

    private final Long areaPkId;

    private final String evalObjAreaPageIdOfEval;

    AreaRegEnum(Long areaPkId, String evalObjAreaPageIdOfEval) {
        this.areaPkId = areaPkId;
        this.evalObjAreaPageIdOfEval = evalObjAreaPageIdOfEval;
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
     * 按区域注册主键取枚举
     *
     * @param areaPkId 区域注册主键
     * @return 枚举，未注册的区域返回null
     */
    public static AreaRegEnum get(Long areaPkId) {
        for (AreaRegEnum areaRegEnum : values()) {
            if (areaRegEnum.getAreaPkId().equals(areaPkId)) {
                return areaRegEnum;
            }
        }
        return null;
    }
}
