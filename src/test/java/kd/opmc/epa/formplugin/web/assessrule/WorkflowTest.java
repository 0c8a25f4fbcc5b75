/*
 * Runs the workflow design, publish and stage examples through FormHost.run and checks the output
 * lines, and supplies run and has to FlowNodeTest. run reads and parses an example in key order,
 * hands it to a Consumer that may change data or steps, then serializes it for FormHost. nodes and
 * event build such Consumers and are chained with andThen, so the node list is rebuilt before the
 * steps are replaced. has matches a line's prefix plus any number of fragments, which lets
 * assertions pick fields out of printed saved rows without parsing them.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.FormHost;

/**
 * Evaluation workflows (JF8, JF9) and the process stages of an activity (JF12), run through FormHost from the
 * examples' scripts; error cases change one thing in a script.
 */
class WorkflowTest {

    /**
     * change runs on the parsed script before serialization and must not be null; pass a no-op
     * lambda to keep the example unchanged.
     */
    static List<String> run(String example, Consumer<JSONObject> change) {
        try {
            JSONObject script = JSON.parseObject(Files.readString(Path.of("examples", example), StandardCharsets.UTF_8), Feature.OrderedField);
            change.accept(script);
            return FormHost.run(script.toJSONString());
        } catch (IOException e) {
            // A read failure becomes IllegalStateException, so the test fails without a checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * With no parts allMatch over an empty list is true, so has then acts as a plain prefix test.
     */
    static boolean has(List<String> out, String start, String... parts) {
        return out.stream().anyMatch(l -> l.startsWith(start) && List.of(parts).stream().allMatch(l::contains));
    }

    @Test
    void designSavesANewFlowIntoThePlanOnlyWithinHundredPercent() {
        List<String> out = run("workflow-design.json", s -> { });
        // The same run shows both a save refused for weights above 100% and a later successful
        // save.
        assertTrue(out.contains("epa_assessworkflow: showTipNotification 保存失败，所有节点权重之和不能超过100%。"), out::toString);
        assertTrue(out.contains("epa_assessworkflow: showSuccessNotification 保存成功"), out::toString);
        assertTrue(has(out, "saved pbs_flowdefnode ", "\"nodeseq\":3", "\"name\":\"评分汇总\"", "\"nodetype\":{\"id\":5}", "\"nodeweight\":0"), out::toString);
        // processinfo lists each node name with its weight in node order, and nodenum counts all
        // four nodes.
        assertTrue(has(out, "saved pbs_workflow ", "\"processinfo\":\"自评(30%)->上级评(70%)->评分汇总(0%)->上级调整\"", "\"nodenum\":4"), out::toString);
        assertTrue(has(out, "parent data: ", "\"isdefaultflow\":true", "\"passnode\":4"), out::toString);
        assertTrue(has(out, "epa_assessworkflow: showForm epa_checkflow ", "checkInfo=角色“”未选择角色类型。, checkObject=评分汇总"), out::toString);
    }

    /** A flow of the publish example whose nodes are replaced by nodes of the given types (ids 801, ...), one role each. */
    static Consumer<JSONObject> nodes(long... types) {
        // For the node at index i this builds node 801+i with nodeseq i+1, name 节点(i+1) and type
        // types[i], plus a role 901+i bound to it with flag "f"+i; nodes(4, 6) gives nodes 801 and
        // 802 with roles 901 and 902.
        return s -> {
            JSONArray nodes = new JSONArray();
            JSONArray roles = s.getJSONObject("data").getJSONArray("pbs_flowdefrole");
            // The template role is taken before clear, since after clear the list is empty; each
            // new role starts from this first example role.
            JSONObject role = roles.getJSONObject(0);
            roles.clear();
            for (int i = 0; i < types.length; i++) {
                nodes.add(JSON.parseObject("{\"id\": " + (801 + i) + ", \"defproc\": 710, \"nodeseq\": " + (i + 1) + ", \"name\": \"节点" + (i + 1)
                        + "\", \"nodetype\": {\"id\": " + types[i] + "}}"));
                roles.add(((JSONObject) role.clone()).fluentPut("id", 901 + i).fluentPut("defnode", 801 + i).fluentPut("flag", "f" + i));
            }
            s.getJSONObject("data").put("pbs_flowdefnode", nodes);
            // Adds node type 6 to the data so nodes built with type 6 have a matching type row.
            s.getJSONObject("data").getJSONArray("pbs_nodetype").add(JSON.parseObject("{\"id\": 6, \"number\": \"PFSH\", \"name\": \"评分审核\"}"));
        };
    }

    /**
     * Replaces all steps with one flowcontrol custom event carrying the operation, the checked
     * value and type 0.
     */
    static Consumer<JSONObject> event(String operate, String checked) {
        return s -> s.put("steps", JSON.parseArray("[{\"custom\": \"flowcontrol\", \"args\": {\"operate\": \"" + operate
                + "\", \"checked\": \"" + checked + "\", \"type\": 0}}]"));
    }

    @Test
    void nodeEventsKeepFifteenNodesAtMostOneAtLeastAndOneAudit() {
        // Fifteen nodes plus an add must be refused without opening the node page.
        List<String> out = run("workflow-publish.json", nodes(4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4).andThen(event("add", "1,15")));
        assertTrue(out.contains("epa_assessworkflow: showErrorNotification 节点总数不可超过15个"), out::toString);
        assertFalse(has(out, "epa_assessworkflow: showForm epa_nodeconfig"), out::toString);

        // With a single node the delete is refused and the event is answered with flag false.
        out = run("workflow-publish.json", nodes(4).andThen(event("delete", "1,1")));
        assertTrue(out.contains("epa_assessworkflow: showErrorNotification 流程至少保留1个节点"), out::toString);
        assertTrue(has(out, "epa_assessworkflow: setData flowcontrol ", "\"flag\":false", "\"operate\":\"delete\""), out::toString);

        // With one type-4 node and one type-6 node, the first copy is refused while the second
        // opens a copy of node 801 named 节点1(1).
        out = run("workflow-publish.json", nodes(4, 6).andThen(event("copy", "1,2")));
        assertTrue(out.contains("epa_assessworkflow: showErrorNotification 复制节点失败，审核节点只能添加一个。"), out::toString);
        out = run("workflow-publish.json", nodes(4, 6).andThen(event("copy", "1,1")));
        assertTrue(has(out, "epa_assessworkflow: showForm epa_nodeconfig ", "nodeName=节点1(1)", "nodeOp=copy", "sourceNodeId=801"), out::toString);
    }

    @Test
    void longNodeNamesStopTheSaveWithACheckList() {
        // "很长的节点名称" has 7 characters, so nine repeats give 63, just over the 60-character limit.
        String name = "很长的节点名称".repeat(9);
        // Keeps the example's first step, renames the node to the long name and saves.
        List<String> out = run("workflow-role.json", s -> s.put("steps", JSON.parseArray("[" + s.getJSONArray("steps").get(0)
                + ", {\"form\": \"epa_nodeconfig\", \"set\": \"nodename\", \"value\": \"" + name + "\"}, {\"op\": \"btnsave\"}]")));
        assertTrue(out.contains("epa_assessworkflow: showTipNotification 流程校验未通过"), out::toString);
        assertTrue(has(out, "epa_assessworkflow: showForm epa_checkflow ", "checkInfo=节点名称不能超过60个字符。", "checkObject=" + name), out::toString);
        // A failed check must stop every node from being saved.
        assertFalse(has(out, "saved pbs_flowdefnode "), out::toString);
    }

    @Test
    void publishMakesTheNextVersionAndTellsThePlan() {
        List<String> out = run("workflow-publish.json", s -> { });
        assertTrue(out.contains("epa_assessworkflow: showForm epa_publishconfirm {assessruleid=5, flowid=700, flowname=年度绩效评估流程, tipRef=false}"), out::toString);
        assertTrue(has(out, "saved pbs_workflow ", "\"boid\":700", "\"hisversion\":\"V0002\"", "\"changedescription\":\"上级评权重调整为70%\""), out::toString);
        assertTrue(out.contains("epa_perfworkflow: showSuccessNotification 发布成功。"), out::toString);
        assertTrue(has(out, "parent data: ", "\"flowid\":700", "\"isdefaultflow\":true"), out::toString);
        assertTrue(out.contains("epa_assessworkflow: close"), out::toString);
    }

    @Test
    void publishBacksUpEachEntryOfTheTemporaryVersionUnderItsOwnId() {
        // Adds a temporary version 702 of flow 700 with two entries, 7021 and 7022.
        List<String> out = run("workflow-publish.json", s -> s.getJSONObject("data").getJSONArray("pbs_workflow").add(JSON.parseObject(
                "{\"id\": 702, \"boid\": 700, \"name\": \"年度绩效评估流程\", \"workflowtype\": \"2\", \"publishstatus\": \"10\", \"hisversion\": \"V0002\","
                + " \"datastatus\": \"-1\", \"entryentity\": [{\"id\": 7021, \"flowdefproc\": 710}, {\"id\": 7022, \"flowdefproc\": 711}]}")));
        // If no backup line exists, orElse gives "", indexOf returns -1 and substring throws,
        // which still fails the test.
        String backup = out.stream().filter(l -> l.startsWith("saved pbs_workflow ") && l.contains("\"hisversion\":\"COPYTEMP\"")).findFirst().orElse("");
        JSONArray entries = JSON.parseObject(backup.substring(backup.indexOf('{'))).getJSONArray("entryentity");
        // Both entries must be kept, each under an id of its own.
        assertTrue(entries.size() == 2 && entries.getJSONObject(0).getLongValue("id") != entries.getJSONObject(1).getLongValue("id"), out::toString);
    }

    @Test
    void publishAfterANodeChangeLeadsToThePermissionSettingOfTheActivity() {
        List<String> out = run("workflow-publish-activity.json", s -> { });
        assertTrue(has(out, "epa_publishconfirm: showForm epa_saveflowconfirm ", "tipRef={tiptext=[流程节点已调整，建议重新设置流程权限。]}"), out::toString);
        assertTrue(has(out, "epa_saveflowconfirm: showForm epa_act_permissionsetting ", "WorkFlow=701", "activityId=1", "processpermsetting=9001", "selectAct=4"), out::toString);
        assertTrue(out.contains("epa_activity_perfworkflow: showSuccessNotification 发布成功。"), out::toString);
        assertTrue(has(out, "parent data: ", "\"flowvid\":100007", "\"ischange\":true"), out::toString);
        assertTrue(has(out, "saved pbs_workflow 100007 ", "\"hisversion\":\"V0002\""), out::toString);
        // Unlike the plain publish, this path must leave the workflow page open.
        assertFalse(out.contains("epa_assessworkflow: close"), out::toString);
    }

    @Test
    void publishFailsWhenTheFlowDoesNotPassTheCheckOrTheVersionInForceIsLater() {
        List<String> out = run("workflow-publish.json", s -> {
            // Removes the role type of the second role and drops steps 1 and 2 (subList(1, 3)), so
            // publishing meets a flow that fails the check.
            s.getJSONObject("data").getJSONArray("pbs_flowdefrole").getJSONObject(1).remove("roletype");
            s.getJSONArray("steps").subList(1, 3).clear();
        });
        assertTrue(out.contains("epa_assessworkflow: showTipNotification 流程校验未通过，发布失败。"), out::toString);
        assertTrue(has(out, "epa_assessworkflow: showForm epa_checkflow ", "checkInfo=角色“直接上级”未选择角色类型。", "checkObject=上级评"), out::toString);
        assertTrue(out.contains("epa_assessworkflow: operation publish cancelled"), out::toString);

        // Gives the second pbs_workflow row a later bsed, and then no V0002 version may be saved.
        out = run("workflow-publish.json", s -> s.getJSONObject("data").getJSONArray("pbs_workflow").getJSONObject(1).put("bsed", "2099-01-01"));
        assertTrue(out.contains("epa_assessworkflow: showErrorNotification 发布失败。"), out::toString);
        assertFalse(has(out, "saved pbs_workflow ", "V0002"), out::toString);
    }

    @Test
    void stagesAreShownHiddenAndOrderedBackIntoTheActivityPage() {
        List<String> out = run("workflow-stages.json", s -> { });
        assertTrue(out.contains("epa_assessprocess: showConfirm 关闭该区域后，已编辑数据将无法恢复。确定要关闭？ [close_confirm]"), out::toString);
        assertTrue(out.contains("epa_assessprocess: showTipNotification 选中的数据无法上移。"), out::toString);
        assertTrue(out.contains("epa_assessprocess: operation moveentryup cancelled"), out::toString);
        assertTrue(out.contains("epa_assessprocess: close"), out::toString);
        String parent = out.stream().filter(l -> l.startsWith("parent data: ")).findFirst().orElse("");
        // The parent data must list the stage numbers in this order, with any text between them.
        assertTrue(parent.matches(".*TARGET.*EVAL.*SUM.*CALIB.*CONFIRM.*TALK.*"), parent);
        // The interview stage ends up hidden while calibration stays shown.
        assertTrue(parent.contains("\"name\":\"绩效面谈\"},\"isshow\":false"), parent);
        assertTrue(parent.contains("\"name\":\"绩效校准\"},\"isshow\":true"), parent);
    }

    @Test
    void stagesLockTheirOwnRowsAndAskAgainAfterACancelledHide() {
        List<String> out = run("workflow-stages.json", s -> {
            // Inserting a shown entry with entryboid 10 at position 0 shifts every example entry
            // down by one row.
            s.getJSONObject("data").getJSONArray("epa_perfworkflow").getJSONObject(0).getJSONArray("entryentity").add(0, JSON.parseObject("{\"isshow\": true, \"entryboid\": 10}"));
            // Hides row 4, answers No, then hides row 4 again.
            s.put("steps", JSON.parseArray("[{\"set\": \"isshow\", \"value\": false, \"entry\": \"entryentity\", \"row\": 4},"
                    + " {\"confirm\": \"close_confirm\", \"result\": \"No\"}, {\"set\": \"isshow\", \"value\": false, \"entry\": \"entryentity\", \"row\": 4}]"));
        });
        // Rows 0 and 1 are disabled for isshow while row 2 stays enabled.
        assertTrue(out.contains("epa_assessprocess: setEnable false row 0 isshow") && out.contains("epa_assessprocess: setEnable false row 1 isshow"), out::toString);
        assertFalse(out.contains("epa_assessprocess: setEnable false row 2 isshow"), out::toString);
        // The No leaves row 4 shown, so the second hide must ask again, which makes two identical
        // confirms.
        assertTrue(out.stream().filter(l -> l.equals("epa_assessprocess: showConfirm 关闭该区域后，已编辑数据将无法恢复。确定要关闭？ [close_confirm]")).count() == 2, out::toString);
    }
}
