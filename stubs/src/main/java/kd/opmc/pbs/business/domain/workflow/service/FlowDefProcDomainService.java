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

    /**
     * The flow definitions (pbs_flowdefproc) with these ids, each with its node definitions (pbs_flowdefnode, by
     * nodeseq) in the entry "nodeentry" and each node's role definitions (pbs_flowdefrole, by roleseq) in its entry
     * "roleentry".
     */
    public DynamicObject[] getFlowDefProc(List<Long> procIds) {
        DynamicObject[] procs = new HRBaseServiceHelper("pbs_flowdefproc").query(new QFilter[]{new QFilter("id", "in", procIds)});
        for (DynamicObject proc : procs) {
            DynamicObjectCollection nodeEntry = proc.getDynamicObjectCollection("nodeentry");
            for (DynamicObject node : sorted("pbs_flowdefnode", new QFilter("defproc", "=", proc.getLong("id")), "nodeseq")) {
                node.getDynamicObjectCollection("roleentry")
                        .addAll(sorted("pbs_flowdefrole", new QFilter("defnode", "=", node.getLong("id")), "roleseq"));
                nodeEntry.add(node);
            }
        }
        return procs;
    }

    private static List<DynamicObject> sorted(String entity, QFilter filter, String seqField) {
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(new HRBaseServiceHelper(entity).query(new QFilter[]{filter})));
        rows.sort(Comparator.comparingInt(r -> r.getInt(seqField)));
        return rows;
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

    /** The "handlersettingmode" of the workflow's first node definition whose node type id is nodeType; null if none. */
    public String getHandlerSettingMode(long workflowId, String nodeType) {
        for (DynamicObject node : getAllNodeDefByWorkflowId(workflowId)) {
            if (String.valueOf(node.getLong("nodetype.id")).equals(nodeType)) {
                return node.getString("handlersettingmode");
            }
        }
        return null;
    }
}
