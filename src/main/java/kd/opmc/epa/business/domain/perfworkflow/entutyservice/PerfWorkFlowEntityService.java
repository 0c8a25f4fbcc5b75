/*
 * Thin singleton that reads chosen fields of one perfworkflow record by id, returning null when no
 * record matches.
 */
package kd.opmc.epa.business.domain.perfworkflow.entutyservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核流程（epa_perfworkflow）实体服务
 */
public class PerfWorkFlowEntityService {

    private static final PerfWorkFlowEntityService INSTANCE = new PerfWorkFlowEntityService();

    private PerfWorkFlowEntityService() {
    }

    public static PerfWorkFlowEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * 考核流程的这些字段（如汇总设置 ismplevelexchange、mplevelset、sumperflevel、scoresystem），不存在时为null
     */
    public DynamicObject queryOne(String selectFields, long perfWorkFlowId) {
        // selectFields is passed through as given, and a new helper is created on each call.
        return new HRBaseServiceHelper("epa_perfworkflow").queryOne(selectFields, perfWorkFlowId);
    }
}
