/*
 * Each test reads one examples/evaluate-<name>.json script, runs it through FormHost and asserts
 * on the printed lines, where lines starting with "saved" carry the stored entity as JSON. Some
 * tests read form state directly through ViewStack after the run. Two tests build their script by
 * moving edited data from a seed file into the script. The has helper checks exact lines, and
 * saved accepts any line with the given start that holds all the given fragments, regardless of
 * field order or extra fields.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.ViewStack;

/**
 * JB1-JB5, JB9-JB13: the evaluator's form (open from a message, score, save, submit, cross submit, return, history,
 * attachments, workflow progress, person card, assessment process), run through FormHost with examples/evaluate-*.json.
 */
class EvaluateFormTest {

    /**
     * Prefix of lines printed by the evaluator's form.
     */
    private static final String EVAL = "epa_actevalobj_eval: ";

    private static List<String> run(String name) throws IOException {
        // Names are appended to examples/evaluate-, so "jb1-expired" reads
        // examples/evaluate-jb1-expired.json.
        return FormHost.run(Files.readString(Path.of("examples/evaluate-" + name + ".json"), StandardCharsets.UTF_8));
    }

    private static void has(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> line + " not in " + out);
        }
    }

    /** Some printed line starts with the prefix and contains every part. */
    private static void saved(List<String> out, String prefix, String... parts) {
        // List.of rejects null fragments. With no parts, allMatch is true, so only the prefix is
        // checked.
        assertTrue(out.stream().anyMatch(l -> l.startsWith(prefix) && List.of(parts).stream().allMatch(l::contains)),
                () -> prefix + " " + List.of(parts) + " not in " + out);
    }

    @Test
    void jb1OpensTheTaskOfTheMessageOrRefusesAnExpiredOne() throws IOException {
        List<String> out = run("jb1");
        // The message page opens the evaluation form for task 5000000722, passing the merged task
        // ids and the indicator ids grouped per area.
        has(out, "epa_actevalobj_evalmsg: showForm epa_actevalobj_eval pk=111 ADDNEW {isCrossEvaluate=false, mergeTaskIds=[5000000722],"
                + " mergeTaskInds={5000000722:{3000001540:[3000015401],3000001530:[3000015301,3000015302]}}, taskId=5000000722}");
        // opening the waiting task makes it "processing"; closing the message page saves the score silently
        saved(out, "saved pbs_flowrutask 5000000722", "\"taskstatus\":\"30\"");
        // The background save passes flags that suppress the task validation tips.
        has(out, EVAL + "operation save success {BACKEN_SAVE=true, IS_NOT_SHOW_TASK_VALIDATE_TIPS=true, ishasright=true}",
                "epa_actevalobj_evalmsg: close");
        // That silent save stores the indicator score in the area record.
        saved(out, "saved epa_genarearecord", "\"soe\":90");
        // An expired task cancels the opening with a message instead of showing the form.
        has(run("jb1-expired"), "epa_actevalobj_evalmsg: openCancelled 该任务已失效。");
    }

    @Test
    void jb2ScoresAndSavesOrRefusesAReturnedTask() throws IOException {
        List<String> out = run("jb2");
        // 92 x 60% + 80 x 40% = 87.20 on the indicator area, + 2 on the plus/minus area
        has(out, "epa_evalsumareains: operation updatetotalscore success {firstInit=false, ishasright=true, totalScore=89.20}",
                EVAL + "setText oselabel 89.20", EVAL + "setText olelabel 良好", EVAL + "operation save success");
        // The soe fragments are the two indicator scores, and ssr is the area subtotal of 87.20
        // worked out above.
        saved(out, "saved epa_genarearecord", "\"soe\":92", "\"soe\":80", "\"ssrec\":61.04,\"ssr\":87.20");
        saved(out, "saved epa_sumevalrecord", "\"ole\":\"2\",\"ose\":89.20,\"eval\":\"业绩突出，回款需加强\"");
        // Saving a task that was already returned is cancelled after a tip.
        has(run("jb2-returned"), EVAL + "showTipNotification 保存失败，当前任务已退回。", EVAL + "operation save cancelled");
        // a merged cross task lost its indicator meanwhile
        has(run("jb2-crosschanged"), EVAL + "showTipNotification 当前任务指标数据已发生变动，请刷新界面。", EVAL + "operation save cancelled");
    }

    @Test
    void jb3SubmitsAfterTheSubtotalDialogOrShowsTheFailedChecks() throws IOException {
        List<String> out = run("jb3");
        // The dialog parameters hold the area subtotals as JSON, so only their start is fixed and
        // later parameters are left open.
        assertTrue(out.stream().anyMatch(l -> l.startsWith(EVAL + "showForm epa_evalsubittips {areaSubTotalList=[{\"name\":\"业绩指标(80%)\","
                + "\"score\":87.20},{\"name\":\"加减分项\",\"score\":2.00}]")));
        has(out, "epa_evalsubittips: close", EVAL + "setStatus VIEW");
        // After submission the task is saved with status 40, instead of the 30 written when it was
        // opened.
        saved(out, "saved pbs_flowrutask 5000000722", "\"taskstatus\":\"40\"");
        // the submitted scores become the indicator's evaluation records, which its history then shows
        has(run("jb3-history"), "epa_actevalind_flowrole: setText nameap 钱经理", "epa_actevalind_flowrole: setText soeap 92");
        List<String> invalid = run("jb3-invalid");
        // A failed check cancels the submit and lists every area with its success flag, with the
        // error text only on the failing one.
        has(invalid, EVAL + "operation submiteval cancelled", "epa_actevalvalidview: updateView entryentity [{success=false, "
                + "areaname=业绩指标(80%), errorinfo=1. 回款率指标存在评价项未填写}, {success=true, areaname=加减分项}, {success=true, areaname=综合评估}]");
        // A suspended flow cancels the submit after a confirm.
        has(run("jb3-suspended"), EVAL + "showConfirm 评估流程已挂起，请联系绩效管理员。", EVAL + "operation submiteval cancelled");
    }

    @Test
    void jb4SubmitsBothMergedCrossTasksUnlessTheirIndicatorsChanged() throws IOException {
        List<String> out = run("jb4");
        // The keys of taskIndCountMapStr join a task id and an indicator id with '#', and each key
        // maps to a count.
        has(out, EVAL + "showForm epa_crosssubmit {mergeTaskId=null, mergeTaskIdsStr=[5000000722,5000000723], subEvalRecordPageList="
                + "[\"epa_genarearecord-4\"], taskId=5000000722, taskIndCountMapStr={\"5000000723#3000015302\":1,\"5000000722#3000015301\":1}}",
                "epa_crosssubmit: close");
        saved(out, "saved pbs_flowrutask 5000000723", "\"taskstatus\":\"40\"");
        // The second merged task's area record is saved with its score and can no longer be
        // edited.
        saved(out, "saved epa_genarearecord", "\"flowrutask\":5000000723", "\"soe\":80", "\"iscanedit\":false");
        List<String> changed = run("jb4-changed");
        has(changed, "epa_crosssubmit: showTipNotification 当前任务指标数据已发生变动，请刷新界面。");
        // When the indicators changed, the second task must stay unsaved, not just show the tip.
        assertTrue(changed.stream().noneMatch(l -> l.startsWith("saved pbs_flowrutask 5000000723")));
    }

    @Test
    void jb5ReturnsTheTaskToTheSelfEvaluationWithAReason() throws IOException {
        List<String> out = run("jb5");
        // The confirm dialog first refuses an empty reason, and then reports success once a reason
        // is given.
        has(out, EVAL + "showForm epa_evalback_confirm {BACK_MERGE_TASK_ID=null, mergeTaskIdsStr=[[5000000722]], ruNodeId=712,"
                + " ruProcId=701, taskId=5000000722, taskIndCountMapStr=null}",
                "epa_evalback_confirm: showTipNotification 请填写退回原因。", EVAL + "showSuccessNotification 退回成功");
        // The returned task stores status 80 together with the reason text.
        saved(out, "saved pbs_flowrutask 5000000722", "\"taskstatus\":\"80\"", "请补充回款率的完成说明");
        // The earlier task 5000000721 is saved again with status 20 and isrollbacked set.
        saved(out, "saved pbs_flowrutask 5000000721", "\"taskstatus\":\"20\"", "\"isrollbacked\":true");
    }

    @Test
    void jb9ShowsEarlierEvaluationsPerNodeAndRole() throws IOException {
        List<String> out = run("jb9");
        // The role dialog receives the earlier evaluation as JSON, and the role form shows the
        // score and description of its own record.
        has(out, "epa_actevalind_flownode: showForm epa_actevalind_flowrole {role={\"evaldesc\":\"目标基本完成\",\"soe\":\"86.46\",\"ole\":\"良好\","
                + "\"modifierPicturefield\":\"/img/zs.png\",\"modifierName\":\"张三\",\"flowruroleName\":\"本人\"}}",
                "epa_actevalind_flowrole: setText soeap 85", "epa_actevalind_flowrole: setText descap 完成全年目标的85%");
        // For a cross task the node history form is never opened.
        assertTrue(run("jb9-cross").stream().noneMatch(l -> l.contains("showForm epa_actevalind_flownode")));
        // With no earlier record, the node form shows its no-record panel.
        has(run("jb9-norecord"), "epa_actevalind_flownode: setVisible true norecordap");
    }

    @Test
    void jb10CountsTheSavedAttachments() throws IOException {
        List<String> out = run("jb10");
        // After the attachment form closes, the caption shows the saved count in brackets.
        has(out, EVAL + "showForm epa_attachment_add pk=111 EDIT {}", EVAL + "setFieldProperty attachmentap text 附件 (1)",
                "epa_attachment_add: close");
        // The attachment is saved against the task's pk 111.
        saved(out, "saved bos_attachment", "\"finterid\":111", "Q1业绩说明.pdf");
    }

    @Test
    void jb11ShowsTheWorkflowProgressMaskedWhereAnonymousOrThatTheTaskExpired() throws IOException {
        List<String> out = run("jb11");
        // The two fragments pin the processed handler's entry and the node's name and weight
        // inside the nested procinfo.
        saved(out, "epa_workflow_proc: setData procinfo {evalProcStep=acteval, procInfoList=[{children=[{children=[{date=2026-04-02 10:00,"
                + " statusText=已处理, name=张三", "name=上级评, weight=70");
        // An expired task shows an error on the message page instead of the progress.
        has(run("jb11-expired"), "epa_actevalobj_evalmsg: showErrorNotification 任务已失效。");
        // the evaluatee looking at his own flow sees no names on the anonymous manager node
        saved(run("jb11-anonymous"), "epa_workflow_proc: setData procinfo", "{children=[{children=[{date=, statusText=待处理, name=***,"
                + " photo=, status=20}], name=***}], name=上级评, weight=70");
    }

    @Test
    void jb12FillsThePersonCardAndHidesWhatThePermissionDenies() throws IOException {
        List<String> out = run("jb12");
        // Fields the permission denies are hidden one by one, while allowed values are still set.
        has(out, EVAL + "showForm epa_personinfo {}", "epa_personinfo: setText value2 星河科技", "epa_personinfo: setVisible false ap4",
                "epa_personinfo: setVisible false ap5", "epa_personinfo: setText value7 P5", "epa_personinfo: setText value8 2020-03-01");
        // Missing person data is shown as "-".
        has(run("jb12-nodata"), "epa_personinfo: setText value7 -", "epa_personinfo: setText value8 -");
    }

    @Test
    void jb12HidesTheWholeCardWhenThePermissionHidesTheArea() throws IOException {
        // The script and its seed are read separately, and the seed's permission array is edited
        // before being moved into the script.
        JSONObject script = JSON.parseObject(Files.readString(Path.of("examples/evaluate-jb12.json"), StandardCharsets.UTF_8), Feature.OrderedField);
        JSONObject seed = JSON.parseObject(Files.readString(Path.of("examples/seed/evaluate-jb12.json"), StandardCharsets.UTF_8), Feature.OrderedField);
        // Taken from the seed's data, so the edit below changes the array that is then put into
        // the script.
        JSONArray permissions = seed.getJSONObject("data").getJSONArray("epa_dynamicpermission");
        // the employee-info area of the current node is not displayed
        permissions.getJSONObject(0).getJSONArray("contententry").stream().map(JSONObject.class::cast)
                .filter(area -> area.getLongValue("areapageinsid") == 510).forEach(area -> area.put("areadisplay", false));
        // The edited array replaces the script's own permissions, so the area with areapageinsid
        // 510 is not displayed.
        script.getJSONObject("data").put("epa_dynamicpermission", permissions);
        List<String> out = FormHost.run(script.toJSONString());
        has(out, "epa_personinfo: setVisible false ap2", "epa_personinfo: setVisible false ap3", "epa_personinfo: setVisible false ap7");
        // Once the whole card is hidden, no value label is filled at all.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("epa_personinfo: setText value")), out::toString);
    }

    @Test
    void jb13ShowsTheStepsNodesAndRoleCards() throws IOException {
        List<String> out = run("jb13");
        // a third flow has its own name and status labels, and the unused steps from the fourth on are hidden
        has(out, "epa_evaluatingprocess: setText flowstatus_2 （进行中）", "epa_evaluatingprocess: setText flowname_3 结果确认",
                "epa_evaluatingprocess: setText flowstatus_3 （未开始）", "epa_evaluatingprocess: setVisible false flow_4",
                "epa_evaluatingprocessnode: setText nodeweight1 (70%)",
                "epa_evaluatingprocessnode: showForm epa_evaluatingprocess_car {RU_ROLE_ID=732, isNoShowWeight=false}");
        // The card form is found through ViewStack after the run, and its first task row is read
        // straight from the model.
        DynamicObject task = ViewStack.find("epa_evaluatingprocess_car").getModel().getEntryEntity("taskentryentity").get(0);
        // %tF formats the date as yyyy-MM-dd, so handler, status and date compare as one string.
        assertEquals("2001/已评估/2026-01-10", task.getLong("handler") + "/" + task.getString("taskstatus") + "/"
                + String.format("%tF", task.getDate("updatetime")));
        // The printed output is ignored here. Only the card form left after this run is inspected.
        run("jb13-pending");
        // the pending role's card has one empty row
        DynamicObject pending = ViewStack.find("epa_evaluatingprocess_car").getModel().getEntryEntity("taskentryentity").get(0);
        // The single row of a pending role has no task.
        assertEquals(null, pending.get("flowrutask"));
    }

    @Test
    void jb13ShowsTheAdminOrgAndPerfOrgInTheirOwnLabels() throws IOException {
        JSONObject script = JSON.parseObject(Files.readString(Path.of("examples/evaluate-jb13.json"), StandardCharsets.UTF_8), Feature.OrderedField);
        JSONObject seed = JSON.parseObject(Files.readString(Path.of("examples/seed/evaluate-jb13.json"), StandardCharsets.UTF_8), Feature.OrderedField);
        JSONObject evalObj = seed.getJSONObject("data").getJSONArray("epa_actevalobj").getJSONObject(0);
        // The evaluation object gets a position relation with a named admin org and a perf org,
        // each expected in its own label.
        evalObj.put("empposrel", JSON.parseObject("{\"id\": 401, \"adminorg\": {\"name\": \"华东销售部\"}}"));
        evalObj.put("perforg", JSON.parseObject("{\"id\": 301, \"name\": \"华东绩效组织\"}"));
        // List.of wraps the single edited object, so the data entry is serialized as a one-element
        // array.
        script.getJSONObject("data").put("epa_actevalobj", List.of(evalObj));
        has(FormHost.run(script.toJSONString()), "epa_evaluatingprocess: setText adminorglabel 华东销售部",
                "epa_evaluatingprocess: setText perforglabel 华东绩效组织");
    }
}
