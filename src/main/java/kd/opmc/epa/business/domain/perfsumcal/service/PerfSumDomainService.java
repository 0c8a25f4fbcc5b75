package kd.opmc.epa.business.domain.perfsumcal.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 绩效结果汇总领域服务
 */
public class PerfSumDomainService {

    private static final PerfSumDomainService INSTANCE = new PerfSumDomainService();

    private PerfSumDomainService() {
    }

    public static PerfSumDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 考核活动按考核计划同步汇总规则后，清除按原规则建立的汇总数据：删除活动的汇总分组，评估对象不再属于任何汇总分组
     */
    public void clearPerfSumDataSyncScheme(long activityId) {
        HRBaseServiceHelper groupHelper = new HRBaseServiceHelper("epa_mpgroup");
        for (DynamicObject group : groupHelper.query(new QFilter[]{new QFilter("activity", "=", activityId)})) {
            groupHelper.deleteOne(group.getPkValue());
        }
        HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");
        for (DynamicObject evalObj : evalObjHelper.query(new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("mpgroup", "is not null", null)})) {
            evalObj.set("mpgroup", null);
            evalObjHelper.updateOne(evalObj);
        }
    }
}
