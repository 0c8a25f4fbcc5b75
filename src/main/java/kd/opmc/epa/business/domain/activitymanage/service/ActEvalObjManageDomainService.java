/*
 * Answers lookups about an assessment activity's evaluation objects and its performance flow: node
 * positions, whether the first assessment step is the result summary, status checks per node, and
 * fetching objects by activity or id. Each method opens a new HRBaseServiceHelper for its entity
 * and queries it directly. The last-node check is delegated to IndScoreImportDomainService.
 * Callers reach the single instance through getInstance.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.evaluating.service.IndScoreImportDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 考核活动评估对象管理领域服务
 */
public class ActEvalObjManageDomainService {

    /**
     * 考核节点：目标制定（不算考核步骤）、结果汇总
     */
    private static final long TARGET_NODE_ID = 1L;
    /**
     * Node ids compared against node.id of the flow's entryentity rows in isDependentSummary.
     */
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
        // Returns 0 rather than null for a missing node, so callers can compare the result
        // numerically without a null check.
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
        // Rows are read in collection order. Hidden rows and the target node are skipped, and the
        // first remaining row alone decides. Example: shown nodes 1, 5, 3 give true; 1, 3, 5 give
        // false because 3 comes first; a flow whose only shown node is 1 gives false.
        for (DynamicObject node : workFlow.getDynamicObjectCollection("entryentity")) {
            long nodeId = node.getLong("node.id");
            if (node.getBoolean("isshow") && nodeId != TARGET_NODE_ID) {
                return nodeId == PERF_SUMMARY_NODE_ID;
            }
        }
        return false;
    }

    /**
     * 考核活动的评估对象
     */
    public DynamicObject[] queryListByActId(Long activityId) {
        return new HRBaseServiceHelper("epa_actevalobj").query(new QFilter[]{new QFilter("activity", "=", activityId)});
    }

    /**
     * 考核活动在该节点上是否有进行中或已完成的评估对象
     */
    public boolean isExistHaveInHandCompleteAssess(Long activityId, Long nodeId) {
        // The filters are combined, so only objects of this activity, at this node, with one of
        // the two status codes count; any other status is ignored.
        return new HRBaseServiceHelper("epa_actevalobj").isExists(new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("assessnode", "=", nodeId), new QFilter("assessstaus", "in",
                new String[]{AssessStausEnum.HAVE_IN_HAND.getStatus(), AssessStausEnum.COMPLETED.getStatus()})});
    }

    public DynamicObject[] queryActEvalObjByIds(List<Long> evalObjIds) {
        return new HRBaseServiceHelper("epa_actevalobj").query(new QFilter[]{new QFilter("id", "in", evalObjIds)});
    }

    /**
     * 节点状态所在节点是否为考核活动绩效流程的最后一个节点（item1），考核活动是否已结束（item2）
     */
    public Tuple<Boolean, Boolean> queryIsLastNodeNActEnd(Long activityId, AssessNodeStatusEnum nodeStatus) {
        // Item1 and item2 come unchanged from IndScoreImportDomainService.
        return IndScoreImportDomainService.getInstance().queryIsLastNodeNActEnd(activityId, nodeStatus);
    }
}
