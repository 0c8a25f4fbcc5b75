/*
 * Extension point for the maximum number of plus/minus areas on an assessment form, with a static
 * factory for the default implementation.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint;

import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.AssessFormPlusMinusAreaConfService;

/**
 * 扩展点：评估表单中加减分项区的数量上限
 */
public interface IAssessFormPlusMinusAreaConfService {

    /**
     * Each call builds a new default instance; this factory does not look up other
     * implementations.
     */
    static IAssessFormPlusMinusAreaConfService getInstance() {
        return new AssessFormPlusMinusAreaConfService();
    }

    /**
     * 一个评估表单可添加的加减分项区个数
     */
    Integer getPlusMinusAreaConfSize();
}
