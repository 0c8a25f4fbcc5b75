// Stand-in for the performance base services' view of the running workflows of evaluation objects: instances, nodes,
// tasks and the tasks' roles, keyed by their owner.
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class WorkflowInfoBo {
    private final Map<Long, List<DynamicObject>> keyActObjIdValProc = new LinkedHashMap<>();
    private final Map<Long, List<DynamicObject>> keyProcIdValNode = new LinkedHashMap<>();
    private final Map<Long, List<DynamicObject>> keyNodeIdValTask = new LinkedHashMap<>();
    private final Map<Long, DynamicObject> keyTaskIdValRole = new LinkedHashMap<>();

    /** Evaluation object id -> its workflow instances (pbs_flowruproc). */
    public Map<Long, List<DynamicObject>> getKeyActObjIdValProc() {
        return keyActObjIdValProc;
    }

    /** Instance id -> its nodes (pbs_flowrunode). */
    public Map<Long, List<DynamicObject>> getKeyProcIdValNode() {
        return keyProcIdValNode;
    }

    /** Node id -> its tasks (pbs_flowrutask). */
    public Map<Long, List<DynamicObject>> getKeyNodeIdValTask() {
        return keyNodeIdValTask;
    }

    /** Task id -> its role (pbs_flowrurole). */
    public Map<Long, DynamicObject> getKeyTaskIdValRole() {
        return keyTaskIdValRole;
    }
}
