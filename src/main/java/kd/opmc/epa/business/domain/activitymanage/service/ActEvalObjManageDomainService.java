package kd.opmc.epa.business.domain.activitymanage.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核活动评估对象管理领域服务
 */
public class ActEvalObjManageDomainService {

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
}
