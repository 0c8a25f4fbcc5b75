/*
 * Runs the perfworkflow example scripts from the examples directory through FormHost and asserts
 * on the returned output lines. Those lines record form calls such as setMustInput,
 * showTipNotification and showForm, plus each "saved <entity> <id> <json>" write. Each check
 * either looks for an exact line or, through has, for a line with a given prefix that also holds
 * every listed JSON fragment. One test changes a loaded script in memory before running it, so a
 * fixture can be varied without a new file. Failure messages print the whole output trace.
 */
package kd.opmc.epa.formplugin.web.perfworkflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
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
 * JE24 (configure a performance workflow) and JE25 (its sub-flows), run through FormHost with the scripts
 * examples/perfworkflow-*.json.
 */
class PerfWorkflowTest {

    /**
     * Prefix FormHost puts before each line produced by the workflow form; lines from other forms
     * and from saves carry their own prefix.
     */
    private static final String FORM = "epa_perfworkflow: ";

    /**
     * Reads the script as UTF-8 relative to the working directory, so tests must run from the
     * project root. An IOException is rethrown unchecked so test methods need no throws clause.
     */
    private static List<String> run(String example) {
        try {
            return FormHost.run(Files.readString(Path.of("examples", example), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when some line starts with start and contains all parts, in any order within that line.
     * With no parts it checks only the prefix, as in the assertFalse below that rejects any save
     * of the workflow bill.
     */
    private static boolean has(List<String> out, String start, String... parts) {
        return out.stream().anyMatch(l -> l.startsWith(start) && List.of(parts).stream().allMatch(l::contains));
    }

    @Test
    void nodesOrderAndSummaryLevelAreConfiguredAndSaved() {
        List<String> out = run("perfworkflow-je24.json");
        assertTrue(out.contains(FORM + "setMustInput sumperflevel true"), out::toString);
        assertTrue(out.contains("epa_assessprocess: operation comfirm success"), out::toString);
        // calibration unticked, the evaluation tab renamed, confirmation moved before the interview, own level set
        assertTrue(has(out, "saved epa_perfworkflow 5 ", "\"mplevelset\":\"2\"",
                "{\"id\":6,\"number\":\"CALIB\",\"name\":\"绩效校准\"},\"isshow\":false",
                "\"customname\":\"年度绩效评估\"", "\"CONFIRM\",\"name\":\"结果确认\"},\"isshow\":true,\"entryboid\":0,\"customname\":\"结果确认\","
                        + "\"id\":100012},{\"node\":{\"id\":7"), out::toString);
    }

    @Test
    void saveNeedsANodeKeyNodesAndAPublishedDefaultFlowPerNode() {
        List<String> out = run("perfworkflow-je24-errors.json");
        // Only tip notifications are kept, and the list is compared in order, so the three
        // validations must be reported in exactly this sequence and no other tip may appear.
        List<String> tips = out.stream().filter(l -> l.startsWith(FORM + "showTipNotification")).toList();
        assertEquals(List.of(FORM + "showTipNotification 请创建一条已发布且设为默认的绩效面谈流程。",
                FORM + "showTipNotification 绩效流程中缺少关键活动，请至少选中“指标制定”及“绩效评估”或选中“结果汇总”",
                FORM + "showTipNotification 请先选择考核活动。"), tips);
        // None of the refused attempts may be followed by a save of the bill.
        assertFalse(has(out, "saved epa_perfworkflow"), out::toString);
    }

    @Test
    void copiedBillCopiesItsFlowsWhichMustBePublishedBeforeItIsSaved() {
        List<String> out = run("perfworkflow-je24-copy.json");
        // Copying writes new flow records under new ids (100013 for the node, 100015 for the
        // workflow) that still refer to process 100011.
        assertTrue(has(out, "saved pbs_flowdefnode 100013 ", "\"defproc\":100011", "\"name\":\"上级评估\""), out::toString);
        // Workflow 100015 is saved first with publishstatus 10. After the save is refused with the
        // tip below, it is saved again with 20 and version V0001, as publishing writes in the je25
        // test.
        assertTrue(has(out, "saved pbs_workflow 100015 ", "\"publishstatus\":\"10\"", "\"flowdefproc\":100011"), out::toString);
        assertTrue(out.contains(FORM + "showTipNotification 请创建一条已发布且设为默认的目标制定流程。"), out::toString);
        assertTrue(has(out, "saved pbs_workflow 100015 ", "\"publishstatus\":\"20\"", "\"hisversion\":\"V0001\""), out::toString);
        // The copy is saved with number LC-2025, and its flow row points at 100014 for both flowid
        // and flowvid; bill 5 itself is never rewritten.
        assertTrue(has(out, "saved epa_perfworkflow ", "\"number\":\"LC-2025\"", "{\"flowid\":100014,\"flowvid\":100014"), out::toString);
        // copied once: the saved bill is no copy any more when it is refreshed
        assertEquals(4, out.stream().filter(l -> l.startsWith("saved pbs_workflow ")).count(), out::toString);
        assertFalse(has(out, "saved epa_perfworkflow 5 "), out::toString);
    }

    @Test
    void listShowsTheSchemeFlowsAndOpensTheUpgradePage() {
        List<String> out = run("perfworkflow-je24-list.json");
        assertTrue(out.contains(FORM + "list epa_perfworkflow rows [5, 6]"), out::toString);
        // Each row line prints the bill's number, its name and the operations offered in its
        // operation column.
        assertTrue(out.contains(FORM + "row 5 {number=LC-2024, name=2024年度考核流程, operationcolumn=[modify, delete]}"), out::toString);
        assertTrue(out.contains(FORM + "setVisible true tblupgrade"), out::toString);
        assertTrue(out.contains(FORM + "showForm epa_upgradepage {}"), out::toString);
    }

    @Test
    void subFlowsArePublishedSetDefaultDisabledEnabledAndDeleted() {
        List<String> out = run("perfworkflow-je25.json");
        assertTrue(out.contains(FORM + "showErrorNotification 待发布数据不支持禁用。"), out::toString);
        // The publish confirmation page receives the rule id, flow id and flow name with tipRef
        // false, unlike the edit page opened in the audited-bill test.
        assertTrue(out.contains(FORM + "showForm epa_publishconfirm {assessruleid=5, flowid=103, flowname=季度指标制定流程, tipRef=false}"), out::toString);
        assertTrue(out.contains(FORM + "showSuccessNotification 发布成功。"), out::toString);
        // Publishing rewrites record 103 itself with status 20, first version V0001 and the change
        // description entered on the confirm page.
        assertTrue(has(out, "saved pbs_workflow 103 ", "\"publishstatus\":\"20\"", "\"hisversion\":\"V0001\"",
                "\"changedescription\":\"季度指标首次发布\""), out::toString);
        assertTrue(out.contains(FORM + "showErrorNotification 流程已被引用，不支持删除。"), out::toString);
        // Disabling flow 101 is stored as enable "0" on its own record.
        assertTrue(has(out, "saved pbs_workflow 101 ", "\"enable\":\"0\""), out::toString);
        assertTrue(out.contains(FORM + "showSuccessNotification 删除成功。"), out::toString);
        // closing with changed flows asks first; "return to edit" keeps the page, which then saves the flow rows
        assertTrue(has(out, FORM + "showConfirm 若不保存，将丢失这些更改。确认不保存直接退出？", "change_back_confirm"), out::toString);
        // Node 1 ends with flow 104 as its default and flowvid 0. The trailing comma in the next
        // check keeps ids such as 1010 from matching the removed flow 101.
        assertTrue(has(out, "saved epa_perfworkflow 5 ", "\"flowentry\":[{\"flowid\":102", "{\"flowid\":104,\"flowvid\":0,\"passnode\":1,\"isdefaultflow\":true"), out::toString);
        assertFalse(has(out, "saved epa_perfworkflow 5 ", "\"flowid\":101,"), out::toString);
    }

    @Test
    void publishingAChangedFlowBacksUpEachRowUnderItsOwnId() throws IOException {
        // OrderedField keeps the file's key order when the script is written back to a string for
        // FormHost.
        JSONObject script = JSON.parseObject(Files.readString(Path.of("examples", "perfworkflow-je25.json"), StandardCharsets.UTF_8),
                Feature.OrderedField);
        // a saved change of flow 103 with two rows
        script.getJSONObject("data").getJSONArray("pbs_workflow").add(JSON.parseObject("{\"id\": 105, \"boid\": 103, \"name\": \"季度指标制定流程\","
                + " \"workflowtype\": \"1\", \"publishstatus\": \"10\", \"datastatus\": \"-1\", \"entryentity\": [{\"flowdefproc\": 201}, {\"flowdefproc\": 201}]}"));
        // Only the first five steps run; the lookup below throws NoSuchElementException if no
        // COPYTEMP backup was saved within them.
        script.put("steps", script.getJSONArray("steps").subList(0, 5));
        List<String> out = FormHost.run(script.toJSONString());
        String backup = out.stream().filter(l -> l.startsWith("saved pbs_workflow ") && l.contains("\"hisversion\":\"COPYTEMP\"")).findFirst().orElseThrow();
        // The payload starts at the first brace after the "saved pbs_workflow <id> " prefix. Both
        // rows name flowdefproc 201, yet the backup must give each row its own id.
        JSONArray rows = JSON.parseObject(backup.substring(backup.indexOf('{'))).getJSONArray("entryentity");
        assertEquals(2, rows.size(), backup);
        assertNotEquals(rows.getJSONObject(0).getLong("id"), rows.getJSONObject(1).getLong("id"), backup);
    }

    @Test
    void publishedFlowOfAnAuditedBillAsksHowToChangeAndIsLockedWhileEdited() {
        List<String> out = run("perfworkflow-je25-hisversion.json");
        // The change-style page gets flow 101 and temp version 110, and returns choice 1. The edit
        // page then opens on pk 110, and while it stays open, disabling the flow is refused.
        assertTrue(out.contains(FORM + "showForm epa_hischangestyle {assessruleid=5, boid=101, entityId=pbs_workflow, flowType=1, vid=110}"), out::toString);
        assertTrue(out.contains("epa_hischangestyle: returnDataToParent {flowid=101, radiogroupfield=1, tempVersionId=110}"), out::toString);
        assertTrue(out.contains(FORM + "showForm epa_assessworkflow pk=110 EDIT {assessruleid=5, flowType=1, isdefault=false, tipRef=true, vid=110}"), out::toString);
        assertTrue(out.contains(FORM + "showErrorNotification 检测到正在更改子流程-指标制定流程,不支持禁用，如需禁用请关闭编辑页面。"), out::toString);
    }
}
