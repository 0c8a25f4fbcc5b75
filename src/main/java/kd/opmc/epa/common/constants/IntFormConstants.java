package kd.opmc.epa.common.constants;

/**
 * 面谈表单常量：面谈表单的区域注册（epa_areareg）主键
 * <p>
 * 1..4 are the assessment form's areas (AssessRuleConstants), 5 and 6 the employee-info and sum areas (AreaEnum).
 * </p>
 */
public interface IntFormConstants {

    /**
     * 员工意向区域
     */
    Long EMPCONF_PK = 7L;

    /**
     * 行动计划区域
     */
    Long ACTCONF_PK = 8L;

    /**
     * 面谈纪要区域
     */
    Long INTERCONF_PK = 9L;

    /**
     * 确认意向区域
     */
    Long SIGCONF_PK = 10L;
}
