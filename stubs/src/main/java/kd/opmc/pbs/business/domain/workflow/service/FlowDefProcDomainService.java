// Stand-in for the performance base services' workflow definition service: the node definitions (pbs_flowdefnode) of a workflow's flows.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FlowDefProcDomainService {
    private static final FlowDefProcDomainService INSTANCE = new FlowDefProcDomainService();

    public static FlowDefProcDomainService getInstance() {
        return INSTANCE;
    }

    /** The node definitions of the workflow (pbs_workflow) with this id: flow by flow as its entries list them, by node seq. */
    public DynamicObjectCollection getAllNodeDefByWorkflowId(Long workflowId) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        DynamicObject workflow = new HRBaseServiceHelper("pbs_workflow").queryOne(workflowId);
        if (workflow == null) {
            return result;
        }
        for (DynamicObject entry : workflow.getDynamicObjectCollection("entryentity")) {
            QFilter byProc = new QFilter("defproc", "=", entry.getLong("flowdefproc"));
            List<DynamicObject> nodes = new ArrayList<>(Arrays.asList(new HRBaseServiceHelper("pbs_flowdefnode").query(new QFilter[]{byProc})));
            nodes.sort(Comparator.comparingInt(n -> n.getInt("nodeseq")));
            result.addAll(nodes);
        }
        return result;
    }
}
