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
import kd.opmc.pbs.business.domain.workflow.model.WorkflowInfoBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;

public class FlowRunSupDomainService {
    private static final FlowRunSupDomainService INSTANCE = new FlowRunSupDomainService();

    public static FlowRunSupDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * The instance's nodes (pbs_flowrunode, by index, with their node definitions "flownodedef") and their roles
     * (pbs_flowrurole, with their role definitions "flowdefrole" and their tasks, whose handler is the stored bos_user).
     */
    public WorkflowRuProcBo getRuProcInstance(Long flowRuProcId) {
        DynamicObject[] nodes = FlowRuStore.NODES.query(new QFilter[]{new QFilter("flowruproc", "=", flowRuProcId)});
        Arrays.sort(nodes, Comparator.comparingInt(n -> n.getInt("index")));
        HRBaseServiceHelper defNodes = new HRBaseServiceHelper("pbs_flowdefnode");
        HRBaseServiceHelper defRoles = new HRBaseServiceHelper("pbs_flowdefrole");
        HRBaseServiceHelper users = new HRBaseServiceHelper("bos_user");
        List<FlowRuNodeBo> nodeBos = new ArrayList<>();
        for (DynamicObject node : nodes) {
            List<FlowRuRoleBo> roleBos = new ArrayList<>();
            for (DynamicObject role : FlowRuStore.ROLES.query(new QFilter[]{new QFilter("flowrunode", "=", node.getLong("id"))})) {
                // an integer field of the role
                role.set("turnoversort", role.getInt("turnoversort"));
                List<DynamicObject> tasks = new ArrayList<>();
                for (DynamicObject task : FlowRuStore.TASKS.query(new QFilter[]{new QFilter("flowrurole", "=", role.getLong("id"))})) {
                    DynamicObject handler = users.queryOne(task.getLong("handler"));
                    if (handler != null) {
                        task.set("handler", handler);
                    }
                    tasks.add(task);
                }
                roleBos.add(new FlowRuRoleBo(role, defRoles.queryOne(role.getLong("flowdefrole")), tasks));
            }
            nodeBos.add(new FlowRuNodeBo(node, roleBos, defNodes.queryOne(node.getLong("flownodedef"))));
        }
        return new WorkflowRuProcBo(nodeBos);
    }

    /**
     * The running workflows of the evaluation objects: each object's instances (its formulateflowins and evalflowins,
     * pbs_flowruproc), their nodes by index, the nodes' tasks and each task's role.
     */
    public WorkflowInfoBo getFlowInfoByActObjId(List<Long> evalObjIds) {
        WorkflowInfoBo bo = new WorkflowInfoBo();
        HRBaseServiceHelper procs = new HRBaseServiceHelper("pbs_flowruproc");
        for (DynamicObject evalObj : new HRBaseServiceHelper("epa_actevalobj").query(new QFilter[]{new QFilter("id", "in", evalObjIds)})) {
            List<DynamicObject> objProcs = new ArrayList<>();
            for (String field : new String[]{"formulateflowins", "evalflowins"}) {
                DynamicObject proc = procs.queryOne(evalObj.getLong(field));
                if (proc != null) {
                    objProcs.add(proc);
                    List<DynamicObject> nodes = new ArrayList<>(Arrays.asList(FlowRuStore.NODES.query(
                            new QFilter[]{new QFilter("flowruproc", "=", proc.getLong("id"))})));
                    nodes.sort(Comparator.comparingInt(n -> n.getInt("index")));
                    bo.getKeyProcIdValNode().put(proc.getLong("id"), nodes);
                    for (DynamicObject node : nodes) {
                        List<DynamicObject> tasks = Arrays.asList(FlowRuStore.tasks(new QFilter("flowrunode", "=", node.getLong("id"))));
                        bo.getKeyNodeIdValTask().put(node.getLong("id"), tasks);
                        for (DynamicObject task : tasks) {
                            DynamicObject role = FlowRuStore.role(task.getLong("flowrurole"));
                            if (role != null) {
                                bo.getKeyTaskIdValRole().put(task.getLong("id"), role);
                            }
                        }
                    }
                }
            }
            bo.getKeyActObjIdValProc().put(evalObj.getLong("id"), objProcs);
        }
        return bo;
    }

    /** The tasks (pbs_flowrutask) with these ids, with their node, role and instance. */
    public DynamicObject[] queryTaskByPks(List<Long> taskIds) {
        return FlowRuStore.tasks(new QFilter("id", "in", taskIds));
    }

    /** The role definitions (pbs_flowdefrole) of these node definitions. */
    public DynamicObject[] queryRoleDefByNodeDef(List<Long> nodeDefIds) {
        return new HRBaseServiceHelper("pbs_flowdefrole").query(new QFilter[]{new QFilter("defnode", "in", nodeDefIds)});
    }
}
