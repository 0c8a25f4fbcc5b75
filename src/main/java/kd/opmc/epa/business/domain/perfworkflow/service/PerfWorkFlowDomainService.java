/*
 * Reads perfworkflow records and selects the rows of their flowentry collection that belong to a
 * given flow type. queryAssFlowById does the matching and queryFlowById maps the matched rows to
 * their flowvid values. Rows that carry a flowtype are matched by that string, and rows without
 * one are matched through the node id that AssessNodeWorkFlowTypeEnum gives for the type. A
 * workflow that does not exist yields an empty result rather than null.
 */
package kd.opmc.epa.business.domain.perfworkflow.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeWorkFlowTypeEnum;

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
     * 考核流程中某类流程的关联流程分录（flowentry 中 flowtype 相同的行；没有 flowtype 的行按其考核节点 passnode，
     * 如流程页保存的行），流程不存在时为空
     *
     * @param perfWorkFlowId 考核流程
     * @param flowType       流程类型，如 "3" 面谈流程
     */
    public DynamicObjectCollection queryAssFlowById(Long perfWorkFlowId, String flowType) {
        // A new collection is built, so rows are collected without changing the loaded workflow.
        DynamicObjectCollection result = new DynamicObjectCollection();
        DynamicObject perfWorkFlow = workFlowHelper.loadSingle(perfWorkFlowId);
        // Used only for rows that carry no flowtype.
        Long passNode = AssessNodeWorkFlowTypeEnum.getNodeIdByWorkFlowType(flowType);
        if (perfWorkFlow != null) {
            for (DynamicObject flowEntry : perfWorkFlow.getDynamicObjectCollection("flowentry")) {
                String rowType = flowEntry.getString("flowtype");
                // A row with a flowtype must equal flowType exactly; a row without one matches
                // when its passnode equals the mapped node id, and Objects.equals returns false
                // when the mapped id is null.
                if (rowType == null || rowType.isEmpty() ? Objects.equals(passNode, flowEntry.getLong("passnode"))
                        : flowType.equals(rowType)) {
                    result.add(flowEntry);
                }
            }
        }
        return result;
    }

    /**
     * 考核流程中某类流程的流程版本（关联流程分录的 flowvid），按分录顺序；流程不存在时为空
     */
    public List<Long> queryFlowById(long perfWorkFlowId, String flowType) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject flowEntry : queryAssFlowById(perfWorkFlowId, flowType)) {
            // One id per matched row in flowentry order, with no de-duplication.
            ids.add(flowEntry.getLong("flowvid"));
        }
        return ids;
    }
}
