/*
 * Covers the lists of objects being formulated and already formulated, and the dialogs they open:
 * urging and the monitor, sending waiting tasks, handling a node's tasks, reset, printing to PDF,
 * and sending back to a node. The class delegates to TargetFormulateTest's static helpers to load
 * examples, run FormHost and find saved records, so both classes read the same examples directory
 * and the same output format. A test either runs an example script as is, replaces only its steps
 * with a JSON array of UI actions, or edits its data, params or permissions first. It then checks
 * the output for notifications, operation results and "saved"/"deleted" record lines.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;

/**
 * JD6-JD11: objects being formulated and formulated ones (monitor, send waiting tasks, tasks node by node, reset, print,
 * send back), run through FormHost with examples/formulate-jd6..jd11*.json.
 */
class FormulatingTest {

    /**
     * Runs the example together with the steps it already contains.
     */
    static List<String> run(String name) throws IOException {
        return TargetFormulateTest.run(TargetFormulateTest.example(name));
    }

    /**
     * Keeps the example's data but swaps in the given steps text.
     */
    static List<String> run(String name, String steps) throws IOException {
        return TargetFormulateTest.run(name, steps);
    }

    /**
     * Passing only an entity name, as in "pbs_flowrutask", matches a saved record of that entity
     * with any id.
     */
    static boolean saved(List<String> out, String entityAndId, String... parts) {
        return TargetFormulateTest.saved(out, entityAndId, parts);
    }

    @Test
    void jd6ShowsTheProgressAndOpensMonitorAndProcessPage() throws IOException {
        List<String> out = run("formulate-jd6");
        // the current handlers are the main tasks' (the cooperator of 9321 is not one); 9322 waits to be sent
        assertTrue(out.stream().anyMatch(l -> l.startsWith("epa_formalingtemplate: row 503 {perffile.name=王五, duration=")
                && l.endsWith("d, currenthandler=钱总监（U2002），赵经理（U2001）, formulateflowinfo=员工制定：赵经理（U2001）；上级审核：钱总监（U2002）、赵经理（U2001）, waittingsend=1}")), out::toString);
        // filtered on the waiting flag, the list still shows it
        assertEquals(2, Collections.frequency(out, "epa_formalingtemplate: list epa_actevalobj rows [503]"), out::toString);
        assertTrue(out.contains("epa_formalingtemplate: operation urging success {systeminvoke=true}"), out::toString);
        // After the single urging run, task 9321 is expected to be saved with urgecount 1.
        assertTrue(saved(out, "pbs_flowrutask 9321", "\"urgecount\":1"), out::toString);
        assertTrue(out.contains("epa_formalingtemplate: showForm bos_list pbs_flowrumonitor {activityid=1, flowType=targetformulate}"), out::toString);
        assertTrue(out.contains("epa_formalingtemplate: showForm epa_indicator_single pk=503 VIEW {from=epa_targetformulating, is_batch=true}"), out::toString);
        // The combo item shows flow 601 with 2 in parentheses, which equals the sum of the objnum
        // values 0 and 2 in the entry rows checked next.
        assertTrue(out.contains("epa_formulateprocess: setComboItems flowcombo [601:标准制定流程（2）]"), out::toString);
        assertTrue(out.contains("epa_formulateprocess: updateView entryentity [{flownode=员工制定, nodeseq=1, nodeposition=top, isselected=true, objnum=0}, "
                + "{flownode=上级审核, nodeseq=2, nodeposition=bottom, isselected=false, objnum=2}]"), out::toString);
    }

    @Test
    void jd6CountsObjectsOfRunNodesWithoutTheirDefinitionNode() throws IOException {
        // a run node made by the flow engine for a started flow need not carry its definition node: its index counts
        JSONObject script = TargetFormulateTest.example("formulate-jd6");
        // This removes flownodedef from every run node, and the steps are cut to one click that
        // opens the process page. Because the expected entry rows are the same as in the full
        // example, the counts cannot depend on that field.
        script.getJSONObject("data").getJSONArray("pbs_flowrunode").forEach(node -> ((JSONObject) node).remove("flownodedef"));
        script.put("steps", JSON.parse("[{\"click\": \"formulateprocessap\"}]"));
        List<String> out = TargetFormulateTest.run(script);
        assertTrue(out.contains("epa_formulateprocess: updateView entryentity [{flownode=员工制定, nodeseq=1, nodeposition=top, isselected=true, objnum=0}, "
                + "{flownode=上级审核, nodeseq=2, nodeposition=bottom, isselected=false, objnum=2}]"), out::toString);
    }

