/*
 * Exercises the evaluation stage from start to finish: each test loads a JSON script, hands its
 * text to FormHost.run and asserts on the returned output lines. A line is checked either as a
 * whole string with List.contains or through has, which accepts it by prefix plus fragments. Some
 * tests parse a script and change it first, by adding a group, replacing the steps or removing a
 * time-plan entry, so one example file also covers a second case. Only the jc18 test depends on
 * the order of lines; the others match lines anywhere in the output.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.FormHost;

/**
 * JC14-JC20: objects waiting to start evaluation, the evaluation task manager, modifying and entering evaluation
 * results, run through FormHost with examples/evaluated-jc14..jc20*.json.
 */
class EvaluatedTest {

    /**
     * The path is relative, so it resolves against the working directory, and the examples folder
     * must sit there; an unreadable or absent file throws IOException, which fails the test.
     */
    static List<String> run(String name) throws IOException {
        return FormHost.run(Files.readString(Path.of("examples/" + name + ".json"), StandardCharsets.UTF_8));
    }

    /**
     * Passes when some line starts with prefix and contains every part as a substring, in any
     * order; with no parts the prefix alone decides. Because the prefix is matched with
     * startsWith, "saved epa_actevalobj 901" would also accept a line for id 9010, and a prefix
     * ending in a space accepts any id.
     */
    static boolean has(List<String> out, String prefix, String... parts) {
        return out.stream().anyMatch(l -> l.startsWith(prefix) && List.of(parts).stream().allMatch(l::contains));
    }

    @Test
    void jc14StartsTheReadyObjectAndReportsSuspendedAndFailedOnes() throws IOException {
        List<String> out = run("evaluated-jc14");
        assertTrue(out.contains("epa_tobeevaltemplate: showSuccessNotification 全部启动成功"), out::toString);
        // the started instance stands in the object's row of its definition process
        assertTrue(has(out, "saved epa_actevalobj 901", "\"assessnode\":{\"id\":4}", "\"nodeindex\":2", "\"nodestatus\":\"20\"",
                "\"evalflowentry\":[{\"evalflowdef\":{\"id\":711},\"evalflowru\":{\"id\":801,"), out::toString);
        assertTrue(has(out, "saved pbs_flowrutask 9111", "\"taskstatus\":\"20\""), out::toString);
        // The two label values, three failed and one suspended, add up to the four objects that
        // the progress page counts as checked below.
        assertTrue(out.contains("epa_dialogtpl_middle: setText failnumlap 3") && out.contains("epa_dialogtpl_middle: setText suspendnumlab 1"), out::toString);
        // Both reasons (no evaluator, so suspended; no evaluation flow) must appear in one
        // addControls line, because has tests all fragments against the same line.
        assertTrue(has(out, "epa_dialogtpl_middle: addControls detalflex", "没有评估人，已挂起", "没有评估流程"), out::toString);
        // four failures: three are shown, the rest behind "more"
        assertTrue(out.contains("epa_dialogtpl_middle: setVisible true querymoreflex"), out::toString);
        // The error-result page must open from the middle dialog, and its line must also carry one
        // failing object's name.
        assertTrue(has(out, "epa_dialogtpl_middle: showForm epa_errorresultinfo", "刘七"), out::toString);
        assertTrue(out.contains("epa_processmanage: operation donothing_refreshtab success"), out::toString);
        // the first "startevaluated" had nothing selected: no job, no message; each job runs through the progress page,
        // which offers the background and counts the checked and started objects (one suspended, three failed)
        assertTrue(out.stream().filter(l -> l.startsWith("epa_tobeevaltemplate: showForm sch_taskprogress")).count() == 2, out::toString);
        assertTrue(out.contains("sch_taskprogress: setVisible true btnmin") && out.contains("sch_taskprogress: setText valtotalnum 4")
                && out.contains("sch_taskprogress: setText startTotalNum 1") && out.contains("sch_taskprogress: setText startdealnum 0"), out::toString);
    }

