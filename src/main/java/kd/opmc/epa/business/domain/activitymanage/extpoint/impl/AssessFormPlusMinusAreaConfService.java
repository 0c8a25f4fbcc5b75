/*
 * Default size limit for plus/minus areas: every assessment form gets a fixed limit of one area.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import kd.opmc.epa.business.domain.activitymanage.extpoint.IAssessFormPlusMinusAreaConfService;

/**
 * 加减分项区数量上限的默认实现：一个评估表单只有1个加减分项区
 */
public class AssessFormPlusMinusAreaConfService implements IAssessFormPlusMinusAreaConfService {

    @Override
    public Integer getPlusMinusAreaConfSize() {
        // A constant, autoboxed, so callers never receive null from this implementation.
        return 1;
    }
}
