// Stand-in for the performance base services' workflow definition service: node definitions (pbs_flowdefnode) in the store.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FlowDefProcDomainService {
    private static final FlowDefProcDomainService INSTANCE = new FlowDefProcDomainService();

    public static FlowDefProcDomainService getInstance() {
        return INSTANCE;
    }

    /** The node definitions of a workflow, by index. */
    public DynamicObjectCollection getAllNodeDefByWorkflowId(Long workflowId) {
        DynamicObject[] nodes = new HRBaseServiceHelper("pbs_flowdefnode")
                .query(new QFilter[]{new QFilter("workflow", "=", workflowId)});
        Arrays.sort(nodes, Comparator.comparingInt(n -> n.getInt("index")));
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(Arrays.asList(nodes));
        return result;
    }
}