    @Test
    void jc15SwitchesTheFlowOfWaitingObjectsOnly() throws IOException {
        List<String> out = run("evaluated-jc15");
        // The message is a single line: the totals of 2 rows, 1 switched and 1 failed, then the
        // failing object's reason, that it is no longer waiting to start.
        assertTrue(out.contains("epa_tobeevaltemplate: showMessage 共2条数据，切换流程成功1条，失败1条 "
                + "李四 PF0002：评估对象当前活动状态已不在“待启动”，不能切换评估流程"), out::toString);
        // The saved object carries the new flow 612 and instance 100006, and its flow entry points
        // at definition 712 with a running record linked back to object 901.
        assertTrue(has(out, "saved epa_actevalobj 901", "\"evalflow\":{\"id\":612}", "\"evalflowins\":100006",
                "\"evalflowentry\":[{\"evalflowdef\":{\"id\":712,\"name\":\"简易评估\"},\"evalflowru\":{\"actevalobj\":901"), out::toString);
        // The flow is then viewed in VIEW mode with pk 612, the same id just saved as evalflow.
        assertTrue(has(out, "epa_tobeevaltemplate: showForm epa_assessworkflow pk=612 VIEW", "flowType=2"), out::toString);
        // After the switch the list row shows the new flow name and an empty ruflowinfo.
        assertTrue(out.contains("epa_tobeevaltemplate: row 901 {perffile.name=张三, perffile.billno=PF0001, evalflow.name=简易评估流程, ruflowinfo=}"),
                out::toString);
        // In a second script the activity has ended, so the function is refused with an error
        // notification and nothing is saved.
        List<String> ended = run("evaluated-jc15-ended");
        assertTrue(ended.contains("epa_tobeevaltemplate: showErrorNotification 考核活动已结束，该功能不可用"), ended::toString);
        // With no parts, has reduces to a prefix check, so this fails on a save of any evaluation
        // object, whatever its id.
        assertTrue(!has(ended, "saved epa_actevalobj"), ended::toString);
    }

    @Test
    void jc15ThePageOfASwitchedObjectShowsTheNewFlowNotStarted() throws IOException {
        List<String> out = run("evaluated-jc15-page");
        assertTrue(out.contains("epa_evaluatingprocess: setText flowname_1 简易评估") && out.contains("epa_evaluatingprocess: setText flowstatus_1 （未开始）"),
                out::toString);
        // The node form opens with FLOW_RU_ID 100006, the same instance id that the switch in the
        // jc15 script saves.
        assertTrue(out.contains("epa_evaluatingprocess: showForm epa_evaluatingprocessnode {FLOW_RU_ID=100006, SHOW_TAB_IDX=1}"), out::toString);
    }

    @Test
    void jc16SetsTheNotParticipatingResult() throws IOException {
        List<String> out = run("evaluated-jc16");
        // A confirm without a score is refused, and in the same run level 1 and score 95.00 are
        // returned to the parent form.
        assertTrue(out.contains("epa_notparticipateeval: showErrorNotification 请填写绩效评估得分"), out::toString);
        assertTrue(has(out, "epa_notparticipateeval: returnDataToParent", "level=1", "score=95.00"), out::toString);
        assertTrue(out.contains("epa_tobeevaltemplate: showMessage 共2条数据，成功1条，失败1条 李四 (E3002) : 尚未进入绩效评估或已启动绩效评估"), out::toString);
        // Besides the entered score and level, the saved object must carry node index 2 and the
        // score-system and level ids shown.
        assertTrue(has(out, "saved epa_actevalobj 901", "\"fsop\":95.00", "\"flop\":\"1\"", "\"evalfinishtype\"", "\"nodeindex\":2",
                "\"nodestatus\":\"30\"", "\"fsopscoresystem\":9", "\"floplevel\":21"), out::toString);
        // Both conditions share one assertTrue, so if either fails the whole output is printed
        // without saying which one was missing.
        assertTrue(out.contains("deleted pbs_flowruproc 801") && has(out, "saved epa_objsetscorerecord"), out::toString);
    }

