package kd.opmc.epa.business.domain.perfworkflow.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核流程（epa_perfworkflow）领域服务
 */
public class PerfWorkFlowDomainService {

    private static final PerfWorkFlowDomainService INSTANCE = new PerfWorkFlowDomainService();

    private final HRBaseServiceHelper workFlowHelper = new HRBaseServiceHelper("epa_perfworkflow");

    private PerfWorkFlowDomainService() {
    }

    public static PerfWorkFlowDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 考核流程（含分录），不存在时为null
     */
    public DynamicObject loadSingleWorkFlow(long perfWorkFlowId) {
        return workFlowHelper.loadSingle(perfWorkFlowId);
    }

    /**
     * 考核流程中某类流程的关联流程分录（flowentry 中 flowtype 相同的行），流程不存在时为空
     *
     * @param perfWorkFlowId 考核流程
     * @param flowType       流程类型，如 "3" 面谈流程
     */
    public DynamicObjectCollection queryAssFlowById(Long perfWorkFlowId, String flowType) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        DynamicObject perfWorkFlow = workFlowHelper.loadSingle(perfWorkFlowId);
        if (perfWorkFlow != null) {
            for (DynamicObject flowEntry : perfWorkFlow.getDynamicObjectCollection("flowentry")) {
                if (flowType.equals(flowEntry.getString("flowtype"))) {
                    result.add(flowEntry);
                }
            }
        }
        return result;
    }
}
