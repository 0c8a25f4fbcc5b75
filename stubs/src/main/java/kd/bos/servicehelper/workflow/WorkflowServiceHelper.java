// Stand-in for the host platform's workflow service: process definitions are the run's "wf_processdefinition" rows.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFSequenceFlow;

public class WorkflowServiceHelper {
    private static final String PROCESS_DEFINITION = "wf_processdefinition";

    /**
     * The enabled definitions (no "enable" or a true one) of the entity ("entitynumber"): "key" = number, "modelid",
     * "name" = {language: name}.
     */
    public static List<Map<String, Object>> getEnabledProcDefByEntityNumber(String entityNumber) {
        List<Map<String, Object>> defs = new ArrayList<>();
        for (DynamicObject row : MemoryStore.get().all(PROCESS_DEFINITION)) {
            if (!entityNumber.equals(row.getString("entitynumber")) || row.get("enable") != null && !row.getBoolean("enable")) {
                continue;
            }
            JSONObject name = new JSONObject();
            name.put(Lang.get().toString(), row.getString("name"));
            Map<String, Object> def = new LinkedHashMap<>();
            def.put("key", row.getString("number"));
            def.put("modelid", row.getLong("modelid"));
            def.put("name", name);
            defs.add(def);
        }
        return defs;
    }

    /**
     * The nodes of the definition with that number (entry "nodes": number, name, type, next = numbers of the following
     * nodes, comma separated), linked to their next nodes; each node knows one incoming flow per node before it.
     */
    public static List<WFFlowElement> getProcessElements(String processNumber, String version) {
        Map<String, WFFlowNode> nodes = new LinkedHashMap<>();
        Map<String, String> next = new LinkedHashMap<>();
        for (DynamicObject row : MemoryStore.get().all(PROCESS_DEFINITION)) {
            if (processNumber.equals(row.getString("number"))) {
                for (DynamicObject node : row.getDynamicObjectCollection("nodes")) {
                    String number = node.getString("number");
                    nodes.put(number, new WFFlowNode(number, node.getString("name"), node.getString("type")));
                    next.put(number, node.getString("next"));
                }
            }
        }
        next.forEach((number, targets) -> {
            for (String target : targets == null ? new String[0] : targets.split(",")) {
                WFFlowNode to = nodes.get(target.trim());
                if (to != null) {
                    nodes.get(number).getNextNodes().add(to);
                    to.getIncomings().put(number, new WFSequenceFlow());
                }
            }
        });
        return new ArrayList<>(nodes.values());
    }
}
