// Stand-in for the performance base services' node definitions (pbs_flowdefnode) in the store.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FlowDefNodeEntityService {
    private static final FlowDefNodeEntityService INSTANCE = new FlowDefNodeEntityService();

    public static FlowDefNodeEntityService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] getFlowDefNode(List<Long> nodeIds) {
        return new HRBaseServiceHelper("pbs_flowdefnode").query(new QFilter[]{new QFilter("id", "in", nodeIds)});
    }

    public DynamicObject[] batchGetFlowDefNode(List<Long> nodeIds) {
        return getFlowDefNode(nodeIds);
    }

    public DynamicObject getFlowDefNode(long nodeId) {
        return new HRBaseServiceHelper("pbs_flowdefnode").queryOne(nodeId);
    }
}