    @Test
    void jd6NeedsMonitoredObjectsAndThePermission() throws IOException {
        JSONObject script = TargetFormulateTest.example("formulate-jd6");
        // The test points the list at activity 2 and expects only a no-data tip, with no process
        // form opened.
        script.getJSONObject("params").put("activity", 2);
        script.put("steps", JSON.parse("[{\"click\": \"formulateprocessap\"}]"));
        List<String> out = TargetFormulateTest.run(script);
        assertTrue(out.contains("epa_formalingtemplate: showTipNotification 暂无数据。"), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.contains("showForm epa_formulateprocess")), out::toString);
        script = TargetFormulateTest.example("formulate-jd6");
        // An empty permissions array makes urging fail with a permission error even after the
        // confirm answer is Yes, and the urging success line must be absent.
        script.put("permissions", JSON.parse("[]"));
        script.put("steps", JSON.parse("[{\"select\": [503]}, {\"op\": \"urging\"}, {\"confirm\": \"urging\", \"result\": \"Yes\"}]"));
        out = TargetFormulateTest.run(script);
        assertTrue(out.contains("epa_formalingtemplate: showErrorNotification 无考核活动的执行过程管理权限"), out::toString);
        assertFalse(out.contains("epa_formalingtemplate: operation urging success {systeminvoke=true}"), out::toString);
    }

    @Test
    void jd7SendsTheWaitingTasks() throws IOException {
        List<String> out = run("formulate-jd7");
        assertTrue(out.contains("epa_formultaskquerylist: list pbs_flowrutask rows [9322]"), out::toString);
        // The message reports 2 tasks, 1 sent and 1 failed, and names the failure. The literal
        // ends with a space that an exact match needs.
        assertTrue(out.contains("epa_formultaskquerylist: showMessage 共2条数据，成功1条，失败1条 制定对象 - 王五 E3003 :制定人 - {钱总监 U2002} 制定任务已不在“等待中”。 "),
                out::toString);
        assertTrue(saved(out, "pbs_flowrutask 9322", "\"taskstatus\":\"20\""), out::toString);
        // the sent task is not waiting any more
        assertTrue(out.contains("epa_formultaskquerylist: list pbs_flowrutask rows []"), out::toString);
        assertTrue(out.contains("epa_formultaskquerylist: showErrorNotification 发送失败"), out::toString);
    }

    @Test
    void jd7SendsOnlyTasksOfObjectsStillFormulating() throws IOException {
        JSONObject script = TargetFormulateTest.example("formulate-jd7");
        // Only object 503 gets nodestatus "30"; then task 9322 is selected, sent and confirmed.
        script.getJSONObject("data").getJSONArray("epa_actevalobj").stream().map(JSONObject.class::cast)
                .filter(obj -> obj.getLongValue("id") == 503).forEach(obj -> obj.put("nodestatus", "30"));
        script.put("steps", JSON.parse("[{\"select\": [9322]}, {\"op\": \"donothing_sendtask\"}, {\"confirm\": \"sendTaskConfirmBack\", \"result\": \"Yes\"}]"));
        List<String> out = TargetFormulateTest.run(script);
        // With the object moved on, the count is 1 total, 0 sent and 1 failed, and no task record
        // may be saved.
        assertTrue(out.contains("epa_formultaskquerylist: showMessage 共1条数据，成功0条，失败1条 王五 E3003：制定对象当前活动状态已不在“制定中”，不可发送制定任务。"),
                out::toString);
        assertFalse(out.stream().anyMatch(l -> l.startsWith("saved pbs_flowrutask")), out::toString);
    }

    @Test
    void jd8ManagesTheTasksOfANode() throws IOException {
        List<String> out = run("formulate-jd8");
        // The node list opens with the activity, flow 601, node 712, nodeseq 2 and object scope 41
        // as parameters.
        assertTrue(out.contains("epa_formulateprocess: showForm bos_list epa_formulatedetailview {activity=1, flownode=712, formulateflow=601, nodeseq=2, objectscope=41}"),
                out::toString);
        // The duration text varies, so the line is checked only by its start and by its end with
        // the cohandler.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("epa_formulatedetailview: row 9321 {epa_actevalobj.perffile.name=王五, handler.name=钱总监, duration=")
                && l.endsWith("d, cohandler=赵经理（U2001）}")), out::toString);
        assertTrue(out.contains("epa_formulatepersonview: row 8322 {epa_actevalobj.perffile.name=王五, flowdefrole.rolename=部门负责人（进行中）}"), out::toString);
        assertTrue(out.contains("epa_setformulator: setText tips 新增制定人是以角色为维度，新增角色下的制定人。"), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("epa_formulatedetailview: operation addhandler success {OP_SOURCE=epa_formulatedetailview, return_str=")
                && l.endsWith(", select_size=1, systeminvoke=true}")), out::toString);
        assertTrue(out.contains("epa_setcooperator: returnDataToParent {handlers=[2002], selectIds=[9321]}"), out::toString);
        assertTrue(out.contains("epa_formulatedetailview: showTipNotification 陈六 E3004：制定对象当前活动状态已不在“制定中”，不能退回制定。"), out::toString);
        // With no id given, this matches the new task expected for role 8321 and handler 2001 with
        // status 20.
        assertTrue(saved(out, "pbs_flowrutask", "\"flowrurole\":{\"id\":8321}", "\"handler\":{\"id\":2001}", "\"taskstatus\":\"20\""), out::toString);
        // Setting the cooperator partly fails: the line carries the failure for the handler who is
        // also the evaluator.
        assertTrue(out.contains("epa_formulatedetailview: operation setcooperator result 部分数据执行失败。: [钱总监（U2002）：不能设置评估人本人为协办人。]"),
                out::toString);
        assertTrue(out.contains("epa_formulatedetailview: operation returnformulate success {reason=指标值偏低，请重新制定}"), out::toString);
        // returned to the previous node: its handled task is open again
        assertTrue(saved(out, "pbs_flowrutask 9321", "\"taskstatus\":\"80\"", "\"reason\":\"指标值偏低，请重新制定\""), out::toString);
        // Task 9311 is expected back at status 20 after the return.
        assertTrue(saved(out, "pbs_flowrutask 9311", "\"taskstatus\":\"20\""), out::toString);
        assertTrue(out.contains("epa_formulatedetailview: operation sendprocessingtask success {OP_SOURCE=formulate, systeminvoke=true}"), out::toString);
        assertTrue(saved(out, "pbs_flowrutask 9322", "\"taskstatus\":\"20\""), out::toString);
    }

    @Test
    void jd8AdjustingToAClearedFormulatorKeepsTheHandler() throws IOException {
        // The steps open node row 1, select task 9321 and start adjusthandler. They pick 6001 in
        // the F7, clear the formulator field to null and then confirm. The operation still reports
        // success, yet no task record is saved.
        String steps = "[{\"rowclick\": \"entryentity\", \"row\": 1}, {\"click\": \"evalobjlab\"}, {\"select\": [9321], \"form\": \"epa_formulatedetailview\"},"
                + " {\"op\": \"adjusthandler\", \"form\": \"epa_formulatedetailview\"}, {\"f7\": \"depempf7\", \"select\": [6001]},"
                + " {\"set\": \"formulator\", \"value\": null}, {\"op\": \"confirm\"}, {\"close\": true}]";
        List<String> out = run("formulate-jd8", steps);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("epa_formulatedetailview: operation adjusthandler success")), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.startsWith("saved pbs_flowrutask")), out::toString);
    }

    @Test
    void jd8ReturnNeedsAnOpenTaskAfterTheFirstNode() throws IOException {
        // Task 9311 is selected with 9322. The tip rejects it as neither pending nor in process,
        // the operation is cancelled and the return dialog never opens.
        String steps = "[{\"rowclick\": \"entryentity\", \"row\": 1}, {\"select\": [9311, 9322], \"form\": \"epa_formulatedetailview\"},"
                + " {\"op\": \"returnformulate\", \"form\": \"epa_formulatedetailview\"}]";
        List<String> out = run("formulate-jd8", steps);
        assertTrue(out.contains("epa_formulatedetailview: showTipNotification 王五 E3003：赵经理（U2001）的制定任务不是待处理或处理中，不能退回制定。"), out::toString);
        assertTrue(out.contains("epa_formulatedetailview: operation returnformulate cancelled"), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.contains("showForm epa_returntaskdialog")), out::toString);
    }

    @Test
    void jd8ListsWithoutTheProcessPageAskToReopen() throws IOException {
        JSONObject script = TargetFormulateTest.example("formulate-jd8");
        // The detail list becomes the top form, with its own params and no process page above it.
        // Urging then asks for the page to be closed and reopened, and the operation is cancelled.
        script.put("form", "epa_formulatedetailview");
        script.put("params", JSON.parse("{\"activity\": 1, \"formulateflow\": 601, \"flownode\": 712, \"nodeseq\": {\"int\": 2}}"));
        script.put("steps", JSON.parse("[{\"select\": [9321]}, {\"op\": \"urging\"}]"));
        List<String> out = TargetFormulateTest.run(script);
        assertTrue(out.contains("epa_formulatedetailview: showConfirm 执行过程管理页面已更新，请关闭页面并重新打开 [closeView]"), out::toString);
        assertTrue(out.contains("epa_formulatedetailview: operation urging cancelled"), out::toString);
    }

    @Test
    void jd9ResetsToBeFormulatedWithThePermission() throws IOException {
        List<String> out = run("formulate-jd9");
        assertTrue(out.contains("epa_formalingtemplate: operation reset success {OP_SOURCE=epa_targetformulating, systeminvoke=true}"), out::toString);
        // Reset brings object 503 back to assessstaus "10" with an empty nodestatus, and the page
        // recounts: to-be-formulated 5 and formulating 0.
        assertTrue(saved(out, "epa_actevalobj 503", "\"assessstaus\":\"10\"", "\"nodestatus\":\"\""), out::toString);
        assertTrue(out.contains("epa_processmanage: setText tobeformulatedap 待制定（5）"), out::toString);
        assertTrue(out.contains("epa_processmanage: setText formulatingap 制定中（0）"), out::toString);
        // The no-permission variant must save no record of any entity.
        out = run("formulate-jd9-noperm");
        assertTrue(out.contains("epa_targetformulated: showErrorNotification 无考核活动的执行过程管理权限"), out::toString);
        assertFalse(out.stream().anyMatch(l -> l.startsWith("saved ")), out::toString);
    }

    @Test
    void jd10PrintsTheIndicatorSheets() throws IOException {
        List<String> out = run("formulate-jd10");
        // This is the tip shown when printing with nothing selected.
        assertTrue(out.contains("epa_targetformulated: showTipNotification 请选择打印的评估对象"), out::toString);
        // 507 was distributed without indicators: nothing to print
        assertTrue(out.contains("epa_targetformulated: showTipNotification 上传文件出错，请联系管理员"), out::toString);
        assertTrue(out.contains("epa_targetformulated: showForm epa_printpreview {src=tempfile/download.do?name=指标考核表.pdf}"), out::toString);
        // The PDF is read from the temp file cache under the same key the preview form received.
        // Decoding as US_ASCII is enough because every check uses ASCII markers or hex text.
        String pdf = new String(CacheFactory.getCommonCacheFactory().getTempFileCache().get("tempfile/download.do?name=指标考核表.pdf"),
                StandardCharsets.US_ASCII);
        // The file must have the PDF header and the end marker, and "/Count 1 " means a single
        // page in the document's page tree.
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.contains("/Count 1 ") && pdf.endsWith("%%EOF\n"), pdf);
        // Text is stored in the PDF as hex strings, so the expected lines are encoded with hex
        // before searching.
        assertTrue(pdf.contains("<" + hex("1. 新签合同额  权重：70%  分值：70") + ">"), pdf);
        assertTrue(pdf.contains("<" + hex("指标考核表：陈六 PF0004") + ">"), pdf);
    }

    static String hex(String text) {
        // Each char of the string is written as four uppercase hex digits; for example 'A' (65)
        // gives "0041". chars() yields UTF-16 units, so a character outside the BMP would come out
        // as two groups.
        StringBuilder hex = new StringBuilder();
        text.chars().forEach(c -> hex.append(String.format("%04X", c)));
        return hex.toString();
    }

    @Test
    void jd11SendsBackToANode() throws IOException {
        List<String> out = run("formulate-jd11");
        // The literal has two spaces after the command name, and an exact match needs both.
        assertTrue(out.contains("epa_targetformulated: showErrorNotification  需要选择同一流程下的制定对象，请重新选择。"), out::toString);
        // The send-back dialog lists node 上级审核 with its role and current handler as report row 1.
        assertTrue(out.contains("epa_rollbacknode: report reportlistap row 1 {nodename=上级审核, roletype=直接上级, taskhandler=钱总监（U2002）}"), out::toString);
        assertTrue(out.contains("epa_rollbacknode: showErrorNotification 请选择回退节点。"), out::toString);
        assertTrue(out.contains("epa_rollbacknode: showErrorNotification 请按要求填写“退回原因”"), out::toString);
        // The summary counts 1 object, 1 sent back and 0 failed, and ends with a space.
        assertTrue(out.contains("epa_targetformulated: showMessage 共1条数据，退回成功1条，失败0条 "), out::toString);
        // Task 9411 reopens at status 20, while 9421 is saved at 80 together with the send-back
        // reason.
        assertTrue(saved(out, "pbs_flowrutask 9411", "\"taskstatus\":\"20\""), out::toString);
        assertTrue(saved(out, "pbs_flowrutask 9421", "\"taskstatus\":\"80\"", "目标值需按新的销售政策调整"), out::toString);
        // Object 504 goes back to nodestatus "20", and record 7401 is deleted.
        assertTrue(saved(out, "epa_actevalobj 504", "\"nodestatus\":\"20\"") && out.contains("deleted epa_actobjrecord 7401"), out::toString);
        // After the send-back the formulated list shows only 507.
        assertTrue(out.contains("epa_targetformulated: list epa_actevalobj rows [507]"), out::toString);
    }

    @Test
    void jd11SendsBackToOneFormulatorOfOneObject() throws IOException {
        List<String> out = run("formulate-jd11-handler");
        // Choosing more than one object is refused when a single formulator is the target.
        assertTrue(out.contains("epa_targetformulated: showTipNotification 退回指定制定人，只能选择一个制定对象，请重新选择。"), out::toString);
        assertTrue(out.contains("epa_targetformulated: showMessage 共1条数据，退回成功1条，失败0条 "), out::toString);
        assertTrue(saved(out, "pbs_flowrutask 9421", "\"taskstatus\":\"20\"", "上级审核意见未落实"), out::toString);
        // Only 9421 is reopened in the single-formulator case; task 9411 must not be saved.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("saved pbs_flowrutask 9411")), out::toString);
    }

    @Test
    void jd11RejectsUnifiedDistributedObjects() throws IOException {
        // Selecting object 507 and starting rollbacknode gives the unified-distribution error, and
        // the send-back form never opens.
        List<String> out = run("formulate-jd11", "[{\"select\": [507]}, {\"op\": \"rollbacknode\"}]");
        assertTrue(out.contains("epa_targetformulated: showErrorNotification 周九 PF0007：该员工通过“统一派发”形式制定指标，无法退回，可通过“重置制定流程”回到“待制定”环节编辑。"),
                out::toString);
        assertFalse(out.stream().anyMatch(l -> l.contains("showForm epa_rollbacknode")), out::toString);
    }
}
