/*
 * Default performance-file picker hook that changes nothing.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import kd.bos.list.ListShowParameter;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IPerffileF7Service;

/**
 * 默认实现：不调整绩效档案选择页面的参数
 */
public class PerffileF7ServiceImpl implements IPerffileF7Service {

    /**
     * Empty body: the parameter is left exactly as the caller passed it.
     */
    @Override
    public void afterConsumePerfileF7FormId(ListShowParameter showParameter) {
    }
}
