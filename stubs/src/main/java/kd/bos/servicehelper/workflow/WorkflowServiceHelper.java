// Stand-in for the host platform's workflow service: process definitions are the run's "wf_processdefinition" rows;
// running processes are rows of the embedded database's t_wf_execution (instance, business key, status) and t_wf_task
// (instance, business key, assignee); approval records are "wf_approvalrecord" rows (businesskey).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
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

    /** Whether a process runs for the business key (a t_wf_execution row). */
    public static boolean inProcess(String businessKey) {
        return DB.queryDataSet("wf", DBRoute.workflow, "select fprocinstid from t_wf_execution where fbusinesskey = ?",
                new Object[]{businessKey}).hasNext();
    }

    /** Business key -> the assignees of its tasks (keys without tasks left out). */
    public static Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeys) {
        Map<String, List<Long>> approvers = new HashMap<>();
        for (Row row : rowsOf("select fbusinesskey, fassigneeid from t_wf_task where fbusinesskey in ", businessKeys)) {
            approvers.computeIfAbsent(row.getString("fbusinesskey"), k -> new ArrayList<>()).add(row.getLong("fassigneeid"));
        }
        return approvers;
    }

    /** Business key -> the status of each of its processes (keys without a process left out). */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> statuses = new HashMap<>();
        for (Row row : rowsOf("select fbusinesskey, fprocessstatus from t_wf_execution where fbusinesskey in ", businessKeys)) {
            statuses.computeIfAbsent(row.getString("fbusinesskey"), k -> new ArrayList<>())
                    .add(new BizProcessStatus(row.getString("fprocessstatus")));
        }
        return statuses;
    }

    /**
     * Reminds the assignees of the instance's tasks: a "wf_reminder" row {procinstid, message, assignees "a,b"} is saved
     * and {"showMsg": "催办成功"} returned; without a task {"showMsg": "没有待处理的任务，催办失败"}.
     */
    public static Map<String, Object> taskReminders(Long processInstanceId, LocaleString message) {
        List<String> assignees = new ArrayList<>();
        for (Row row : DB.queryDataSet("wf", DBRoute.workflow, "select fassigneeid from t_wf_task where fprocinstid = ?",
                new Object[]{processInstanceId})) {
            assignees.add(row.getString("fassigneeid"));
        }
        Map<String, Object> result = new HashMap<>();
        if (assignees.isEmpty()) {
            result.put("showMsg", "没有待处理的任务，催办失败");
            return result;
        }
        DynamicObject reminder = new DynamicObject("wf_reminder");
        reminder.set("procinstid", processInstanceId);
        reminder.set("message", message == null ? null : message.getLocaleValue());
        reminder.set("assignees", String.join(",", assignees));
        MemoryStore.get().save(reminder);
        result.put("showMsg", "催办成功");
        return result;
    }

    /** One approval record group per "wf_approvalrecord" row of the business key. */
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        List<IApprovalRecordGroup> groups = new ArrayList<>();
        for (DynamicObject record : MemoryStore.get().all("wf_approvalrecord")) {
            if (businessKey.equals(record.getString("businesskey"))) {
                groups.add(new IApprovalRecordGroup() {
                });
            }
        }
        return groups;
    }

    private static DataSet rowsOf(String sqlPrefix, String[] keys) {
        if (keys.length == 0) {
            return new DataSet(new ArrayList<>());
        }
        return DB.queryDataSet("wf", DBRoute.workflow, sqlPrefix + "(" + String.join(",", Collections.nCopies(keys.length, "?")) + ")", keys);
    }
}
