/*
 * Extension point that can adjust the list show parameters of the performance-file picker before
 * it opens. A static factory returns the default implementation.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint;

import kd.bos.list.ListShowParameter;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.PerffileF7ServiceImpl;

/**
 * 扩展点：添加评估对象时绩效档案选择页面的参数
 */
public interface IPerffileF7Service {

    /**
     * Creates a new default implementation each call; that implementation leaves the parameters
     * unchanged.
     */
    static IPerffileF7Service getInstance() {
        return new PerffileF7ServiceImpl();
    }

    /**
     * 调整绩效档案选择页面的显示参数
     */
    void afterConsumePerfileF7FormId(ListShowParameter showParameter);
}
