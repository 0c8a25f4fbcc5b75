// Stand-in for the performance base services' workflow role definitions (pbs_flowdefrole, "defnode" is the node) in the store.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FlowDefRoleEntityService {
    private static final FlowDefRoleEntityService INSTANCE = new FlowDefRoleEntityService();

    public static FlowDefRoleEntityService getInstance() {
        return INSTANCE;
    }

    /** The role definitions of one node definition. */
    public DynamicObject[] getDefRoleByDefNodeId(long defNodeId) {
        return new HRBaseServiceHelper("pbs_flowdefrole").query(new QFilter[]{new QFilter("defnode", "=", defNodeId)});
    }

    /** The role definitions of these node definitions. */
    public DynamicObject[] getDefRoleByDefNodeIds(List<Long> defNodeIds) {
        return new HRBaseServiceHelper("pbs_flowdefrole").query(new QFilter[]{new QFilter("defnode", "in", defNodeIds)});
    }
}
