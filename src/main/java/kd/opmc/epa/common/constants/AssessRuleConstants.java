package kd.opmc.epa.common.constants;

/**
 * 评估表单常量
 */
public interface AssessRuleConstants {

    /**
     * 区域注册：常规指标区（epa_normindctrarea）
     */
    Long NORM_INDCTR_AREA_PK = 1L;

    /**
     * 区域注册：加减分项区（epa_plusminusarea）
     */
    Long PLUS_MINUS_AREA_PK = 2L;

    /**
     * 区域注册：附件区（epa_attacharea）
     */
    Long ATTACH_AREA_PK = 3L;

    /**
     * 区域注册：自定义区（epa_customarea）
     */
    Long CUSTOM_AREA_PK = 4L;
}
