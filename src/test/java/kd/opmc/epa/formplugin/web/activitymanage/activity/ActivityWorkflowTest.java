/*
 * Runs workflow scripts through FormHost and checks the lines of the workflow page (FORM prefix)
 * and its node panel (PANEL prefix). It also checks the rows saved to epa_perfworkflow,
 * pbs_workflow, pbs_flowdefproc and pbs_flowdefnode. Several tests load a script and change its
 * data or steps before running, so variants share one example file. They add a draft pbs_workflow
 * row, turn flow 102 into a matrix flow or replace the steps. has matches a line by prefix and
 * substrings, starting collects lines by prefix in output order, and row finds a script data row
 * by id.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.FormHost;

/**
 * JD21 (configure an activity's performance workflow) and JD22 (its sub-flows), run through FormHost with the
 * scripts examples/actworkflow-*.json: the activity page's workflow drawer under the activity process page.
 */
class ActivityWorkflowTest {

    private static final String FORM = "epa_activity_perfworkflow: ";

    private static final String PANEL = "epa_activity_nodetpl: ";

    /**
     * Wraps IOException in IllegalStateException so the tests need no throws clause.
     * example("jd21") reads examples/actworkflow-jd21.json.
     */
    private static JSONObject example(String name) {
        try {
            return JSON.parseObject(Files.readString(Path.of("examples", "actworkflow-" + name + ".json"), StandardCharsets.UTF_8),
                    Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> run(JSONObject script) {
        return FormHost.run(script.toJSONString());
    }

    private static boolean has(List<String> out, String start, String... parts) {
        // All parts must occur in the same line. With no parts the prefix alone decides, as in
        // has(out, "saved ").
        return out.stream().anyMatch(l -> l.startsWith(start) && List.of(parts).stream().allMatch(l::contains));
    }

    private static List<String> starting(List<String> out, String start) {
        // Keeps output order, so comparing the result with a list checks both which lines appeared
        // and in what order.
        return out.stream().filter(l -> l.startsWith(start)).toList();
    }

    private static JSONObject row(JSONObject script, String entity, long id) {
        JSONArray rows = script.getJSONObject("data").getJSONArray(entity);
        // Returns the object held inside the script, so edits to it change what run sends. A
        // missing id throws NoSuchElementException.
        return rows.stream().map(r -> (JSONObject) r).filter(r -> r.getLongValue("id") == id).findFirst().orElseThrow();
    }

    @Test
    void jd21NodesNamesAndSummaryLevelAreConfiguredAndSaved() {
        List<String> out = run(example("jd21"));
        // the panel opens quietly with the workflow's nodes; only the user's untick of 指标制定 is refused, since the
        // activity's evaluation objects are already in 绩效评估
        assertEquals(List.of(PANEL + "showErrorNotification 指标制定、绩效评估存在进行中/已完成业务数据，不支持取消"),
                starting(out, PANEL + "showErrorNotification"), out::toString);
        assertTrue(out.contains(PANEL + "operation confirm success"), out::toString);
        // The saved workflow must have mplevelset "2" and summary level 71. 目标制定 must be shown,
        // 绩效评估 shown with its custom name, and 绩效校准 hidden.
        assertTrue(has(out, "saved epa_perfworkflow 5 ", "\"mplevelset\":\"2\"", "\"sumperflevel\":{\"id\":71",
                "\"node\":{\"id\":1,\"number\":\"TARGET\",\"name\":\"目标制定\"},\"isshow\":true",
                "\"name\":\"绩效评估\"},\"isshow\":true", "\"customname\":\"年度绩效评估\"",
                "\"name\":\"绩效校准\"},\"isshow\":false"), out::toString);
        // the 评估处理流程 dialog moved 结果确认 before 绩效面谈
        String saved = starting(out, "saved epa_perfworkflow 5 ").get(0);
        // Node order in the saved JSON text reflects the reordering done in the dialog.
        assertTrue(saved.indexOf("\"CONFIRM\"") < saved.indexOf("\"TALK\""), saved);
        // the page and the activity process page under it are refreshed
        assertTrue(out.contains(FORM + "operation refresh success"), out::toString);
        assertTrue(out.contains("epa_activity: operation refresh success"), out::toString);
    }

    @Test
    void jd21SaveNeedsAPublishedDefaultFlowAndAKeyActivityAndClosingAsksFirst() {
        List<String> out = run(example("jd21-errors"));
        // Both save refusals appear, in this order, and no other tip does.
        assertEquals(List.of(FORM + "showTipNotification 请创建一条已发布且设为默认的目标制定流程。",
                FORM + "showTipNotification 绩效流程中缺少关键活动，请至少选中“指标制定”及“绩效评估”或选中“结果汇总”"),
                starting(out, FORM + "showTip"), out::toString);
        // The confirm carries the callback key change_back_confirm. After the answer the page
        // closes and nothing is saved.
        assertTrue(has(out, FORM + "showConfirm 检测到您有更改内容，是否不保存直接退出？", "[change_back_confirm]"), out::toString);
        assertTrue(out.contains(FORM + "close"), out::toString);
        assertFalse(has(out, "saved "), out::toString);
    }

    @Test
    void jd22SubFlowsArePublishedSetDefaultDeletedDisabledEnabledCopiedAndAdded() {
        List<String> out = run(example("jd22"));
        assertTrue(out.contains(FORM + "showErrorNotification 无法禁用“待发布”数据。"), out::toString);
        // Publishing flow 103 first opens the confirm dialog with the rule id, flow id, flow name
        // and tipRef=false.
        assertTrue(out.contains(FORM + "showForm epa_publishconfirm {assessruleid=5, flowid=103, flowname=季度指标制定流程, tipRef=false}"),
                out::toString);
        assertTrue(out.contains(FORM + "showSuccessNotification 发布成功"), out::toString);
        // Flow 103 is then saved as published ("20") with version V0001 and the entered change
        // description.
        assertTrue(has(out, "saved pbs_workflow 103 ", "\"publishstatus\":\"20\"", "\"hisversion\":\"V0001\"",
                "\"changedescription\":\"季度指标首次发布\""), out::toString);
        assertTrue(out.contains(FORM + "showSuccessNotification 设置默认流程成功。"), out::toString);
        assertTrue(out.contains(FORM + "showErrorNotification 流程已使用，不可删除"), out::toString);
        assertTrue(out.contains(FORM + "showSuccessNotification 删除成功"), out::toString);
        // Disabling saves flow 101 with enable "0"; it is enabled again later in the same script.
        assertTrue(has(out, "saved pbs_workflow 101 ", "\"enable\":\"0\""), out::toString);
        assertTrue(out.contains(FORM + "showSuccessNotification 启用成功"), out::toString);
        // the copy gets its own flow definition and is opened for editing; a new flow opens empty
        assertTrue(has(out, "saved pbs_flowdefnode ", "\"name\":\"上级评估\"", "\"sourcenodeid\":302"), out::toString);
        assertTrue(has(out, "saved pbs_workflow ", "\"publishstatus\":\"10\"", "\"sourceflowid\":102"), out::toString);
        assertTrue(has(out, FORM + "showForm epa_assessworkflow pk=", " EDIT {", "operateType=copy"), out::toString);
        assertTrue(has(out, FORM + "showForm epa_assessworkflow {", "operateType=default"), out::toString);
        // saved: 103 published (its version) and default, 104 marked deleted, 101 enabled again but no longer default
        assertTrue(has(out, "saved epa_perfworkflow 5 ",
                "{\"flowid\":101,\"flowvid\":0,\"passnode\":1,\"isdefaultflow\":false,\"isenable\":true,\"isdelete\":false",
                "{\"flowid\":103,\"flowvid\":103,\"passnode\":1,\"isdefaultflow\":true,\"isenable\":true,\"isdelete\":false",
                "{\"flowid\":104,\"flowvid\":0,\"passnode\":1,\"isdefaultflow\":false,\"isenable\":true,\"isdelete\":true"), out::toString);
    }

    @Test
    void publishingAChangedFlowBacksUpEachOfItsStepRowsUnderItsOwnId() {
        JSONObject script = example("jd22");
        // Adds a draft row 1031 for flow 103, with two step rows 7001 and 7002, before publishing.
        script.getJSONObject("data").getJSONArray("pbs_workflow").add(JSON.parseObject("{\"id\": 1031, \"boid\": 103,"
                + " \"name\": \"季度指标制定流程\", \"workflowtype\": \"1\", \"publishstatus\": \"10\", \"datastatus\": \"-1\","
                + " \"entryentity\": [{\"id\": 7001, \"flowdefproc\": 203}, {\"id\": 7002, \"flowdefproc\": 204}]}"));
        JSONArray steps = script.getJSONArray("steps");
        // Keeps steps 0, 2, 3 and 4 of the jd22 script and drops step 1.
        script.put("steps", List.of(steps.get(0), steps.get(2), steps.get(3), steps.get(4)));
        List<String> out = run(script);
        // Backup copies are the pbs_workflow saves marked with hisversion "COPYTEMP"; exactly one
        // is expected.
        List<String> backup = starting(out, "saved pbs_workflow ").stream().filter(l -> l.contains("\"hisversion\":\"COPYTEMP\"")).toList();
        assertEquals(1, backup.size(), out::toString);
        JSONArray rows = JSON.parseObject(backup.get(0).substring(backup.get(0).indexOf('{'))).getJSONArray("entryentity");
        assertEquals(2, rows.size(), backup::toString);
        // Both step rows of the backup must get distinct ids.
        assertFalse(rows.getJSONObject(0).getLong("id").equals(rows.getJSONObject(1).getLong("id")), backup::toString);
    }

    @Test
    void jd22PublishIsCheckedAndAFlowOpenForEditingIsLocked() {
        List<String> out = run(example("jd22-errors"));
        assertTrue(out.contains(FORM + "showTipNotification 流程校验未通过，发布失败。"), out::toString);
        assertTrue(has(out, FORM + "showForm epa_checkflow {", "checkInfo=未选择节点类型。", "checkInfo=所有节点权重之和须为100%。"),
                out::toString);
        assertTrue(out.contains(FORM + "showErrorNotification 检测到正在更改子流程-绩效评估流程,不支持禁用，如需禁用请关闭编辑页面。"), out::toString);
        assertTrue(out.contains(FORM + "showMessage 请先关闭子流程，再进行更改。 绩效评估流程"), out::toString);
        assertFalse(out.contains(FORM + "close"), out::toString);
        assertFalse(has(out, "saved "), out::toString);
    }

    @Test
    void copyingAMatrixFlowCopiesEachOfItsFlowDefinitions() {
        JSONObject script = example("jd22");
        JSONObject flow = row(script, "pbs_workflow", 102);
        // Flow 102 becomes a matrix flow with a second definition 206, which holds the single node
        // 306.
        flow.put("ismatrix", true);
        flow.getJSONArray("entryentity").add(JSON.parseObject("{\"flowdefproc\": 206}"));
        script.getJSONObject("data").getJSONArray("pbs_flowdefproc").add(JSON.parseObject("{\"id\": 206, \"name\": \"矩阵评估\", \"workflowtype\": \"2\"}"));
        script.getJSONObject("data").getJSONArray("pbs_flowdefnode").add(JSON.parseObject(
                "{\"id\": 306, \"defproc\": 206, \"name\": \"矩阵上级评估\", \"nodetype\": {\"id\": 2}, \"nodeseq\": 1, \"nodeweight\": 100}"));
        // The steps now only open the evaluation-process page and run the copy command of moreopap
        // on row 0.
        script.put("steps", JSON.parseArray("[{\"tab\": \"activitycontenttabap\", \"page\": \"evalprocess\"},"
                + "{\"custom\": \"moreopap\", \"args\": {\"eventArgs\": \"copy\", \"rk\": 0}}]"));
        List<String> out = run(script);
        // Two definitions are saved, one for each definition of the matrix flow.
        assertEquals(2, starting(out, "saved pbs_flowdefproc ").size(), out::toString);
        assertTrue(has(out, "saved pbs_flowdefnode ", "\"name\":\"矩阵上级评估\"", "\"sourcenodeid\":306"), out::toString);
        assertTrue(has(out, "saved pbs_workflow ", "\"ismatrix\":true", "\"sourceflowid\":102"), out::toString);
        assertTrue(has(out, FORM + "showForm epa_assessworkflow pk=", "operateType=copy"), out::toString);
    }
}
