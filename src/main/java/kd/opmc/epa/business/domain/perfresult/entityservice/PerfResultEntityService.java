/*
 * Singleton lookup over epa_performanceresult that finds the result a performance file already has
 * in an assessment activity.
 */
package kd.opmc.epa.business.domain.perfresult.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 绩效结果（epa_performanceresult）实体服务
 */
public class PerfResultEntityService {

    private static final PerfResultEntityService INSTANCE = new PerfResultEntityService();

    private final HRBaseServiceHelper perfResultHelper = new HRBaseServiceHelper("epa_performanceresult");

    private PerfResultEntityService() {
    }

    public static PerfResultEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * 绩效档案在考核活动下已有的绩效结果，没有时为null
     */
    public DynamicObject queryByPerfIdAndActivityId(long perffileId, long activityId) {
        // Both filters must match; only id, number, perffilef7 and activity are loaded, so other
        // fields are not available on the returned row.
        return perfResultHelper.queryOne("id,number,perffilef7,activity", new QFilter[]{
                new QFilter("perffilef7", "=", perffileId), new QFilter("activity", "=", activityId)});
    }
}