    @Test
    void jc17OpensTheEvaluatorPageOnlyWhenObjectsWait() throws IOException {
        List<String> out = run("evaluated-jc17");
        assertTrue(out.contains("epa_tobeevaltemplate: showForm epa_setevaluator_base {activity=1, nodeindex=2}"), out::toString);
        // the waiting object is counted on the process page as its list shows it
        assertTrue(out.contains("epa_tobeevaltemplate: list epa_actevalobj rows [901]")
                && out.contains("epa_processmanage: setText tobeevaluatedap 待启动（1）"), out::toString);
        // With no waiting objects the operation shows a tip and is cancelled instead of opening
        // the evaluator page.
        List<String> none = run("evaluated-jc17-nodata");
        assertTrue(none.contains("epa_tobeevaltemplate: showTipNotification 暂无数据"), none::toString);
        assertTrue(none.contains("epa_tobeevaltemplate: operation setevaluator cancelled"), none::toString);
    }

    @Test
    void jc18ListsTheFlowsAndEmbedsTheTaskList() throws IOException {
        List<String> out = run("evaluated-jc18");
        assertTrue(out.contains("epa_evaltaskmanage: setComboItems flowcomb [612:简易评估流程, 611:标准评估流程]"), out::toString);
        // The embedded list opens for flow 611, the default flow, whose waiting task is listed
        // first below.
        assertTrue(out.contains("epa_evaltaskmanage: showForm bos_list epa_evaltaskquerylist {activity=1, flowDefId=611, nodeindex=2}"), out::toString);
        // the default flow's waiting task first, then the chosen flow's
        int first = out.indexOf("epa_evaltaskquerylist: list pbs_flowrutask rows [9211]");
        assertTrue(first >= 0 && first < out.indexOf("epa_evaltaskquerylist: list pbs_flowrutask rows [9111]"), out::toString);
        List<String> alone = run("evaluated-jc18-noparent");
        // Without a parent process page the form asks the user to close and reopen, tagged
        // closeView, and then closes itself.
        assertTrue(alone.contains("epa_evaltaskmanage: showConfirm 执行过程管理页面已更新，请关闭页面并重新打开 [closeView]"), alone::toString);
        assertTrue(alone.contains("epa_evaltaskmanage: close"), alone::toString);
    }

    @Test
    void jc19ModifiesTheResultsOfEvaluatedObjects() throws IOException {
        List<String> out = run("evaluated-jc19");
        // The range message names the object, the field and the allowed range 0~100.
        assertTrue(out.contains("epa_modifyeval: showErrorNotification 张三（PF0001）的“绩效评估得分”已超出可评分范围，范围：0~100。"), out::toString);
        // The second object fails because it is no longer in the evaluation-complete state.
        assertTrue(out.contains("epa_processmanage: showMessage 共2条数据，成功1条，失败1条 李四 (E3002) : 评估对象已不在评估完成"), out::toString);
        // The modified score and level are saved, fsop takes the modified 92.00, and sopsource
        // records msoac as its source.
        assertTrue(has(out, "saved epa_actevalobj 901", "\"msoac\":92.00", "\"mloac\":\"1\"", "\"fsop\":92.00", "\"sopsource\":\"msoac\""), out::toString);
        assertTrue(has(out, "saved epa_objsetscorerecord", "\"score\":92.00", "复核后上调"), out::toString);
        List<String> empty = run("evaluated-jc19-empty");
        assertTrue(empty.contains("epa_modifyeval: showTipNotification 没有需要保存的数据，请添加数据"), empty::toString);
    }

