// Stand-in for the performance base services' running-workflow support service: reads a workflow instance from the store.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;

public class FlowRunSupDomainService {
    private static final FlowRunSupDomainService INSTANCE = new FlowRunSupDomainService();

    public static FlowRunSupDomainService getInstance() {
        return INSTANCE;
    }

    /** The instance's nodes (pbs_flowrunode, by index) and their roles (pbs_flowrurole). */
    public WorkflowRuProcBo getRuProcInstance(Long flowRuProcId) {
        DynamicObject[] nodes = new HRBaseServiceHelper("pbs_flowrunode")
                .query(new QFilter[]{new QFilter("flowruproc", "=", flowRuProcId)});
        Arrays.sort(nodes, Comparator.comparingInt(n -> n.getInt("index")));
        List<FlowRuNodeBo> nodeBos = new ArrayList<>();
        for (DynamicObject node : nodes) {
            List<FlowRuRoleBo> roleBos = new ArrayList<>();
            QFilter byNode = new QFilter("flowrunode", "=", node.getLong("id"));
            for (DynamicObject role : new HRBaseServiceHelper("pbs_flowrurole").query(new QFilter[]{byNode})) {
                // an integer field of the role
                role.set("turnoversort", role.getInt("turnoversort"));
                roleBos.add(new FlowRuRoleBo(role));
            }
            nodeBos.add(new FlowRuNodeBo(roleBos));
        }
        return new WorkflowRuProcBo(nodeBos);
    }
}
