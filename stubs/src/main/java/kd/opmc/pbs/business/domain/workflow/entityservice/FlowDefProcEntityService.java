// Stand-in for the performance base services' flow definition entity service: flows (pbs_flowdefproc) with their nodes
// (pbs_flowdefnode) and roles (pbs_flowdefrole) in the store.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FlowDefProcEntityService {
    private static final FlowDefProcEntityService INSTANCE = new FlowDefProcEntityService();
    private final HRBaseServiceHelper procHelper = new HRBaseServiceHelper("pbs_flowdefproc");
    private final HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowdefnode");
    private final HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("pbs_flowdefrole");

    public static FlowDefProcEntityService getInstance() {
        return INSTANCE;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return procHelper.generateEmptyDynamicObject();
    }

    /**
     * Stores each flow; the rows of its "nodeentry" become pbs_flowdefnode rows of the flow (defproc) and their
     * "roleentry" rows pbs_flowdefrole rows of the node (defnode); rows without an id get a new one.
     */
    public void save(DynamicObject[] defs) {
        for (DynamicObject def : defs) {
            DynamicObject proc = row("pbs_flowdefproc", def, "nodeentry");
            procHelper.saveOne(proc);
            for (DynamicObject entry : def.getDynamicObjectCollection("nodeentry")) {
                DynamicObject node = row("pbs_flowdefnode", entry, "roleentry");
                node.set("defproc", proc.getLong("id"));
                nodeHelper.saveOne(node);
                for (DynamicObject roleEntry : entry.getDynamicObjectCollection("roleentry")) {
                    DynamicObject role = row("pbs_flowdefrole", roleEntry, null);
                    role.set("defnode", node.getLong("id"));
                    roleHelper.saveOne(role);
                }
            }
        }
    }

    /** A row of the entity with the values of the given row, except the named entry. */
    private static DynamicObject row(String entity, DynamicObject values, String entryKey) {
        DynamicObject row = new DynamicObject(entity);
        for (IDataEntityProperty p : values.getDataEntityType().getProperties()) {
            Object v = values.get(p.getName());
            if (v != null && !p.getName().equals(entryKey)) {
                row.set(p.getName(), v);
            }
        }
        return row;
    }
}