    @Test
    void jc20SetsThePickedGroupOnTheSelectedRows() throws IOException {
        // OrderedField keeps the file's key order, so toJSONString writes the fields back in the
        // same sequence.
        JSONObject script = JSON.parseObject(Files.readString(Path.of("examples/evaluated-jc20.json"), StandardCharsets.UTF_8), Feature.OrderedField);
        JSONObject data = script.getJSONObject("data");
        // Group 52 is added here to the activity's group entry and, below, to the epa_assessgroup
        // rows, before the steps pick it in groupf7.
        data.getJSONArray("epa_activity").getJSONObject(0).getJSONArray("assgroupentry")
                .add(JSON.parse("{\"assgroup\": {\"id\": 52, \"name\": \"售后组\", \"isdefault\": false}}"));
        data.getJSONArray("epa_assessgroup").add(JSON.parse("{\"id\": 52, \"name\": \"售后组\", \"isdefault\": false}"));
        // The new steps add two files, select only row index 1, the second row, and set the picked
        // group on it.
        script.put("steps", JSON.parse("[{\"op\": \"addassessobject\"}, {\"f7\": \"perffilef7\", \"select\": [4004, 4005]},"
                + " {\"selectrows\": \"assessobjectentryentity\", \"rows\": [1]}, {\"op\": \"setgroup\"}, {\"f7\": \"groupf7\", \"select\": [52]}]"));
        List<String> out = FormHost.run(script.toJSONString());
        // Only the selected second row takes the new group; the first row keeps the group it had.
        assertTrue(out.contains("epa_enterevalresult: updateView assessobjectentryentity [{perffile=陈六, group=销售组}, {perffile=刘七, group=售后组}]"),
                out::toString);
    }

    @Test
    void jc20AddsObjectsWithTheirResults() throws IOException {
        List<String> out = run("evaluated-jc20");
        assertTrue(out.contains("epa_enterevalresult: showTipNotification 没有需要保存的数据，请添加数据"), out::toString);
        assertTrue(out.contains("epa_enterevalresult: showTipNotification 请选择要执行的数据。"), out::toString);
        assertTrue(out.contains("epa_enterevalresult: f7 perffilef7 pmd_perffile rows [4004, 4005]"), out::toString);
        // Several fragments join neighbouring keys with commas, so they depend on the order in
        // which fields are serialized, not only on their values.
        assertTrue(has(out, "saved epa_actevalobj 100004", "\"ose\":95.00", "\"assgroup\":{\"id\":51", "\"flop\":\"1\"",
                "\"evalfinishtype\":\"20\",\"assessstaus\":\"20\",\"assessnode\":{\"id\":4", "\"nodeindex\":2,\"nodestatus\":\"30\""), out::toString);
        // A node record is also saved for the second new object, at the same node 4 as the first.
        assertTrue(has(out, "saved epa_actobjrecord", "\"actevalobj\":100005", "\"assessnode\":4", "\"nodestatus\":\"30\""), out::toString);
        // the completed list shows the entered objects and the process page counts them
        assertTrue(has(out, "epa_evaluated: row 100005 {perffile.name=刘七, sop=72.00, lop=B"), out::toString);
        assertTrue(out.contains("epa_evaluated: list epa_actevalobj rows [100004, 100005]")
                && out.contains("epa_processmanage: setText evaluatedap 已完成（2）"), out::toString);
        // evaluation as the flow's last node: the entered objects complete at once
        JSONObject script = JSON.parseObject(Files.readString(Path.of("examples/evaluated-jc20.json"), StandardCharsets.UTF_8), Feature.OrderedField);
        // remove(2) drops the entry at index 2, the third time-plan entry.
        script.getJSONObject("data").getJSONArray("epa_activity").getJSONObject(0).getJSONArray("timeplanentry").remove(2);
        List<String> last = FormHost.run(script.toJSONString());
        // The prefix ends in a space, so the new object's id need not be known; completing at once
        // leaves assessnode and nodeindex null.
        assertTrue(has(last, "saved epa_actevalobj ", "刘七", "\"assessstaus\":\"30\",\"assessnode\":null,\"nodeindex\":null"), last::toString);
        assertTrue(has(last, "epa_evaluated: row ", "刘七, sop=72.00") && last.contains("epa_processmanage: setText evaluatedap 已完成（2）"), last::toString);
    }
}
