package kd.opmc.epa.business.domain.activitymanage.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核活动评估对象管理领域服务
 */
public class ActEvalObjManageDomainService {

    /**
     * 考核节点：目标制定（不算考核步骤）、结果汇总
     */
    private static final long TARGET_NODE_ID = 1L;
    private static final long PERF_SUMMARY_NODE_ID = 5L;

    private static final ActEvalObjManageDomainService INSTANCE = new ActEvalObjManageDomainService();

    private ActEvalObjManageDomainService() {
    }

    public static ActEvalObjManageDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 流程运行节点（pbs_flowrunode）在流程中的序号（从1起），节点不存在时为0
     */
    public Integer getIndexByNodeId(Long flowRuNodeId) {
        DynamicObject node = new HRBaseServiceHelper("pbs_flowrunode").loadSingle(flowRuNodeId);
        return node == null ? 0 : node.getInt("index");
    }

    /**
     * 考核流程的首个考核步骤（目标制定之外第一个显示的节点）是否为“结果汇总”
     */
    public boolean isDependentSummary(long perfWorkFlowId) {
        DynamicObject workFlow = new HRBaseServiceHelper("epa_perfworkflow").loadSingle(perfWorkFlowId);
        if (workFlow == null) {
            return false;
        }
        for (DynamicObject node : workFlow.getDynamicObjectCollection("entryentity")) {
            long nodeId = node.getLong("node.id");
            if (node.getBoolean("isshow") && nodeId != TARGET_NODE_ID) {
                return nodeId == PERF_SUMMARY_NODE_ID;
            }
        }
        return false;
    }
}
